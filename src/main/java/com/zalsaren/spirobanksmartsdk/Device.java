/*
 * Represents one connected spirometer. Start, stop and update requests go out through the
 * DeviceManager singleton. Parser feeds decoded packets back in through the protected methods,
 * which pass them on to the registered DeviceCallback. setDeviceCallback must be called before any
 * packet arrives, because every forwarding method uses the callback without a null check. The
 * flags isFirstPackage, checkBattery and currentTestType are shared between outgoing commands and
 * incoming events, so the test type chosen at start decides how later restart events are handled.
 */
package com.zalsaren.spirobanksmartsdk;

import android.content.Context;

public class Device {
    private int _volumeStep;
    private int _batteryLevel;
    private String _softwareVersion;
    private String _bluetoothVersion;
    private DeviceInfo _deviceInfo;
    private DeviceCallback _deviceCallback;
    /**
     * Set by startTest; testRestarted forwards a restart only while this is PefFev1 and ignores it
     * during an Fvc test.
     */
    private TestType currentTestType;

    protected TestType currentTestType() { return  currentTestType; }
    /**
     * True until the first flow sample after construction, a stop or a PefFev1 restart, so the
     * callback can tell a new curve from a continuing one.
     */
    private boolean isFirstPackage;
    /**
     * True only while getBatteryLevel runs, to hide the stop event caused by its own start and
     * stop.
     */
    private boolean checkBattery = false;

    protected Device(DeviceInfo deviceInfo, int volumeStep, String softwareVersion, String bluetoothVersion)  {
        _deviceInfo = deviceInfo;
        _volumeStep = volumeStep;
        _softwareVersion = softwareVersion;
        _bluetoothVersion = bluetoothVersion;

        isFirstPackage = true;
    }



    public enum TestType {
        PefFev1, Fvc
    }

    public enum UpdateStatus {
        UpdateOFF,
        UpdateInProgress,
        UpdateError,
        UpdateComplete
    }

    public DeviceInfo getDeviceInfo() {
        return _deviceInfo;
    }

    /**
     * Returns the cached level if it is non-zero. While it is still 0, it runs a short Fvc start
     * and stop, asks for the battery characteristic and polls for setBatteryLevel to store a
     * value. The loop checks 21 times with a 50 ms wait after each check, so it blocks the caller
     * for about 1.05 s at most and returns 0 if no level arrived.
     */
    public int getBatteryLevel(Context context) {
        if(_batteryLevel==0) {
            int myTrial = 0;
            checkBattery = true;
            startTest(context, TestType.Fvc);
            stopTest(context);

            DeviceManager.getInstance(context).readBatteryCharacteristic();

            // poll for the battery level, waiting 50 ms per attempt
            do {
                myTrial++;
                if(_batteryLevel>0) break;
                try {
                    synchronized (this) {
                        wait(50);
                    }
                } catch (Exception e) {
                }
            } while(myTrial<=20);

            checkBattery = false;
        }
        return _batteryLevel;
    }

    public void startSoftwareUpdateProcedure(Context context, byte[] updateData ) {

        DeviceManager.getInstance(context).startSoftwareUpdateProcedure(updateData);
    }

    protected void setBatteryLevel(int batteryLevel) {
        _batteryLevel = batteryLevel;
    }

    public void setDeviceCallback(DeviceCallback deviceCallback) {
        _deviceCallback = deviceCallback;
    }

    public int getVolumeStep() {
        return _volumeStep;
    }

    public String getSoftwareVersion() {
        return _softwareVersion;
    }

    public String getBluetoothVersion() { return  _bluetoothVersion; }

    /**
     * The flag is passed before it is cleared, so only the first sample after a reset reports
     * true.
     */
    protected void flowUpdated(float flow) {
        _deviceCallback.flowUpdated(this, flow, _volumeStep, isFirstPackage);
        isFirstPackage = false;
    }

    protected void resultsUpdated(ResultsPefFev1 resultsPefFev1) {
        _deviceCallback.resultsUpdated(resultsPefFev1);
    }

    protected void resultsUpdated(ResultsFvc resultsFvc) {
        _deviceCallback.resultsUpdated(resultsFvc);
    }

    protected void testRestarted() {
        if (currentTestType == TestType.PefFev1) {
            isFirstPackage = true;
            _deviceCallback.testRestarted(this);
        }
    }

    protected void testStopped() {
        isFirstPackage = true;
        // A stop caused by getBatteryLevel is not reported to the callback, but the first-sample
        // flag is still reset.
        if (!checkBattery)     _deviceCallback.testStopped(this);
    }

    protected void sofwareUpdateProgress(float progress, UpdateStatus status, String info) {
        _deviceCallback.softwareUpdateProgress(progress, status, info);
    }

    public void startTest(Context context, TestType testType) {
        switch (testType) {
            case PefFev1:
                currentTestType = TestType.PefFev1;
                DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.COD_START_PefFev1);
                break;
            case Fvc:
                currentTestType = TestType.Fvc;
                DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.COD_START_Fvc);
                break;
        }
    }

    public void stopTest(Context context) {
        DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.cod_STOP_TEST);
    }
}
