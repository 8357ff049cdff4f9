/*
 * Runs a connected device against the test spirometer: battery read, a 40-byte update, a PEF/FEV1
 * test with a known breath, and an update after unplugging.
 */
package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import nl.melranex.apps.AppTest;

import org.junit.Test;

import standin.Spirometer.Breath;

public class DeviceTest extends AppTest {

    @Test
    public void theBatteryLevelAnUpdateAndAPefFev1Test() throws Exception {
        spirometer().batteryLevel = 64;
        connected().pause().stop();
        Device device = DeviceManager.getInstance(app).getDeviceConnected();
        Recorder recorder = new Recorder();
        device.setDeviceCallback(recorder);
        assertEquals(64, device.getBatteryLevel(app));

        // Forty bytes go as pieces of 16, 16 and 8, which gives progress 0.4, 0.8 and 1.0.
        byte[] image = new byte[40];
        new Random(7).nextBytes(image);
        device.startSoftwareUpdateProcedure(app, image);
        // The device must receive the whole image, in order.
        assertArrayEquals(image, spirometer.updateImage.toByteArray());
        assertEquals(Arrays.asList("UpdateInProgress 0.4", "UpdateInProgress 0.8", "UpdateInProgress 1.0", "UpdateComplete 1.0"), recorder.events);

        spirometer.breath = Breath.GOOD;
        device.startTest(app, Device.TestType.PefFev1);
        spirometer.awaitIdle();
        // the good breath: 5 L leaving with a time constant of 0.5 s, at most 10 L/s
        assertEquals(1000, recorder.pefFev1.getPef_cLs());
        assertEquals(437, recorder.pefFev1.getFev1_cL(), 2);

        recorder.events.clear();
        spirometer.unplug();
        spirometer.awaitIdle();
        device.startSoftwareUpdateProcedure(app, image);
        // The device is no longer connected, so the update is refused at once with progress 0.
        assertEquals(Arrays.asList("UpdateError 0.0"), recorder.events);
    }
}
