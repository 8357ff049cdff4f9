/*
 * Decodes one 18-byte packet from the spirometer and turns it into a call on the Device: results
 * for either test, flow packets with six samples, or stop and restart notices. A packet whose
 * checksum does not match is dropped silently, and so is a packet with an unknown command.
 */
package com.zalsaren.spirobanksmartsdk;

public class Parser {

    public static void parseData(Device device, byte[] data) {

        // checksum: low byte of the sum of the first 17 bytes
        int sum = 0;
        for (int i = 0; i <= 16; ++i) {
            sum = sum + (data[i] & 0xFF);
        }
        // For example, bytes summing to 300 need 44 in byte 17. Both sides are signed bytes, so
        // values above 127 still compare correctly.
        byte checksum = (byte)(sum % 256);
        if (checksum != data[17])
        {
            return;
        }

        // The command byte is read signed, so values above 127 show as negative numbers.
        int command = data[1];

        if (command == -47) {
            // Results are unsigned 16-bit big-endian values; for example, 0x01 0x2C gives 300. The
            // constructor's argument order differs from the byte order.
            Integer fvc = (data[5] & 0xFF) * 256 + (data[6] & 0xFF);
            Integer fev1 = (data[7] & 0xFF) * 256 + (data[8] & 0xFF);
            Integer pef = (data[9] & 0xFF) * 256 + (data[10] & 0xFF);
            Integer fef25 = (data[11] & 0xFF) * 256 + (data[12] & 0xFF);
            Integer fef50 = (data[13] & 0xFF) * 256 + (data[14] & 0xFF);
            Integer fef75 = (data[15] & 0xFF) * 256 + (data[16] & 0xFF);
            device.resultsUpdated(new ResultsFvc(fev1, pef, fef25, fvc, fef50, fef75));
            return;
        } else if (command == -46) {
            Integer pef = (data[5] & 0xFF) * 256 + (data[6] & 0xFF);
            Integer fev1 = (data[7] & 0xFF) * 256 + (data[8] & 0xFF);
            Integer fev6 = (data[9] & 0xFF) * 256 + (data[10] & 0xFF);
            Integer fef25 = (data[11] & 0xFF) * 256 + (data[12] & 0xFF);
            Integer fef75 = (data[13] & 0xFF) * 256 + (data[14] & 0xFF);
            device.resultsUpdated(new ResultsPefFev1(fev1, fev6, pef, fef25, fef75));
            return;
        } else if (command == 9 | command == 11) {
            int speed;
            // Both speed bytes at 0xFF mark the end of the blow, which is reported as a stop
            // instead of samples.
            boolean zeroSpeed = data[2] == -1 & data[3] == -1;
            if (zeroSpeed) {
                device.testStopped();
                return;
            }
            // six signed 16-bit big-endian flow samples
            for (int index = 5; index < 17; index += 2) {
                speed = (data[index] & 0xFF) * 256 + (data[index + 1] & 0xFF);
                // For example, 0xFF 0x38 gives 65336, which becomes -200.
                if (speed >= 32768) speed = speed - 65536;
                device.flowUpdated(speed);
            }
            return;
        } else if (command == 27) {
            device.testStopped();
            return;
        } else if (command == 28) {
            device.testRestarted();
            return;
        }
    }
}
