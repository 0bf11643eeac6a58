package com.galvodor.etclientapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tracker's client library.
 * It simulates one tracker in this process: each frame carries the point where the simulated user
 * looks, set with lookAt in percent of the screen, with both eyes found and calibrated; with
 * nobody looking (lookAway, the start) no eye is found. Settings are kept by name as Strings.
 */
public class ETClientApi {
    private static final int TRACKER_ID = 0;
    private static final int IMAGE_WIDTH = 640;
    private static final int IMAGE_HEIGHT = 480;
    private static final int ERROR_NOT_SUBSCRIBED = 1;

    /**
     * Where the simulated user looks, {x, y} in percent of the screen, or null.
     */
    private static volatile double[] gaze = null;

    private final HashMap<String, String> settings = new HashMap<String, String>();
    private boolean subscribed = false;
    private int frameNumber = 0;
    private int lastError = 0;

    public static void lookAt(double x, double y) {
        gaze = new double[] { x, y };
    }

    public static void lookAway() {
        gaze = null;
    }

    static double[] gaze() {
        return gaze;
    }

    public void apiInit() {
        lastError = 0;
    }

    public int[] enumerate() {
        return new int[] { TRACKER_ID };
    }

    public ETDeviceInfo getInfo(int id) {
        ETDeviceInfo info = new ETDeviceInfo();
        info.serialNumber = "Simulated Tracker " + id;
        return info;
    }

    public boolean trackerSubscribe(int id) {
        subscribed = true;
        return true;
    }

    public void trackerUnsubscribe(int id) {
        subscribed = false;
    }

    public int getLastError() {
        return lastError;
    }

    /**
     * The image of the next frame: size and number only, the simulation has no pixels.
     */
    public ETImageData getImage(int id) {
        ETFrameData frame = getFrameData(id);
        return frame == null ? null : frame.imageData;
    }

    /**
     * A new frame while subscribed, else null.
     */
    public ETFrameData getFrameData(int id) {
        if (!subscribed) {
            lastError = ERROR_NOT_SUBSCRIBED;
            return null;
        }
        lastError = 0;
        ETFrameData frame = new ETFrameData();
        frame.imageData.frameNumber = ++frameNumber;
        frame.imageData.width = IMAGE_WIDTH;
        frame.imageData.height = IMAGE_HEIGHT;
        frame.imageData.timestamp = System.currentTimeMillis();
        double[] point = gaze;
        if (point != null) {
            // the face sits in the middle of the image, the left eye on the image's right side
            see(frame.leftEye, IMAGE_WIDTH / 2 + 60, point);
            see(frame.rightEye, IMAGE_WIDTH / 2 - 60, point);
            frame.weightedGazePoint.valid = true;
            frame.weightedGazePoint.x = point[0];
            frame.weightedGazePoint.y = point[1];
            frame.weightedGazePoint.leftWeight = 0.5;
            frame.weightedGazePoint.rightWeight = 0.5;
        }
        return frame;
    }

    private static void see(ETFrameData.ETEyeData eye, double pupilX, double[] point) {
        eye.found = true;
        eye.calibrated = true;
        eye.pupil.x = pupilX;
        eye.pupil.y = IMAGE_HEIGHT / 2;
        eye.gazePoint.x = point[0];
        eye.gazePoint.y = point[1];
    }

    public void transform(int id, HashMap<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            settings.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    /**
     * The stored value of each requested setting that the tracker has.
     */
    public HashMap<String, Object> queryParams(int id, ArrayList<String> keys) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        for (String key : keys) {
            if (settings.containsKey(key)) {
                values.put(key, settings.get(key));
            }
        }
        return values;
    }
}
