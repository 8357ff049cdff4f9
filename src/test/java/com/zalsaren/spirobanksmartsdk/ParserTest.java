/*
 * Feeds hand-built packets straight to Parser.parseData for a fixed Device and checks, through
 * Recorder, what the device reported and in what order. Patient's live percentage is checked here
 * too.
 */
package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;

import nl.melranex.apps.AppTest;

import org.junit.Test;

public class ParserTest extends AppTest {
    private final Device device = new Device(new DeviceInfo("C4:8E:8F:10:20:30", "SM-005: 20231187"), 10, "2.4", "4.2");
    private final Recorder recorder = new Recorder();

    /**
     * Builds a packet the way DeviceManager does: the command in byte 1, values as big-endian
     * 16-bit pairs from byte 5, and byte 17 the low 8 bits of the sum of bytes 0 to 16; 300
     * becomes 0x01 0x2C, and -2 becomes 0xFF 0xFE.
     */
    private static byte[] packet(int command, int... values) {
        byte[] packet = new byte[18];
        packet[1] = (byte) command;
        for (int i = 0; i < values.length; i++) {
            packet[5 + 2 * i] = (byte) (values[i] >> 8);
            packet[6 + 2 * i] = (byte) values[i];
        }
        int sum = 0;
        for (int i = 0; i <= 16; i++) sum += packet[i] & 0xFF;
        packet[17] = (byte) sum;
        return packet;
    }

    @Test
    public void flowsAndResultsOfAnFvcTestAndItsTip() {
        device.setDeviceCallback(recorder);
        Parser.parseData(device, packet(11, 300, 700, -2, 0, 0, 0));
        byte[] broken = packet(11, 1, 1, 1, 1, 1, 1);
        // A wrong checksum must produce no event.
        broken[17]++;
        Parser.parseData(device, broken);
        byte[] zeroFlow = packet(11, 5, 5, 5, 5, 5, 5);
        zeroFlow[2] = zeroFlow[3] = (byte) 0xFF;
        zeroFlow[17] = packet(11, 5, 5, 5, 5, 5, 5)[17];
        // Bytes 2 and 3 at 0xFF add 510 to the sum, which is 0xFE modulo 256, so the checksum
        // stays valid.
        zeroFlow[17] += (byte) 0xFE;
        Parser.parseData(device, zeroFlow);
        // fvc, fev1, pef, fef25, fef50, fef75
        Parser.parseData(device, packet(0xD1, 500, 400, 800, 700, 500, 200));
        assertEquals(Arrays.asList("flow 300.0", "flow 700.0", "flow -2.0", "flow 0.0", "flow 0.0", "flow 0.0", "stopped", "fvc"), recorder.events);
        // Only the first sample of the first flow packet is flagged as first.
        assertEquals(Arrays.asList(true, false, false, false, false, false), recorder.firstPackages);
        assertEquals(500, recorder.fvc.getFvc_cL());
        assertEquals(500, recorder.fvc.getFev6_cl());
        assertEquals(80, recorder.fvc.getFev1_Fvc_pcnt(), 1e-4);
        // 6 / (1/700 + 4/500 + 1/200)
        assertEquals(416, recorder.fvc.getFef2575_cLs());
        assertEquals(4, recorder.fvc.getQualityCode());
        // PEF 590 is below 1.5 × 400 = 600, so the tip is 1.
        Parser.parseData(device, packet(0xD1, 500, 400, 590, 700, 500, 200));
        assertEquals(1, recorder.fvc.getQualityCode());
        // FEV1 equals FVC, so the tip is 2.
        Parser.parseData(device, packet(0xD1, 400, 400, 800, 700, 500, 200));
        assertEquals(2, recorder.fvc.getQualityCode());
    }

    @Test
    public void aRestartCountsOnlyInAPefFev1Test() {
        device.setDeviceCallback(recorder);
        device.startTest(app, Device.TestType.Fvc);
        Parser.parseData(device, packet(11, 100));
        Parser.parseData(device, packet(28));
        Parser.parseData(device, packet(11, 100));
        device.startTest(app, Device.TestType.PefFev1);
        Parser.parseData(device, packet(28));
        Parser.parseData(device, packet(9, 100));
        assertEquals(Arrays.asList("restarted"), recorder.events.stream().filter(e -> !e.startsWith("flow")).toList());
        // Each flow packet yields six samples. A restart during the FVC test leaves the next
        // sample unflagged, while one during the PEF/FEV1 test flags the next sample as first.
        assertEquals(Arrays.asList(true, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false), recorder.firstPackages);
    }

    @Test
    public void theLiveValueIsTheVolumeSinceTheFirstPackageAgainstTheTarget() {
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -40);
        // A 40-year-old Caucasian male, 175 cm, so the adult equations apply.
        Patient patient = new Patient(birth.getTime(), 175, 70, 0, 18);
        patient.difficultyLevel = 50;
        // At difficulty 50 the target is half the predicted FVC.
        double target = patient.getFvcPredicted_L() / 2;
        // 400 cL/s for 10 ms is 4 cL
        patient.actualPercentageOfTargetWithFlow(400, 10, true);
        // The two samples add up to 8 cL, or 0.08 L, and 100 × 0.08 / target gives 8 / target.
        assertEquals(8 / target, patient.actualPercentageOfTargetWithFlow(400, 10, false), 1e-3);
        // A first package drops the earlier volume, so only 4 cL counts.
        assertEquals(4 / target, patient.actualPercentageOfTargetWithFlow(400, 10, true), 1e-3);
    }
}
