package com.galvodor.etclientapi;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the tracker's calibration library, simulating the device. Calibration types 0,
 * 1 and 2 give 5, 9 and 16 targets with ids 0..n-1. A target is
 * calibrated for the given time, then takes the point where the simulated user looks
 * (ETClientApi.lookAt); its score is that point's offset from the target.
 */
public class ETCalibrateApi {
    /**
     * Bytes per target in the calibration data: target x, y and measured x, y as floats.
     */
    private static final int RECORD_BYTES = 16;

    private int trackerId;
    private ETCalibrationTarget[] targets;
    private long[] calibrateUntil;
    private double[][] measured;

    public boolean create(int trackerId) {
        this.trackerId = trackerId;
        return true;
    }

    public int getTrackerId() {
        return trackerId;
    }

    /**
     * Type 0 takes the corners and the centre of a 3x3 grid, type 1 the 3x3 grid and type 2 a 4x4
     * grid, row by row from the top left, spanning 10 to 90 percent of the screen.
     */
    public int initialize(int type) {
        if (type < 0 || type > 2) {
            return -1;
        }
        int side = (type == 2) ? 4 : 3;
        ArrayList<ETCalibrationTarget> list = new ArrayList<ETCalibrationTarget>();
        for (int i = 0; i < side * side; i++) {
            if (type == 0 && i % 2 == 1) {
                continue;
            }
            ETCalibrationTarget target = new ETCalibrationTarget();
            target.id = list.size();
            target.x = 10 + 80f * (i % side) / (side - 1);
            target.y = 10 + 80f * (i / side) / (side - 1);
            list.add(target);
        }
        targets = list.toArray(new ETCalibrationTarget[0]);
        calibrateUntil = new long[targets.length];
        measured = new double[targets.length][];
        return 0;
    }

    public ETCalibrationTarget[] getTargets() {
        return targets;
    }

    public int calibrate(ETCalibrationTarget target, int durationMs) {
        if (targets == null || target.id < 0 || target.id >= targets.length) {
            return -1;
        }
        calibrateUntil[target.id] = SystemClock.uptimeMillis() + durationMs;
        measured[target.id] = null;
        return 0;
    }

    /**
     * 1 while the target's time runs, then 0 once the user's gaze was taken, or 4 while nobody
     * looks.
     */
    public ETCalibrationStatus getStatus(int targetId) {
        if (targets == null || targetId < 0 || targetId >= targets.length) {
            return null;
        }
        if (measured[targetId] == null) {
            if (SystemClock.uptimeMillis() < calibrateUntil[targetId]) {
                return new ETCalibrationStatus(1);
            }
            measured[targetId] = ETClientApi.gaze();
            if (measured[targetId] == null) {
                return new ETCalibrationStatus(4);
            }
        }
        return new ETCalibrationStatus(0);
    }

    /**
     * Both eyes of the simulated user look at the same point, so both eyes score alike.
     */
    public ETCalibrationScore getScore(int targetId, ETEyeType eye) {
        if (targets == null || targetId < 0 || targetId >= targets.length || measured[targetId] == null) {
            return null;
        }
        ETCalibrationScore score = new ETCalibrationScore();
        score.x = (float) (measured[targetId][0] - targets[targetId].x);
        score.y = (float) (measured[targetId][1] - targets[targetId].y);
        score.score = (float) Math.hypot(score.x, score.y);
        return score;
    }

    /**
     * One record per measured target; empty when no target was measured.
     */
    public byte[] finalizeLegacyCalibration() {
        ByteBuffer data = ByteBuffer.allocate(targets == null ? 0 : targets.length * RECORD_BYTES);
        for (int i = 0; targets != null && i < targets.length; i++) {
            if (measured[i] != null) {
                data.putFloat(targets[i].x).putFloat(targets[i].y);
                data.putFloat((float) measured[i][0]).putFloat((float) measured[i][1]);
            }
        }
        return Arrays.copyOf(data.array(), data.position());
    }

    /**
     * Accepts data made of whole records.
     */
    public int applyLegacyCalibration(byte[] calibration) {
        if (calibration == null || calibration.length == 0 || calibration.length % RECORD_BYTES != 0) {
            return -1;
        }
        return 0;
    }

    public int cancel() {
        if (measured != null) {
            measured = new double[targets.length][];
            calibrateUntil = new long[targets.length];
        }
        return 0;
    }

    /**
     * The target among ids nearest to where the user looks; id -1 when none.
     */
    public ETCalibrationTarget getFocusedTarget(int[] ids, int seconds) {
        ETCalibrationTarget focused = new ETCalibrationTarget();
        focused.id = -1;
        double[] point = ETClientApi.gaze();
        double best = Double.MAX_VALUE;
        for (int id : ids) {
            if (point != null && targets != null && id >= 0 && id < targets.length) {
                double d = Math.hypot(point[0] - targets[id].x, point[1] - targets[id].y);
                if (d < best) {
                    best = d;
                    focused = targets[id];
                }
            }
        }
        return focused;
    }
}
