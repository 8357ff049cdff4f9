/*
 * Records a device's callbacks in order as short strings, with the latest results of each kind, so
 * tests can compare whole sequences at once.
 */
package com.zalsaren.spirobanksmartsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * What a device reported to its callback, in order.
 */
class Recorder implements DeviceCallback {
    final List<String> events = new ArrayList<>();
    /**
     * Holds one entry per flow sample only, not per event.
     */
    final List<Boolean> firstPackages = new ArrayList<>();
    ResultsFvc fvc;
    ResultsPefFev1 pefFev1;

    @Override
    public void flowUpdated(Device device, float value, int displayStep, boolean firstPackage) {
        events.add("flow " + value);
        firstPackages.add(firstPackage);
    }

    @Override
    public void resultsUpdated(ResultsPefFev1 resultsPefFev1) {
        events.add("pef/fev1");
        pefFev1 = resultsPefFev1;
    }

    @Override
    public void resultsUpdated(ResultsFvc resultsFvc) {
        events.add("fvc");
        fvc = resultsFvc;
    }

    @Override
    public void testRestarted(Device device) {
        events.add("restarted");
    }

    @Override
    public void testStopped(Device device) {
        events.add("stopped");
    }

    @Override
    public void softwareUpdateProgress(float updateState, Device.UpdateStatus status, String textInfo) {
        // The status name followed by the progress, such as "UpdateInProgress 0.4".
        events.add(status + " " + updateState);
    }
}
