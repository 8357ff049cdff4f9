/*
 * Forwards the spirometer SDK's device events, such as flow updates, FVC and PEF/FEV1 results and
 * test restarts or stops, to one listener implementing OnCallback. A single shared instance is
 * reached through getInstance, and a listener registers and unregisters on it. While no listener
 * is registered, each event is only logged. Software update progress is logged and never
 * forwarded.
 */
package nl.melranex.apps.spiro.view;

import android.util.Log;

import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceCallback;
import com.zalsaren.spirobanksmartsdk.ResultsFvc;
import com.zalsaren.spirobanksmartsdk.ResultsPefFev1;

public class GzmDeviceCallback
        implements DeviceCallback {

    private static final String TAG = "MIR device";

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final GzmDeviceCallback instance = new GzmDeviceCallback();

    public static GzmDeviceCallback getInstance() {
        return instance;
    }

    /**
     * Listener side of the forwarding, visible only inside this package.
     */
    interface OnCallback {
        void flowUpdated(Device device, float value, int displayStep, boolean firstPackage);

        void resultsUpdated(ResultsFvc resultsFvc);

        void resultsUpdated(ResultsPefFev1 resultsPefFev1);

        void testRestarted(Device device);

        void testStopped(Device device);
    }

    private OnCallback callback;

    private GzmDeviceCallback() {
    }

    /**
     * The first listener wins: a second registration returns false and leaves the first in place
     * until it unregisters.
     */
    public boolean registerCallback(OnCallback callback) {
        if (this.callback == null) {
            this.callback = callback;
            return true;
        }

        return false;
    }

    /**
     * Clears only when the held listener is passed, so an unregister from a listener that is no
     * longer held cannot remove the current one.
     */
    public void unregisterCallback(OnCallback callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    @Override
    public void flowUpdated(Device device, float value, int displayStep, boolean firstPackage) {
        Log.d(TAG, "Received flow update; device=" + device + ", v=" + value + ", i=" + displayStep + ", b=" + firstPackage);
        // The field is read once into a local, so the null check and the call use the same
        // listener even if it unregisters in between; each forwarding method below follows this
        // pattern.
        OnCallback cb = callback;
        if (cb != null) {
            cb.flowUpdated(device, value, displayStep, firstPackage);
        }
        else {
            Log.d(TAG, "Callback is null, ignoring call to method flowUpdated");
        }
    }

    @Override
    public void resultsUpdated(ResultsPefFev1 resultsPefFev1) {
        Log.d(TAG, "Received fev1 result; resultsPefFev1=" + resultsPefFev1);
        OnCallback cb = callback;
        if (cb != null) {
            cb.resultsUpdated(resultsPefFev1);
        }
        else {
            Log.d(TAG, "Callback is null, ignoring call to method resultsUpdated");
        }
    }

    @Override
    public void resultsUpdated(ResultsFvc resultsFvc) {
        Log.d(TAG, "Received fvc result; resultsFvc=" + resultsFvc);
        OnCallback cb = callback;
        if (cb != null) {
            cb.resultsUpdated(resultsFvc);
        }
        else {
            Log.d(TAG, "Callback is null, ignoring call to method resultsUpdated");
        }
    }

    @Override
    public void testRestarted(Device device) {
        Log.d(TAG, "Test restarted; device=" + device.getDeviceInfo());
        OnCallback cb = callback;
        if (cb != null) {
            cb.testRestarted(device);
        }
        else {
            Log.d(TAG, "Callback is null, ignoring call to method testRestarted");
        }
    }

    @Override
    public void testStopped(Device device) {
        Log.d(TAG, "Test stopped; device=" + device.getDeviceInfo());
        OnCallback cb = callback;
        if (cb != null) {
            cb.testStopped(device);
        }
        else {
            Log.d(TAG, "Callback is null, ignoring call to method testStopped");
        }
    }

    @Override
    public void softwareUpdateProgress(float updateState,
                                       Device.UpdateStatus updateStatus,
                                       String textInfo) {
        Log.d(TAG, "Received update progress; v=" + updateState + ", updateStatus=" + updateStatus + ", s=" + textInfo);
        // ignore, we do not use software-updating ourself
        Log.d(TAG, "We don't do software-updating ourself, so ignoring call to method softwareUpdateProgress");
    }

}
