/*
 * Receives the events a Device relays from parsed packets: flow samples, results of either test
 * type, restarts, stops and software update progress.
 */
package com.zalsaren.spirobanksmartsdk;

public interface DeviceCallback {
    void flowUpdated(Device device, float value, int displayStep, boolean firstPackage);

    void resultsUpdated(ResultsPefFev1 resultsPefFev1);

    void resultsUpdated(ResultsFvc resultsFvc);

    void testRestarted(Device device);

    void testStopped(Device device);

    void softwareUpdateProgress(float updateState, Device.UpdateStatus status, String textInfo);
}
