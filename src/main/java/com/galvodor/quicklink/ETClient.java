package com.galvodor.quicklink;

import android.util.Log;

import com.galvodor.etclientapi.ETCalibrateApi;
import com.galvodor.etclientapi.ETClientApi;
import com.galvodor.etclientapi.ETDeviceInfo;
import com.galvodor.etclientapi.ETFrameData;
import com.galvodor.etclientapi.ETImageData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps one ETClientApi and one device. Intended order: openTracker, startTracker, getNextFrame or
 * getNextImage, stopTracker, closeTracker.
 */
public class ETClient {
    private ETClientApi mEtClientApi = null;
    private ETCalibrateApi mEtCalibrateApi = null;
    /**
     * -1 until openTracker selects a tracker, and again after closeTracker.
     */
    private int mDeviceId;

    private boolean captureInit = false;

    private boolean started = false;

    private int m_toggle = 0;

    private final int TM5_TRACKER_ID = 2;

    public ETClient() {
        captureInit = false;
        started = false;
        mEtClientApi = null;
        mDeviceId = -1;
    }

    /**
     * This function opens the tracker API, retrieves the list of
     * the connected eye trackers and selects one of them.
     *
     */
    public void openTracker() {
        // Repeat calls do nothing while a tracker is selected. Without one they enumerate again;
        // closeTracker clears both and allows reopening.
        if (mEtClientApi != null && mDeviceId >= 0) {
            return;
        }

        mEtClientApi = new ETClientApi();
        mEtClientApi.apiInit();
        int[] ids = mEtClientApi.enumerate();

        // With no trackers, mEtClientApi stays set but no device is chosen (mDeviceId stays -1)
        // and no settings are pushed, so a later openTracker enumerates again.
        if(ids.length == 0) {
            Log.println(Log.DEBUG, "QL2", "No Tracker Found");
            //return if the client has not found a tracker
            return;
        }

        // Defaults to the first enumerated id. An id equal to TM5_TRACKER_ID replaces it whatever
        // its serial number, so the serial check only affects logging.
        int deviceId = ids[0];

        for(int id: ids) {
            ETDeviceInfo info = mEtClientApi.getInfo(id);

            if(id == TM5_TRACKER_ID) {
                if(info.serialNumber.equals("TM5 Frame Tracker")) {
                    deviceId = id;
                    Log.println(Log.DEBUG, "QL2", "TM5 Tracker Found");

                } else {
                    deviceId = id;
                }
            }
        }

        mDeviceId = deviceId;
        // Pushes the sample settings to the chosen device immediately after selection.
        hashMap();
    }

    /**
     * This function starts the tracker and calibration APIs.
     *
     */
    public void startTracker() {
        if(started) {
            return;
        }

        // Requires openTracker first, because mEtClientApi is used without a null check. Subscribe
        // and create failures are only logged, and the client is still marked started.
        if(!mEtClientApi.trackerSubscribe(mDeviceId)) {
            android.util.Log.i("QL2", "trackerSubscribe failed");
        } else {
            android.util.Log.i("QL2", "trackerSubscribe succeeded");
        }

        // A new calibration API is created on every start. getCalibrateApi returns null until the
        // first start.
        mEtCalibrateApi = new ETCalibrateApi();
        if(mEtCalibrateApi.create(mDeviceId)) {
            android.util.Log.i("QL2", "create " + mEtCalibrateApi);
        } else {
            android.util.Log.i("QL2", "create failed " + mEtCalibrateApi);
        }

        mEtCalibrateApi.getTrackerId();
        captureInit = true;
        started = true;
    }

    /**
     * Retrieve the calibrate API (if one exists)
     *
     * @return Calibrate API or null (if not yet started)
     */
    public ETCalibrateApi getCalibrateApi() {
        return mEtCalibrateApi;
    }

    /**
     * This function allows one to stop the tracker and calibration APIs.
     *
     */
    public void stopTracker() {
        // Leaves mEtCalibrateApi in place, so getCalibrateApi still returns it after stopping.
        mEtClientApi.trackerUnsubscribe(mDeviceId);
        captureInit = false;
        started = false;
    }

    /**
     * This function allows one to close the tracker API.
     *
     */
    public void closeTracker() {

        // Only clears local state; no unsubscribe call is made here.
        mDeviceId = -1;
        captureInit = false;
        started = false;
        mEtClientApi = null;
    }

    public int getLastError()
    {
        // Requires an open API, since mEtClientApi is dereferenced directly.
        return mEtClientApi.getLastError();
    }

    public ETImageData getNextImage()
    {

        if(mEtClientApi == null){
            return null;
        }

        // Images and frames are requested only between startTracker and stopTracker. Otherwise
        // this returns null.
        if(captureInit) {
            return mEtClientApi.getImage(mDeviceId);
        } else {
            return null;
        }
    }

    public ETFrameData getNextFrame() {
        try {
            if(mEtClientApi == null){
                return null;
            }

            if(!captureInit) {
                return null;
            }

            return mEtClientApi.getFrameData(mDeviceId);
        } catch (Exception e) {
            // Any exception is logged as a stack trace and reported as null, just like "no frame
            // available".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < e.getStackTrace().length; i++) {
                sb.append(e.getStackTrace()[i]).append("\n");
            }
            Log.println(Log.ASSERT, "", sb.toString());
            return null;
        }
    }

    /**
     * Shows how to "push" and import settings to the eye tracker, using a dictionary.
     */
    public void hashMap() {
        // Times only the map build and transform call. For example, 2,500,000 ns is logged as 2 ms
        // because the division truncates.
        long startTime = System.nanoTime();

        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        final String NEW_SETTING_KEY_BOOL = "this is a boolean";
        final String NEW_SETTING_KEY_STR = "this is a string";
        final String NEW_SETTING_KEY_FLOAT = "this is a float";
        final String NEW_SETTING_KEY_DOUBLE = "this is a double";

        boolean NEW_SETTING_VALUE_BOOL = true;
        String NEW_SETTING_VALUE_STR = "string";
        float NEW_SETTING_VALUE_FLOAT = 1.0f;
        double NEW_SETTING_VALUE_DOUBLE = 1.0;

        final String NEW_SETTING_KEY_BYTE = "This is a byte";
        byte NEW_SETTING_VALUE_BYTE = 10;

        final String NEW_SETTING_KEY_SHORT = "This is a short";
        short NEW_SETTING_VALUE_SHORT = 15;

        final String NEW_SETTING_KEY_INT = "This is an int";
        int NEW_SETTING_VALUE_INT = 20;

        final String NEW_SETTING_KEY_LONG = "This is a long";
        long NEW_SETTING_VALUE_LONG = 25;

        // Each primitive is autoboxed, so the map holds Boolean, Float, Double, Byte, Short,
        // Integer and Long values.
        hashMap.put(NEW_SETTING_KEY_BOOL, NEW_SETTING_VALUE_BOOL);
        hashMap.put(NEW_SETTING_KEY_STR, NEW_SETTING_VALUE_STR);
        hashMap.put(NEW_SETTING_KEY_FLOAT, NEW_SETTING_VALUE_FLOAT);
        hashMap.put(NEW_SETTING_KEY_DOUBLE, NEW_SETTING_VALUE_DOUBLE);

        hashMap.put(NEW_SETTING_KEY_BYTE, NEW_SETTING_VALUE_BYTE);
        hashMap.put(NEW_SETTING_KEY_SHORT, NEW_SETTING_VALUE_SHORT);
        hashMap.put(NEW_SETTING_KEY_INT, NEW_SETTING_VALUE_INT);
        hashMap.put(NEW_SETTING_KEY_LONG, NEW_SETTING_VALUE_LONG);

        mEtClientApi.transform(mDeviceId, hashMap);

        long durationNs = System.nanoTime() - startTime;
        long durationMs = durationNs / 1000000;

        Log.println(Log.ASSERT, "TIMER", "durationNs = " + durationNs);
        Log.println(Log.ASSERT, "TIMER", "durationMs = " + durationMs);
    }

    public void importSettings(HashMap importMap) {
        // Raw HashMap passed straight through with no type checks.
        mEtClientApi.transform(mDeviceId, importMap);
    }
    public HashMap<String,Object> exportSettings(ArrayList<String> exportKeys) {
        return mEtClientApi.queryParams(mDeviceId, exportKeys);
    }

    ETClientApi getETClientApi() {
        return mEtClientApi;
    }

    int getDeviceId() {
        return mDeviceId;
    }

}
