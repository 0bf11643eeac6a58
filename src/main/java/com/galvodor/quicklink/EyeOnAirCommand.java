/*
 * Turns incoming command messages into calls on an eye-tracking client and its calibration API,
 * and encodes each reply as a byte array. Send reads the command id, pulls that command's
 * arguments from the message in a fixed order, calls the tracker, and hands the outcome to one of
 * the reply builders, most of which start the reply with a zero error word. The calibration API
 * reference is shared state: it is set only by a device-start command, and calibration commands
 * get a -1 reply while it is null. The tracker is opened on construction. Replies reach a caller
 * only through the returned status string and a result handler, if one is set.
 */
package com.galvodor.quicklink;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galvodor.etclientapi.ETCalibrateApi;
import com.galvodor.etclientapi.ETCalibrationScore;
import com.galvodor.etclientapi.ETCalibrationStatus;
import com.galvodor.etclientapi.ETCalibrationTarget;
import com.galvodor.etclientapi.ETEyeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EyeOnAirCommand
{
    /**
     * Obtained from the client on each device-start command and left null when that fails. No
     * other branch assigns it, so a stop command does not clear it.
     */
    private ETCalibrateApi m_etcalibarateApi;
    /**
     * Reset to "Send ok" at the start of every Send. Setting-text decode failures and an invalid
     * focused-target count replace it with the failure text that Send returns and posts.
     */
    private String mErrStr;
    private ServiceSim m_serviceSim = null;
    private ETClient m_etclient;
    /**
     * Used as the second EtMessage constructor argument. The minimum sizes the single-value error
     * reply; the default sizes most other replies, and some builders add 50 to it.
     */
    private static final int RESULT_MESSAGE_SIZE_MIN = 4;
    private static final int RESULT_MESSAGE_SIZE_DEFAULT = 100;
    private static final int RESULT_MESSAGE_SIZE_OF_HEADER = 24;
    private static final int RESULT_MESSAGE_SIZE_OF_ELEMENT = 8;
    /**
     * Stays null until SetResultHandler is called; while it is null, Send posts nothing and only
     * returns the status string.
     */
    private Handler mResultHandler;
    private String mCalibrationFile = "/data/local/tmp/calibration_1.cal";
    private boolean mFirstCmd;

    /**
     * Opening the tracker here does not start it; a device-start command must still arrive before
     * any calibration command can succeed.
     */
    EyeOnAirCommand(ServiceSim serviceSim, ETClient etclient)
    {
        m_etclient = etclient;
        m_serviceSim = serviceSim;

        // open the tracker
        m_etclient.openTracker();
    }

    /**
     * Can be called at any time; passing null stops later Send calls from posting results.
     */
    void SetResultHandler(Handler h)
    {
        mResultHandler = h;
    }

    /**
     * Arguments are read from the message in sequence, so each branch must read them in exactly
     * the order the sender wrote them. Any id between the calibration initialize and cancel ids,
     * plus apply-calibration and detect-focused-target, is refused with -1 while the calibration
     * API is null. That check sits ahead of the individual calibration branches.
     */
    String Send(EtMessage data)
    {
        mErrStr = "Send ok";
        byte[] resultData = null;
        Message resultDataMessage = new Message();

        long msgId;
        msgId = data.GetId();

        // The reply is 0 when the client returns a calibration API after starting and -1
        // otherwise. That result is what later calibration branches depend on.
        if (msgId == EtMessage.QL_MESSAGE_ID_DEVICE_START)
        {
            m_etclient.startTracker();
            m_etcalibarateApi = m_etclient.getCalibrateApi();
            if (m_etcalibarateApi != null)
            {
                resultData = SetDeviceError(0);
            } else
            {
                resultData = SetDeviceError(-1);
            }
        } else if (msgId == EtMessage.QL_MESSAGE_ID_DEVICE_STOP)
        {
            m_etclient.stopTracker();
            resultData = SetDeviceError(0);
        } else if (msgId == EtMessage.QL_MESSAGE_ID_DEVICE_GETINFO)
        {
            resultData = GetDeviceInfo();
        } else if (msgId == EtMessage.QL_MESSAGE_ID_GET_APPLICATION_INFO)
        {
            resultData = GetVersionInfo();
        } else if (m_etcalibarateApi == null && (msgId == EtMessage.QL_MESSAGE_ID_DEVICE_APPLYCALIBRATION || (msgId >= EtMessage.QL_MESSAGE_ID_CALIBRATION_INITIALIZE && msgId <= EtMessage.QL_MESSAGE_ID_CALIBRATION_CANCEL) || msgId == EtMessage.QL_MESSAGE_ID_CALIBRATION_DETECTFOCUSEDTARGET))
        {
            // calibration commands need the calibration API that a successful start obtains
            resultData = SetDeviceError(-1);
        } else if (msgId == EtMessage.QL_MESSAGE_ID_CALIBRATION_INITIALIZE)
        {
            // The point count arrives as a long and is narrowed to int before the API sees it; the
            // API's own result code becomes the reply.
            int points = (int) data.GetDataLong();

            int error = m_etcalibarateApi.initialize(points);
            resultData = SetDeviceError(error);
        } else if (msgId == EtMessage.QL_MESSAGE_ID_CALIBRATION_GETTARGETS)
        {
            // A null or empty target array is not logged. It is still passed on, and the builder
            // then writes a count of 0.
            ETCalibrationTarget targets[] = m_etcalibarateApi.getTargets();
            StringBuilder sb = new StringBuilder();
            if (targets != null && targets.length > 0)
            {
                for (ETCalibrationTarget target : targets)
                {
                    sb.append("Target #" + target.id + ": X = " + target.x + ", Y = " + target.y + "\n"
                    );

                }
                Log.i("QLCalibrationTarget[]", sb.toString());

            }

            resultData = SetCalibrationTargets(targets);
        } else if (msgId == EtMessage.QL_MESSAGE_ID_CALIBRATION_CALIBRATE)
        {
            // Order on the wire is id, x, y, duration; the two doubles are narrowed to float to
            // fill the target object.
            int id = (int) data.GetDataLong();
            float x = (float) data.GetDataDouble();
            float y = (float) data.GetDataDouble();
            int duration = (int) data.GetDataLong();

            ETCalibrationTarget target = new ETCalibrationTarget();
            target.id = id;
            target.x = x;
            target.y = y;

            int successCode = m_etcalibarateApi.calibrate(target, duration);
            resultData = SetDeviceError(successCode);
        } else if (msgId == EtMessage.QL_MESSAGE_ID_CALIBRATION_GETSTATUS)
        {
            int dataId = (int) data.GetDataLong();
            // A null status is answered with a -1 error reply instead of a status reply.
            ETCalibrationStatus calibartionStatus = m_etcalibarateApi.getStatus(dataId);
            if (calibartionStatus == null)
            {
                resultData = SetDeviceError(-1);
                Log.println(Log.ASSERT, "QL2", "QL_MESSAGE_ID_CALIBRATION_GETSTATUS-FAILED");
            } else
                resultData = SetCalibrationStatus(calibartionStatus);
        } else if (msgId == EtMessage.QL_MESSAGE_ID_CALIBRATION_GETSCORING)
        {
            int dataId = (int) data.GetDataLong();
            int eyeTypedata = (int) data.GetDataLong();
            ETEyeType eyeObj;
            // The raw integer from the message is wrapped in an eye-type object before the score
            // is requested.
            eyeObj = new ETEyeType(eyeTypedata);
            ETCalibrationScore calibartionScore = m_etcalibarateApi.getScore(dataId, eyeObj);
            if (calibartionScore == null)
            {
                resultData = SetDeviceError(-1);
                Log.println(Log.ASSERT, "QL2", "QL_MESSAGE_ID_CALIBRATION_GETSCORING-FAILED");
            } else
                resultData = SetCalibrationScore(calibartionScore);
        } else if (msgId == EtMessage.QL_MESSAGE_ID_CALIBRATION_FINALIZE)
        {
            Log.println(Log.ASSERT, "QL2", "QL_MESSAGE_ID_CALIBRATION_FINALIZE ");
            // The bytes returned by the API are wrapped with their length by SetCalibrationData.
            byte[] array = m_etcalibarateApi.finalizeLegacyCalibration();
            resultData = SetCalibrationData(array);
        } else if (msgId == EtMessage.QL_MESSAGE_ID_CALIBRATION_CANCEL)
        {
            int error = m_etcalibarateApi.cancel();
            resultData = SetDeviceError(error);
        } else if (msgId == EtMessage.QL_MESSAGE_ID_CALIBRATION_DETECTFOCUSEDTARGET)
        {
            long targetCount = data.GetDataLong();
            // The count is checked against the message's data size before the id array is
            // allocated. For example, a count of 3 within range reads three ids and then one
            // duration; a negative count is rejected with -1 and the failure status.
            if (targetCount < 0 || targetCount > data.GetDataSize())
            {
                mErrStr = "Send Command Failed.";
                Log.println(Log.ASSERT, "FocusedTarget Input ", " invalid Target length #" + targetCount);
                resultData = SetDeviceError(-1);
            } else
            {
                int numTargets = (int) targetCount;
                int[] targetIds = new int[numTargets];
                StringBuilder sb = new StringBuilder();
                sb.append(" Target length #" + numTargets + " Target # ");
                for (int id = 0; id < numTargets; id++)
                {
                    targetIds[id] = (int) data.GetDataLong();
                    sb.append(targetIds[id] + " ");
                }
                int timeInSec = (int) data.GetDataLong();
                sb.append(" duration # " + timeInSec);
                Log.println(Log.ASSERT, "FocusedTarget Input ", sb.toString());

                // The returned target's fields are read straight away for the log line and then
                // encoded by SetFocusedTarget.
                ETCalibrationTarget target = m_etcalibarateApi.getFocusedTarget(targetIds, timeInSec);
                Log.println(Log.ASSERT, "FocusedTarget output", "Target #" + target.id + ": X = " + target.x + ", Y = " + target.y
                );
                resultData = SetFocusedTarget(target);
            }

        } else if (msgId == EtMessage.QL_MESSAGE_ID_DEVICE_APPLYCALIBRATION)
        {
            // Both eye coordinate pairs are read so the reader moves past them to the length and
            // bytes, but only the calibration bytes are passed to the API.
            QLXYPairDouble left = new QLXYPairDouble();
            QLXYPairDouble right = new QLXYPairDouble();

            left.x = data.GetDataDouble();
            left.y = data.GetDataDouble();
            right.x = data.GetDataDouble();
            right.y = data.GetDataDouble();
            long dataSize = data.GetDataLong();
            // The byte count comes from the preceding long, narrowed to int.
            byte[] calibrationData = data.GetDataBytes((int) dataSize);
            int successCode = m_etcalibarateApi.applyLegacyCalibration(calibrationData);
            resultData = SetDeviceError(successCode);
        } else if (msgId == EtMessage.QL_MESSAGE_ID_DEVICE_CALIBRATEEYERADIUS)
        {
            // The incoming double is read and discarded; the reply always carries the fixed radii
            // 4.0 and 3.5.
            data.GetDataDouble();
            resultData = SetCalibrateEyeRadius(4.0, 3.5);

        } else if (msgId == EtMessage.QL_MESSAGE_ID_DEVICE_IMPORTSETTINGS)
        {
            // settings arrive as NUL-terminated name/value pairs
            HashMap<String, Object> stngs = new HashMap<String, Object>();
            // The expected number of name/value pairs; each stored pair decrements it, and parsing
            // stops when it reaches zero.
            int settingSize = (int) data.GetDataLong();
            long dataSize = data.GetDataLong();
            byte[] value = data.GetDataBytes((int) dataSize);

            String name = null;
            String settingsText = null;
            // Starting at -1 lets the first increment land on index 0. After each pair, spos is
            // set to the value's terminator so the next increment steps just past it.
            int spos = -1;
            int lastspos = 0;
            int epos = -1;

            try
            {
                settingsText = new String(value, "US-ASCII");
            } catch (Exception e)
            {
                mErrStr = "Send Command Failed.";
            }

            // Parsing runs only when the bytes decoded into text.
            if (mErrStr.equals("Send ok"))
            {
                while (true)
                {
                    spos++;
                    // Trace for text "a\0b\0c\0d\0" with count 2: the name is "a" (terminator at
                    // 1) and the value "b" (terminator at 3), and the count drops to 1. Then spos
                    // becomes 4, giving name "c" and value "d", and the count reaches 0 and stops
                    // the loop.
                    epos = settingsText.indexOf(0, spos);

                    if (epos < 0)
                    {
                        break;
                    }

                    name = settingsText.substring(spos, epos);

                    lastspos = epos + 1;
                    epos = settingsText.indexOf(0, lastspos);

                    // A name with no terminated value after it ends parsing, and that name is not
                    // stored.
                    if (epos < 0)
                    {
                        break;
                    }
                    String setting = settingsText.substring(lastspos, epos);
                    if (name != null)
                    {
                        stngs.put(name, setting);
                        settingSize--;
                    }
                    if (epos < 0 || settingSize <= 0)
                    {
                        break;
                    } else
                    {
                        spos = epos;
                    }
                }
                // Whatever pairs were collected, possibly none, are passed to the client, and the
                // reply reports 0 without any result from the import.
                m_etclient.importSettings(stngs);
                resultData = SetDeviceError(0);
            }


        } else if (msgId == EtMessage.QL_MESSAGE_ID_DEVICE_SETINDICATOR)
        {
            Log.i("QL2", "QL_MESSAGE_ID_DEVICE_SETINDICATOR");
            // The three indicator values are read from the message but passed to nothing; the
            // reply is a plain 0.
            int indicatorId = (int) data.GetDataLong();
            int indicatorValue = (int) data.GetDataLong();
            long indicatorTime = data.GetDataLong();
            resultData = SetDeviceError(0);

        } else if (msgId == EtMessage.QL_MESSAGE_ID_DEVICE_GETINDICATOR)
        {
            Log.i("QL2", "QL_MESSAGE_ID_DEVICE_GETINDICATOR");
            // The reply reports zero for the indicator id, value and time.
            int indicatorId = 0;
            int indicatorValue = 0;
            long indicatortime = 0;
            resultData = SetIndicatorValues(indicatorId, indicatorValue, indicatortime);
        } else if (msgId == EtMessage.QL_MESSAGE_ID_DEVICE_EXPORTSETTINGS_INDIVIDUAL)
        {
            Log.i("QL2", "QL_MESSAGE_ID_DEVICE_EXPORTSETTINGS_INDIVIDUAL");
            HashMap<String, Object> stngs = null;

            // Number of setting names requested; names are collected until this many are read or
            // no terminator remains.
            int settingCount = (int) data.GetDataLong();
            long dataSize = data.GetDataLong();

            byte[] ids = data.GetDataBytes((int) dataSize);

            String settingsText = null;

            try

            {
                settingsText = new String(ids, "US-ASCII");
            } catch (Exception e)
            {
                mErrStr = "Send Command Failed.";
            }
            int spos = -1;
            int epos = -1;
            int reqARRSIZE = settingCount;
            String name = null;

            // Trace for "x\0y\0" with count 2: spos 0 finds the terminator at 1 and adds "x", then
            // spos 2 finds it at 3 and adds "y", and the count reaching 0 ends the loop.
            if (mErrStr == "Send ok")
            {
                // requested setting names are NUL-terminated
                ArrayList<String> settings = new ArrayList<String>();
                while (true)
                {
                    spos++;
                    epos = settingsText.indexOf(0, spos);
                    if (epos >= 0)
                    {
                        name = settingsText.substring(spos, epos);
                        if (name != null)
                        {
                            settings.add(name);
                            reqARRSIZE--;
                        }
                    }

                    if (epos < 0 || reqARRSIZE <= 0)
                    {
                        break;
                    } else
                    {
                        spos = epos;
                    }
                }
                Log.println(Log.ASSERT, "QL2", " Settings to Query " + settingCount);
                // The client returns the map of requested names to values that the reply is built
                // from.
                stngs = m_etclient.exportSettings(settings);
                Log.println(Log.ASSERT, "QL2", " Settings to Query Done- done");

            }
            // The export reply is built from whatever map the client returned.
            resultData = SetExportSettings(stngs);
        } else
        {
            // Any unrecognised id is logged and answered with a 0 error reply.
            Log.i("QL2", " EYEONAIR-CmdId " + msgId);
            resultData = SetDeviceError(0);
        }

        // report the send status, then the result data
        Message messageReceived = new Message();
        // Code 207 carries the status string. Code 208 carries the reply bytes in obj and their
        // length in arg1, and is sent only after 207 and only when a handler is set.
        messageReceived.what = 207;
        messageReceived.obj = mErrStr;
        if (mResultHandler != null)
        {
            mResultHandler.sendMessage(messageReceived);
            resultDataMessage.what = 208;
            resultDataMessage.obj = resultData;
            resultDataMessage.arg1 = resultData.length;
            mResultHandler.sendMessage(resultDataMessage);
       }
        return mErrStr;
    }

    /**
     * The reply is a zero word, three numeric fields, and two strings, each string preceded by the
     * value 128. Serialization errors are logged and give a null result.
     */
    byte[] GetDeviceInfo()
    {
        EtMessage deviceinformationmessage = new EtMessage(0, RESULT_MESSAGE_SIZE_DEFAULT);

        deviceinformationmessage.SetDataLong(0);
        deviceinformationmessage.SetDataLong(0x0800);
        deviceinformationmessage.SetDataLong(0x0608);
        deviceinformationmessage.SetDataLong(128);
        String serialNumber = "MTK0002111251802540";
        deviceinformationmessage.SetDataString(serialNumber);
        deviceinformationmessage.SetDataLong(128);
        String model = "EyeOn-12WC";
        deviceinformationmessage.SetDataString(model);

        // The returned size is discarded.
        deviceinformationmessage.GetDataSize();

        byte[] sendData = null;
        try
        {
            sendData = deviceinformationmessage.GetArray();
        }
        catch (Exception e)
        {
            Log.println(Log.ASSERT, "QL2", "returnDeviceInfo exception occured " + e.toString());
        }
        return sendData;
    }

    /**
     * Every field of the version reply is constant: four numbers, an 8-byte block whose first byte
     * is 2, a number, four '1' bytes, four ones, and a version string. The capacity is the default
     * plus 50.
     */
    byte[] GetVersionInfo()
    {
        EtMessage versionInfoMessage = new EtMessage(0, RESULT_MESSAGE_SIZE_DEFAULT + 50);
        versionInfoMessage.SetDataLong(0x02);
        versionInfoMessage.SetDataLong(0x00);
        versionInfoMessage.SetDataLong(0x64);
        versionInfoMessage.SetDataLong(0x01);
        byte[] spec = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            spec[i] = 0;
        }
        spec[0] = (byte) 0x02;
        versionInfoMessage.SetDataBytes(spec);
        versionInfoMessage.SetDataLong(0x28);
        byte[] serialNumber = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            serialNumber[i] = '1';
        }
        versionInfoMessage.SetDataBytes(serialNumber);
        versionInfoMessage.SetDataLong(0x01);
        versionInfoMessage.SetDataLong(0x01);
        versionInfoMessage.SetDataLong(0x01);
        versionInfoMessage.SetDataLong(0x01);
        versionInfoMessage.SetDataString("2022.1.0.ALPHA");

        return versionInfoMessage.GetArray();

    }

    /**
     * Builds the smallest reply, holding only the given code. If serialization throws, the
     * exception is logged and null is returned.
     */
    byte[] SetDeviceError(int deviceError)
    {
        EtMessage msg;
        byte[] sendData = null;
        msg = new EtMessage(0, RESULT_MESSAGE_SIZE_MIN);
        msg.SetDataLong(deviceError);
        try
        {
            sendData = msg.GetArray();
        }
        catch (Exception e)
        {
            Log.println(Log.ASSERT, "QL2", "SetDeviceErrorSuccess exception occured " + e.toString());
        }
        return sendData;
    }

    /**
     * Layout is a zero error word, the target count, then id, x and y for each target. With two
     * targets that is 0, 2, id1, x1, y1, id2, x2, y2. The capacity is fixed at the default plus 50
     * whatever the count.
     */
    byte[] SetCalibrationTargets(ETCalibrationTarget[] targets)
    {
        int size = RESULT_MESSAGE_SIZE_DEFAULT + 50;
        EtMessage xyCalibrationTarget = new EtMessage(0, size);
        xyCalibrationTarget.SetDataLong(0); // error code
        StringBuilder sb = new StringBuilder();
        int numofTargetElements = (targets != null) ? targets.length : 0;
        sb.append(numofTargetElements);
        xyCalibrationTarget.SetDataLong(numofTargetElements);
        if (targets != null && targets.length > 0)
        {
            for (ETCalibrationTarget target : targets)
            {
                xyCalibrationTarget.SetDataLong(target.id);
                xyCalibrationTarget.SetDataDouble(target.x);
                xyCalibrationTarget.SetDataDouble(target.y);
            }

        }
        byte[] sendData = null;
        try
        {
            sendData = xyCalibrationTarget.GetArray();
        } catch (Exception ex)
        {
            Log.println(Log.ASSERT, "rtnTargets DataSize", ex.toString());
        }
        return sendData;
    }

    /**
     * Same per-target layout as the targets reply, without a count: a zero word, then id, x, y.
     */
    byte[] SetFocusedTarget(ETCalibrationTarget target)
    {
        int size = RESULT_MESSAGE_SIZE_DEFAULT;
        EtMessage focusTarget = new EtMessage(0, size);
        focusTarget.SetDataLong(0); // error code

        focusTarget.SetDataLong(target.id);
        focusTarget.SetDataDouble(target.x);
        focusTarget.SetDataDouble(target.y);
        byte[] sendData = null;
        try
        {
            sendData = focusTarget.GetArray();
        } catch (Exception ex)
        {
            Log.println(Log.ASSERT, "rtnTargets DataSize", ex.toString());
        }
        return sendData;
    }

    /**
     * For a non-null status the reply is a zero word followed by the value from get(); a null
     * status is logged and returns null.
     */
    byte[] SetCalibrationStatus(ETCalibrationStatus calibartionStatus)
    {
        int size = RESULT_MESSAGE_SIZE_DEFAULT;
        EtMessage xyCalibartionStatus = new EtMessage(0, size);
        byte[] sendData = null;
        if (calibartionStatus == null)
        {
            Log.println(Log.ASSERT, "calibartionStatus ", "is Null");
            return null;
        } else
        {
            xyCalibartionStatus.SetDataLong(0);
            long status = calibartionStatus.get();
            xyCalibartionStatus.SetDataLong(status);
            try
            {
                sendData = xyCalibartionStatus.GetArray();
            } catch (Exception e)
            {
                Log.println(Log.ASSERT, "SetCalibrationStatus", e.toString());
            }
        }
        return sendData;
    }

    /**
     * Layout is a zero word, then x, y and score as doubles; a null score is logged and returns
     * null.
     */
    byte[] SetCalibrationScore(ETCalibrationScore calibartionScore)
    {
        int size = RESULT_MESSAGE_SIZE_DEFAULT;
        EtMessage xyCalibartionScore = new EtMessage(0, size);
        byte[] sendData = null;
        if (calibartionScore == null)
        {
            Log.println(Log.ASSERT, "calibartionScore ", "is Null");
            return null;
        } else
        {
            xyCalibartionScore.SetDataLong(0);
            xyCalibartionScore.SetDataDouble(calibartionScore.x);
            xyCalibartionScore.SetDataDouble(calibartionScore.y);
            xyCalibartionScore.SetDataDouble(calibartionScore.score);
            try
            {
                sendData = xyCalibartionScore.GetArray();
            } catch (Exception e)
            {
                Log.println(Log.ASSERT, "SetCalibrationScore", e.toString());
            }
        }
        return sendData;
    }

    /**
     * The indicator value and time are written as doubles even though they arrive as int and long.
     */
    byte[] SetIndicatorValues(int indicatorId, int indicatorValue, long indicatortime)
    {
        int size = RESULT_MESSAGE_SIZE_DEFAULT;
        EtMessage Indicator = new EtMessage(0, size);
        Indicator.SetDataLong(0); // error code
        Indicator.SetDataLong(indicatorId);
        Indicator.SetDataDouble(indicatorValue);
        Indicator.SetDataDouble(indicatortime);
        byte[] sendData = null;
        try
        {
            sendData = Indicator.GetArray();
        } catch (Exception ex)
        {
            Log.println(Log.ASSERT, "rtnTargets DataSize", ex.toString());
        }
        return sendData;
    }

    byte[] SetCalibrateEyeRadius(double x, double y)
    {
        int size = RESULT_MESSAGE_SIZE_DEFAULT;
        EtMessage CalibEyeRadius = new EtMessage(0, size);
        CalibEyeRadius.SetDataLong(0); // error code

        CalibEyeRadius.SetDataDouble(x);
        CalibEyeRadius.SetDataDouble(y);
        byte[] sendData = null;
        try
        {
            sendData = CalibEyeRadius.GetArray();
        } catch (Exception ex)
        {
            Log.println(Log.ASSERT, "rtnTargets DataSize", ex.toString());
        }
        return sendData;
    }

    /**
     * Each entry is appended as key, NUL, value, NUL, and index counts the entries. Keys and
     * values are cast to String, so any other type throws ClassCastException. The reply holds a
     * zero word, the pair count, the text's byte length from EtMessage, and the text.
     */
    byte[] SetExportSettings(HashMap settings)
    {
        int index = 0;

        // Three matches the three numeric words written before the text, and is added to the
        // text's element count to size the reply.
        int dataSize = 3;

        StringBuilder sb = new StringBuilder();
        for (Map.Entry e : (Set<Map.Entry>) settings.entrySet())
        {
            sb.append((String) e.getKey());
            sb.append('\0');
            index++;
            sb.append((String) e.getValue());
            sb.append('\0');
        }

        int size = EtMessage.GetStringLengthElements(sb.toString());
        EtMessage exportSettings = new EtMessage(0,
                dataSize + size);
        exportSettings.SetDataLong(0); // error code
        exportSettings.SetDataLong(index);
        exportSettings.SetDataLong(EtMessage.GetStringLengthElementBytes(sb.toString()));
        exportSettings.SetDataString(sb.toString());
        Log.println(Log.ASSERT, "SetExportSettings ", "num Settings from tracker " + sb.toString());
        Log.println(Log.ASSERT, "SetExportSettings ", "from tracker " + sb.toString());

        byte[] sendData = null;
        try
        {
            sendData = exportSettings.GetArray();
        } catch (Exception e)
        {
            Log.println(Log.ASSERT, "SetExportSettings", e.toString());
        }

        return sendData;
    }

    /**
     * Layout is a zero word, the byte count, then the bytes; the capacity is 2 plus the array
     * length, so a null array throws here.
     */
    byte[] SetCalibrationData(byte[] calibrationData)
    {
        byte[] sendData = null;
        int size = 2 + calibrationData.length;
        EtMessage xyCalibrationData = new EtMessage(0, size);
        xyCalibrationData.SetDataLong(0);
        xyCalibrationData.SetDataLong(calibrationData.length);
        xyCalibrationData.SetDataBytes(calibrationData);
        try
        {
            sendData = xyCalibrationData.GetArray();
        } catch (Exception e)
        {
            Log.println(Log.ASSERT, "SetCalibrationData", e.toString());

        }
        return sendData;
    }

    private class CalibrateGetTargets
    {
        long error;
    }
}
