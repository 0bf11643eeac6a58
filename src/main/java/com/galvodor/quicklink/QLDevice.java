/*
 * Drives one eye-tracking device on Android. enumerate builds a single QLDevice, and its
 * constructor calls tryReconnect, which starts a looper thread hosting four handlers and passes
 * them to eyetechAPI. Command methods encode an EtMessage and pass it to sendQLMessage, which
 * starts a one-shot USB or EyeOnAir sender thread and polls until the reply arrives. The first
 * long of each reply is the device's error code. Tracking and video frames reach DataHandler and
 * VideoHandler, which keep only the newest entries in two small pipes that getFrame merges, while
 * AlertHandler updates readiness and status. One static QLError holds the outcome of the latest
 * call for every device.
 */
package com.galvodor.quicklink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class QLDevice {
	/**
	 * The calibration that DataHandler signals when a calibrate-done message arrives; replacing or
	 * clearing it tells the previous calibration to unlink via setLinkedDevice(null).
	 */
	private QLCalibration m_linkedCalibration = null;

	/**
	 * Volatile because enumerate publishes it inside the lock, while stopAll, cleanup and the
	 * resend path in enumerate read it without taking that lock.
	 */
	static private volatile QLDevice[] m_deviceList;

	/**
	 * Held only by enumerate while it checks for and builds the device list, so two concurrent
	 * first calls create just one device.
	 */
	static private Object m_deviceListSyncObject = new Object();

	/**
	 * Serialises getNullPixelBuffer, whose buffer is static and shared by every device.
	 */
	static private Object m_nullPixelBufferSyncObject = new Object();

	/**
	 * Placeholder pixel buffer that getFrame attaches when no video frame has arrived; being
	 * softly held, the collector may reclaim it, and it is then reallocated on the next request.
	 */
	static private SoftReference<ByteBuffer> m_softNullPixelBuffer;

	/**
	 * Receives a message with what 1 and obj set to the device whenever a device's status may have
	 * changed; null means nobody is notified.
	 */
	static private Handler m_externalStatusHandler;

	/**
	 * Passed to eyetechAPI.initialize during tryReconnect, so it must be set before any device is
	 * constructed.
	 */
	static private Context m_appContext;

	/**
	 * Device info cached by the first successful getInfo and shared by all devices; cleanup drops
	 * it so the next device queries again.
	 */
	static private QLDeviceInfo m_deviceInfo;

	/**
	 * Shared by all devices and replaced by tryReconnect; sends report 3 when they run out of
	 * time, getFrame sets 5 on an empty wait, argument checks set 7, and most other failures set
	 * 4.
	 */
	static private QLError m_lastError;

	/**
	 * Created and started when the class loads; AlertHandler posts its ready notifications to this
	 * thread's looper instead of sending them from the handler thread.
	 */
	static private RunnableThread m_runnableThread = new RunnableThread();

	/**
	 * Set by AlertHandler on alert 2; while false, sendQLMessage refuses every USB send without
	 * contacting the device.
	 */
	private boolean m_usbReady = false;

	/**
	 * Set by AlertHandler on alert 205; while false, sendQLMessage refuses every EyeOnAir send.
	 */
	private boolean m_eyeonairReady = false;

	/**
	 * Reply buffer written by EyeOnAirSend.ThreadHandler on message 208; the EyeOnAirSend
	 * constructor clears it so a stale reply is never mistaken for the current one.
	 */
	private QLBufferObj m_eyeonairResult = null;

	/**
	 * Send status text from message 207; the sender thread resets it to an empty string just
	 * before sending, and SendToDevice waits for it to become non-empty.
	 */
	private String m_lastEyeOnAirError = null;

	/**
	 * Reply buffer written by USBSend.ThreadHandler on message 18 and cleared before each USB
	 * send.
	 */
	private QLBufferObj m_usbResult = null;

	/**
	 * Holds at most the newest tracking frame; capacity 2 leaves room for the offerLast that
	 * producers perform before trimming the deque back to one entry.
	 */
	private BlockingDeque<QLFrameData> m_dataPipeBuffer = null;

	/**
	 * Newest video frame at the head; every reader and writer synchronises on the list object
	 * itself.
	 */
	private Deque<QLFrameData> m_videoPipeBuffer = null;

	/**
	 * USB send status text from message 17, reset to an empty string by the sender thread before
	 * each send.
	 */
	private String m_lastUSBError = null;

	/**
	 * Created in tryReconnect with this device's four handlers; the sender threads register their
	 * reply handler on it and send through it.
	 */
	private eyetechAPI m_eyetechDeviceInterface = null;

	/**
	 * Owns the looper on which the alert, result, data and video handlers all run.
	 */
	private DeviceHandlerThread m_handlerThread = null;

	/**
	 * Status 0 after clean or an unknown alert, 2 once a transport reports ready, 3 after a
	 * successful start and 1 after a successful stop.
	 */
	private QLDeviceStatus m_deviceStatus = null;

	// Walks the call stack up to the first QLDevice frame other than this
	// method; it has no further effect.
	private static void fxnLog() {
		final StackTraceElement[] elements = Thread.currentThread()
				.getStackTrace();

		for (final StackTraceElement element : elements) {
			try {
				if (element.getClassName().contains(QLDevice.class.getName())) {
					if ((!element.getMethodName().contains("fxnLog"))) {
						return;
					}
				}
			} catch (final Exception e) {
				break;
			}
		}
	}

	/**
	 * Stops every device first, because stop needs the transport and clean clears the ready flags
	 * that sendQLMessage checks. It then tears down each device and drops all static state, so the
	 * next enumerate builds a fresh device.
	 */
	static public void cleanup() {
		QLDevice.stopAll();

		if (m_deviceList != null) {
			for (int i = 0; i < m_deviceList.length; i++) {
				if (m_deviceList[i] != null) {
					m_deviceList[i].clean();
				}

				m_deviceList[i] = null;
			}

			m_deviceList = null;
		}

		m_deviceInfo = null;

		m_lastError = null;

		if (m_softNullPixelBuffer != null) {
			m_softNullPixelBuffer.enqueue();
		}

		m_softNullPixelBuffer = null;

		m_appContext = null;

		m_externalStatusHandler = null;
	}

	/**
	 * Throws on a null context and returns a copy of the array, so callers cannot replace its
	 * slots, although the device objects themselves are shared.
	 */
	static public QLDevice[] enumerate(Context appContext) {
		QLDevice.fxnLog();

		if (appContext == null) {
			throw new NullPointerException();
		}

		// Stored before any device is built, because the constructor's tryReconnect hands this
		// context to eyetechAPI.initialize.
		QLDevice.m_appContext = appContext;

		synchronized (QLDevice.m_deviceListSyncObject) {
			// There is one device, created once, and later calls reuse it until cleanup.
			// The list is published once its devices are built, so stopAll never meets an empty slot.
			if (QLDevice.m_deviceList == null) {
				QLDevice[] deviceList = new QLDevice[1];

				for (int i = 0; i < deviceList.length; i++) {
					deviceList[i] = new QLDevice();
				}
				QLDevice.m_deviceList = deviceList;
			}
		}

		return Arrays.copyOf(QLDevice.m_deviceList,
				QLDevice.m_deviceList.length);
	}

	/**
	 * Stores the status handler before delegating, so on the very first call the initial status
	 * notification from tryReconnect already reaches it; null removes any listener.
	 */
	static public QLDevice[] enumerate(Context appContext,
									   Handler externalStatusHandler, boolean resendStatus) {
		QLDevice.m_externalStatusHandler = externalStatusHandler;

		// A resend only happens when devices already exist; on the first call the list is still
		// null and the new device announces itself from tryReconnect instead.
		if ((resendStatus == true) && (QLDevice.m_externalStatusHandler != null)
				&& (QLDevice.m_deviceList != null)) {
			for (int i = 0; i < QLDevice.m_deviceList.length; i++) {
				if (QLDevice.m_deviceList[i] != null) {
					Message msg = QLDevice.m_externalStatusHandler
							.obtainMessage();
					msg.obj = QLDevice.m_deviceList[i];
					msg.what = 1;
					QLDevice.m_externalStatusHandler.sendMessage(msg);
				}
			}
		}

		return QLDevice.enumerate(appContext);
	}

	/**
	 * Does nothing before enumerate has run. Each device's stop result is ignored, and the shared
	 * error is set to 0 once the loop ends.
	 */
	static public void stopAll() {
		QLDevice.fxnLog();
		if (QLDevice.m_deviceList == null) {
			return;
		}

		for (int i = 0; i < QLDevice.m_deviceList.length; i++) {
			QLDevice.m_deviceList[i].stop();
		}

		QLDevice.m_lastError.set(0);
	}

	/**
	 * Picks the transport from eyetechMessages.EyeOnAir_Platform, with a budget of 50000
	 * one-millisecond polls for EyeOnAir and 5000 for USB. A new sender thread is built for each
	 * call, because a Thread can only be started once. Returns the reply wrapped as an EtMessage,
	 * or null once the shared error records the failure. Locking on this keeps two sends from
	 * racing over the shared result fields.
	 */
	EtMessage sendQLMessage(EtMessage message) {
		synchronized (this) {
			QLDevice.fxnLog();

			EtMessage returnMessage = null;
			USBSend usbSend;
			EyeOnAirSend eyeOnAir;

			if (eyetechMessages.EyeOnAir_Platform == true) {
				if (this.m_eyeonairReady == false) {
					QLDevice.m_lastError.set(4);
					QLDevice.m_lastError.set(1);
					return (null);
				}

				eyeOnAir = new EyeOnAirSend(this);

				byte[] messageBytes = message.GetArray();

				QLError status = eyeOnAir.SendToDevice(messageBytes,
						messageBytes.length, 50000);

				QLDevice.m_lastError.set(status);

				if (!status.equals(0)) {
					Log.println(Log.ASSERT, "QL2", status + " not OK: "
							+ getLineNumber());
					return (null);
				}

				// The handler on the sender thread filled this reply field; it is read once into a
				// local so that both checks below test the same object.
				QLBufferObj eyeonairResult = this.m_eyeonairResult;

				if (eyeonairResult == null) {
					Log.println(Log.ASSERT, "QL2", "eyeonairResult: "
							+ getLineNumber());
					return (null);
				}

				byte[] messageBytesArray = eyeonairResult.Buffer;

				if (messageBytesArray == null) {
					Log.println(Log.ASSERT, "QL2", "Return Buffer: "
							+ getLineNumber());
					return (null);
				}

				ByteBuffer messageBuffer = ByteBuffer.wrap(messageBytesArray);

				returnMessage = new EtMessage(messageBuffer);
			} else {

				if (this.m_usbReady == false) {
					QLDevice.m_lastError.set(4);
					QLDevice.m_lastError.set(1);
					return (null);
				}

				usbSend = new USBSend(this);

				byte[] messageBytes = message.GetArray();

				QLError status = usbSend.SendToDevice(messageBytes,
						messageBytes.length, 5000);

				QLDevice.m_lastError.set(status);

				if (!status.equals(0)) {
					return (null);
				}

				QLBufferObj usbResult = this.m_usbResult;

				if (usbResult == null) {
					return (null);
				}

				byte[] messageBytesArray = usbResult.Buffer;

				if (messageBytesArray == null) {
					return (null);
				}

				ByteBuffer messageBuffer = ByteBuffer.wrap(messageBytesArray);

				returnMessage = new EtMessage(messageBuffer);
			}

			return (returnMessage);
		}
	}

	/**
	 * Sends type, mode and colour as three longs. A non-zero or unreadable error long in the reply
	 * gives false with error 4; a transport failure gives false with the error that sendQLMessage
	 * recorded.
	 */
	public boolean setIndicator(QLIndicatorType type, QLIndicatorMode mode,
			QLColor color) {
		synchronized (this) {
			QLDevice.fxnLog();
			if ((type == null) || (mode == null) || (color == null)) {
				throw new NullPointerException();
			}

			int deviceError;

			EtMessage sendMessage = new EtMessage(EtMessage.QL_MESSAGE_ID_DEVICE_SETINDICATOR, 3);

			sendMessage.SetDataLong(type.get());
			sendMessage.SetDataLong(mode.get());
			sendMessage.SetDataLong(color.get());

			EtMessage returnMessage = this.sendQLMessage(sendMessage);

			if (returnMessage == null) {
				return (false);
			}

			try {
				deviceError = (int) returnMessage.GetDataLong();
			} catch (Exception e) {
				// Using -1 means a reply too short to hold an error code is treated as a device
				// error rather than as success.
				deviceError = -1;
			}

			if (deviceError != 0) {
				QLDevice.m_lastError.set(4);
				return (false);
			}

			QLDevice.m_lastError.set(0);
			return (true);
		}
	}

	/**
	 * Only the type is sent; mode and color act as output holders, and the reply's second and
	 * third longs are written into them after the error check passes.
	 */
	public boolean getIndicator(QLIndicatorType type, QLIndicatorMode mode,
			QLColor color) {
		synchronized (this) {
			QLDevice.fxnLog();
			if ((type == null) || (mode == null) || (color == null)) {
				throw new NullPointerException();
			}

			int deviceError;

			EtMessage sendMessage = new EtMessage(EtMessage.QL_MESSAGE_ID_DEVICE_GETINDICATOR, 1);

			sendMessage.SetDataLong(type.get());

			EtMessage returnMessage = this.sendQLMessage(sendMessage);

			if (returnMessage == null) {
				return (false);
			}

			try {
				deviceError = (int) returnMessage.GetDataLong();
			} catch (Exception e) {
				deviceError = -1;
			}

			if (deviceError != 0) {
				QLDevice.m_lastError.set(4);
				return (false);
			}

			try {
				mode.set((int) returnMessage.GetDataLong());
				color.set(returnMessage.GetDataLong());
			} catch (Exception e) {
				QLDevice.m_lastError.set(4);
				return (false);
			}

			QLDevice.m_lastError.set(0);
			return (true);
		}
	}

	/**
	 * The status becomes 3 and the listener is told only after the device accepts the command; any
	 * failure leaves the status unchanged.
	 */
	public boolean start() {
		synchronized (this) {
			QLDevice.fxnLog();

			int deviceError;

			EtMessage sendMessage = new EtMessage(EtMessage.QL_MESSAGE_ID_DEVICE_START, 0L);

			EtMessage returnMessage = this.sendQLMessage(sendMessage);

			if (returnMessage == null) {
				return (false);
			}

			try {
				deviceError = (int) returnMessage.GetDataLong();
			} catch (Exception e) {
				deviceError = -1;
			}

			if (deviceError != 0) {
				QLDevice.m_lastError.set(4);
				return (false);
			}

			QLDevice.m_lastError.set(0);

			this.m_deviceStatus.set(3);

			if (QLDevice.m_externalStatusHandler != null) {
				Message msg = QLDevice.m_externalStatusHandler.obtainMessage();
				msg.obj = this;
				msg.what = 1;
				QLDevice.m_externalStatusHandler.sendMessage(msg);
			}

			return (true);
		}
	}

	/**
	 * Mirrors start, but a successful reply sets status 1.
	 */
	public boolean stop() {
		synchronized (this) {
			QLDevice.fxnLog();

			int deviceError;

			EtMessage sendMessage = new EtMessage(EtMessage.QL_MESSAGE_ID_DEVICE_STOP, 0L);

			EtMessage returnMessage = this.sendQLMessage(sendMessage);

			if (returnMessage == null) {
				return (false);
			}

			try {
				deviceError = (int) returnMessage.GetDataLong();
			} catch (Exception e) {
				deviceError = -1;
			}

			if (deviceError != 0) {
				QLDevice.m_lastError.set(4);
				return (false);
			}

			QLDevice.m_lastError.set(0);

			this.m_deviceStatus.set(1);

			if (QLDevice.m_externalStatusHandler != null) {
				Message msg = QLDevice.m_externalStatusHandler.obtainMessage();
				msg.obj = this;
				msg.what = 1;
				QLDevice.m_externalStatusHandler.sendMessage(msg);
			}

			return (true);
		}
	}

	/**
	 * The payload is four bias doubles (left x, left y, right x, right y), a long with the data's
	 * byte size, then the raw bytes, so the element count is 5 for those fixed fields plus the
	 * data's elements. Null data, or data that rounds to zero elements, fails with error 7 before
	 * anything is sent.
	 */
	public boolean applyCalibration(QLCalibration calibration) {
		synchronized (this) {
			QLDevice.fxnLog();

			if (calibration == null) {
				throw new NullPointerException();
			}

			int deviceError;

			QLXYPairDouble leftBiasVector = calibration.getLeftBias();

			QLXYPairDouble rightBiasVector = calibration.getRightBias();

			byte[] calibrationData = calibration.getCalibrationData();

			if (calibrationData == null) {
				QLDevice.m_lastError.set(7);
				Log.println(Log.ASSERT, "Apply Calibration: ",
						"calibrationData Null");
				return (false);
			}

			int calibrationDataSizeInElements = EtMessage
					.GetNumElements(calibrationData.length);

			if (calibrationDataSizeInElements == 0) {
				QLDevice.m_lastError.set(7);
				Log.println(Log.ASSERT, "Apply Calibration: ",
						"calibrationDataSizeInElements Null");
				return (false);
			}

			EtMessage sendMessage = new EtMessage(EtMessage.QL_MESSAGE_ID_DEVICE_APPLYCALIBRATION,
					5 + calibrationDataSizeInElements);

			sendMessage.SetDataDouble(leftBiasVector.x);
			sendMessage.SetDataDouble(leftBiasVector.y);
			sendMessage.SetDataDouble(rightBiasVector.x);
			sendMessage.SetDataDouble(rightBiasVector.y);
			sendMessage.SetDataLong(EtMessage
					.GetNumElementBytes(calibrationData.length));
			sendMessage.SetDataBytes(calibrationData);

			EtMessage returnMessage = this.sendQLMessage(sendMessage);

			if (returnMessage == null) {
				Log.println(Log.ASSERT, "Apply Calibration: ",
						"returnMessage Null");
				return (false);
			}

			try {
				deviceError = (int) returnMessage.GetDataLong();
			} catch (Exception e) {
				deviceError = -1;
			}

			if (deviceError != 0) {
				QLDevice.m_lastError.set(4);
				Log.println(Log.ASSERT, "Apply Calibration: ",
						"deviceError is non zero");
				return (false);
			}

			QLDevice.m_lastError.set(0);
			return (true);
		}
	}

	/**
	 * A distance of zero or less, such as 0 or -3.0, fails with error 7 without sending. On
	 * success the reply carries the error long and then two doubles, which are narrowed to float
	 * into cornealRadius and calibrationScale.
	 */
	public boolean calibrateEyeRadius(double distance, QLFloat cornealRadius,
			QLFloat calibrationScale) {
		synchronized (this) {
			QLDevice.fxnLog();

			if ((cornealRadius == null) || (calibrationScale == null)) {
				throw new NullPointerException();
			}

			int deviceError;

			if (distance <= 0) {
				QLDevice.m_lastError.set(7);
				return (false);
			}

			EtMessage sendMessage = new EtMessage(EtMessage.QL_MESSAGE_ID_DEVICE_CALIBRATEEYERADIUS, 1);

			sendMessage.SetDataDouble(distance);

			EtMessage returnMessage = this.sendQLMessage(sendMessage);

			if (returnMessage == null) {
				return (false);
			}

			try {
				deviceError = (int) returnMessage.GetDataLong();
			} catch (Exception e) {
				deviceError = -1;
			}

			if (deviceError != 0) {
				QLDevice.m_lastError.set(4);
				return (false);
			}

			try {
				cornealRadius.set((float) returnMessage.GetDataDouble());

				calibrationScale.set((float) returnMessage.GetDataDouble());
			} catch (Exception e) {
				QLDevice.m_lastError.set(4);
				return (false);
			}

			QLDevice.m_lastError.set(0);
			return (true);
		}
	}

	/**
	 * Sends only the setting names and fills the same object with the names and values the device
	 * returns. An empty settings object returns true at once without contacting the device.
	 */
	public boolean exportSettings(QLSettings inoutSettings) {
		synchronized (this) {
			QLDevice.fxnLog();

			if (inoutSettings == null) {
				throw new NullPointerException();
			}

			int deviceError;

			// The size-zero shortcut also sets error 0, so a caller sees success here even when no
			// device is ready.
			if (inoutSettings.size() <= 0) {
				QLDevice.m_lastError.set(0);
				return (true);
			}

			String inputString = inoutSettings.exportNamesForIo();

			int inputStringSizeInElements = EtMessage
					.GetStringLengthElements(inputString);

			EtMessage sendMessage = new EtMessage(EtMessage.QL_MESSAGE_ID_DEVICE_EXPORTSETTINGS_INDIVIDUAL,
					2 + inputStringSizeInElements);

			sendMessage.SetDataLong(inoutSettings.size());
			sendMessage.SetDataLong(EtMessage
					.GetStringLengthElementBytes(inputString));
			sendMessage.SetDataString(inputString);

			EtMessage returnMessage = this.sendQLMessage(sendMessage);

			if (returnMessage == null) {
				return (false);
			}

			try {
				deviceError = (int) returnMessage.GetDataLong();
			} catch (Exception e) {
				deviceError = -1;
			}

			if (deviceError != 0) {
				QLDevice.m_lastError.set(4);
				return (false);
			}

			try {
				// This long is read only to move past it to the string length; the reply's bytes
				// are then decoded as US-ASCII and imported.
				long returnBufferSize = returnMessage.GetDataLong();
				int returnStringLengthInBytes = (int) returnMessage
						.GetDataLong();

				byte[] temp = returnMessage.GetDataBytes(returnStringLengthInBytes);

				try {
					inoutSettings
							.importNamesAndValuesFromIo(new String(temp, "US-ASCII"));
				} catch (UnsupportedEncodingException e) {
					QLDevice.m_lastError.set(4);
					return (false);
				}
			} catch (Exception e) {
				QLDevice.m_lastError.set(4);
				return (false);
			}

			QLDevice.m_lastError.set(0);
			return (true);
		}
	}

	/**
	 * Sends names and values together, with a count, the string's byte size and the string itself.
	 * The reply carries only the error code, so the settings object is not modified. Unlike
	 * exportSettings, this method sends even when the settings object is empty.
	 */
	public boolean importSettings(QLSettings inoutSettings) {
		synchronized (this) {
			QLDevice.fxnLog();

			if (inoutSettings == null) {
				throw new NullPointerException();
			}

			int deviceError;

			String inputString = inoutSettings
					.exportNamesAndValuesForIo();

			int inputStringSizeInElements = EtMessage
					.GetStringLengthElements(inputString);

			EtMessage sendMessage = new EtMessage(EtMessage.QL_MESSAGE_ID_DEVICE_IMPORTSETTINGS,
							2 + inputStringSizeInElements);

			sendMessage.SetDataLong(inoutSettings.size());
			sendMessage.SetDataLong(EtMessage
					.GetStringLengthElementBytes(inputString));
			sendMessage.SetDataString(inputString);

			EtMessage returnMessage = this.sendQLMessage(sendMessage);

			if (returnMessage == null) {
				return (false);
			}

			try {
				deviceError = (int) returnMessage.GetDataLong();
			} catch (Exception e) {
				deviceError = -1;
			}

			if (deviceError != 0) {
				QLDevice.m_lastError.set(4);
				return (false);
			}

			QLDevice.m_lastError.set(0);

			return (true);
		}
	}

	/**
	 * Returns the shared object itself, so a later call on any device changes what the caller
	 * holds, until tryReconnect swaps in a new object.
	 */
	public QLError getLastError() {
		synchronized (this) {
			QLDevice.fxnLog();
			return (QLDevice.m_lastError);
		}
	}

	/**
	 * Returns the cached info when present. Otherwise it sends the device-info and
	 * application-info requests back to back, and only then parses either reply. If either reply
	 * is missing, its error code is non-zero or the version info cannot be parsed, the result is
	 * null, and error 4 is set when a reply was received. The cache is filled only on full
	 * success.
	 */
	public QLDeviceInfo getInfo() {
		synchronized (this) {
			QLDevice.fxnLog();

			if (QLDevice.m_deviceInfo != null) {
				return (QLDevice.m_deviceInfo);
			}

			EtMessage sendMessage = new EtMessage(EtMessage.QL_MESSAGE_ID_DEVICE_GETINFO, 0L);

			EtMessage returnMessage = this.sendQLMessage(sendMessage);

			if (returnMessage == null) {
				return (null);
			}

			EtMessage sendMessage2 = new EtMessage(EtMessage.QL_MESSAGE_ID_GET_APPLICATION_INFO, 0L);

			EtMessage returnMessage2 = this.sendQLMessage(sendMessage2);

			if (returnMessage2 == null) {
				return (null);
			}

			int deviceError;
			QLDeviceVersionInfo qlVersionInfo;

			try {
				deviceError = (int) returnMessage.GetDataLong();
				qlVersionInfo = this.GetVersionInfo(returnMessage2);

			} catch (Exception e) {
				deviceError = -1;
				qlVersionInfo = null;
			}

			if (deviceError == 0
					&& qlVersionInfo != null) {
				try {
					QLDeviceInfo deviceInfo = new QLDeviceInfo();

					// Reply layout after the error code: width, height, a long, the serial string,
					// another long, then the model string; the two unnamed longs are read only to
					// advance past them.
					deviceInfo.sensorWidth = (int) returnMessage.GetDataLong();
					deviceInfo.sensorHeight = (int) returnMessage.GetDataLong();

					returnMessage.GetDataLong();

					deviceInfo.serialNumber = returnMessage.GetDataString();

					returnMessage.GetDataLong();

					deviceInfo.modelName = returnMessage.GetDataString();

					deviceInfo.firmwareVersion = String.format(Locale.US,
							"%d.%d.%d.%d", qlVersionInfo.ql2MajorVer,
							qlVersionInfo.ql2MinorVer,
							qlVersionInfo.ql2ReleaseVer,
							qlVersionInfo.ql2BugFixVer);

					Log.i("QL2", "qlDeviceVerInfo " + deviceInfo.firmwareVersion);

					QLDevice.m_lastError.set(0);

					QLDevice.m_deviceInfo = deviceInfo;

					return (deviceInfo);
				} catch (Exception e) {
					QLDevice.m_lastError.set(4);
					return (null);
				}
			} else {
				Log.i("QL2", "deviceError " + deviceError + qlVersionInfo);
				QLDevice.m_lastError.set(4);
				return (null);
			}
		}
	}

	/**
	 * Parses the application-info reply: four header longs, then infoCount records, each made of
	 * an id int, a flag int and a size long. Flag 0 records carry four version chars read bugfix
	 * first, a long, four ints and a version string; ids 0, 1 and 2 fill the fsbl, bitfile and ql2
	 * strings, and only id 2 also fills the numeric fields. Flag 1 records store hwBuildVer. Any
	 * other flag's payload is read as a string only to skip it. Any exception returns null, which
	 * getInfo treats as failure.
	 */
	private QLDeviceVersionInfo GetVersionInfo(EtMessage message)
	{
		try {
			int compId;
			int compFlag;
			long infoSize;
			int majVer;
			int minVer;
			int releaseVer;
			int bugfixVer;
			long buildDate;
			char hwBuildVer;
			int hwBuildFab;
			int hwBuildStage;
			int hwReserved1;
			long reserved1;
			long reserved2;
			long reserved3;
			long reserved4;
			String versionString;
			QLDeviceVersionInfo _deviceVersionInfo = new QLDeviceVersionInfo();

			long GUID = message.GetDataLong();
			long ImageNumber = message.GetDataLong();
			long ImageSize = message.GetDataLong();
			long infoCount = message.GetDataLong();

			for (int i = 0; i < infoCount; ++i) {
				compId = message.GetDataInt();
				compFlag = message.GetDataInt();
				infoSize = message.GetDataLong();

				switch (compFlag) {
					case 0: //VERSION
						bugfixVer = message.GetDataChar();
						releaseVer = message.GetDataChar();
						minVer = message.GetDataChar();
						majVer = message.GetDataChar();
						buildDate = message.GetDataLong();
						reserved1 = message.GetDataInt();
						reserved2 = message.GetDataInt();
						reserved3 = message.GetDataInt();
						reserved4 = message.GetDataInt();

						versionString = message.GetDataStringSize((int) (infoSize - 32));

						if (compId == 0) {
							_deviceVersionInfo.fsblVersionString = versionString;
						} else if (compId == 1) {
							_deviceVersionInfo.bitFileVersionString = versionString;
						} else if (compId == 2) {
							_deviceVersionInfo.ql2VersionString = versionString;
							_deviceVersionInfo.ql2MajorVer = majVer;
							_deviceVersionInfo.ql2MinorVer = minVer;
							_deviceVersionInfo.ql2ReleaseVer = releaseVer;
							_deviceVersionInfo.ql2BugFixVer = bugfixVer;
						}
						break;
					case 1: //HW_BUILD
						hwBuildFab = message.GetDataChar();
						hwBuildStage = message.GetDataChar();
						hwBuildVer = message.GetDataChar();
						hwReserved1 = message.GetDataChar();
						reserved2 = message.GetDataLong();
						reserved3 = message.GetDataLong();
						reserved4 = message.GetDataLong();

						_deviceVersionInfo.hwBuildVer = hwBuildVer;
						break;
					default:
						versionString = message.GetDataString((int) infoSize);
						break;
				}
			}
			return _deviceVersionInfo;
		}catch (Exception ex){
			Log.i("QL2", "deviceVersionInfo exception occured " + ex.toString());
			return null;
		}
	}

	/**
	 * Returns the live status object rather than a copy, so its value keeps changing as handlers
	 * and commands update it.
	 */
	public QLDeviceStatus getStatus() {
		synchronized (this) {
			QLDevice.fxnLog();

			if (this.m_deviceStatus != null) {
				QLDevice.m_lastError.set(0);
			} else {
				QLDevice.m_lastError.set(4);
			}

			return (this.m_deviceStatus);
		}
	}

	/**
	 * On the first call this may send two device requests through getInfo; if the info is
	 * unavailable, both fields are left empty.
	 */
	@Override
	public String toString() {
		synchronized (this) {
			QLDeviceInfo deviceInfo = this.getInfo();

			StringBuilder stringBuiler = new StringBuilder();

			stringBuiler.append("Model Name: ");

			if (deviceInfo != null) {
				stringBuiler.append(deviceInfo.modelName);
			}

			stringBuiler.append(", Serial Number: ");

			if (deviceInfo != null) {
				stringBuiler.append(deviceInfo.serialNumber);
			}

			return (stringBuiler.toString());
		}
	}

	/**
	 * Private, so enumerate is the only way to obtain a device; the constructor connects at once
	 * through tryReconnect.
	 */
	private QLDevice() {
		QLDevice.fxnLog();
		this.tryReconnect();
	}

	/**
	 * Releases the device interface, then stops the handler looper. It posts what 0 to each of the
	 * four handlers, waits until each has consumed that marker, and quits the looper. All four
	 * handlers share one looper, because DeviceHandlerThread.run creates them after a single
	 * Looper.prepare, so the quit calls all reach that same looper. Finally it unlinks the
	 * calibration and resets readiness, pipes and status.
	 */
	private void clean() {
		if (this.m_eyetechDeviceInterface != null) {
			this.m_eyetechDeviceInterface.cleanup();
		}

		this.m_eyetechDeviceInterface = null;

		if (this.m_handlerThread != null) {
			Handler dataHandler = this.m_handlerThread.getDataHandler();
			Handler videoHandler = this.m_handlerThread.getVideoHandler();
			Handler resultHandler = this.m_handlerThread.getResultHandler();
			Handler alertHandler = this.m_handlerThread.getAlertHandler();

			if (dataHandler != null) {
				Message msg = dataHandler.obtainMessage();
				msg.what = 0;
				dataHandler.sendMessage(msg);
			}
			if (videoHandler != null) {
				Message msg = videoHandler.obtainMessage();
				msg.what = 0;
				videoHandler.sendMessage(msg);
			}
			if (resultHandler != null) {
				Message msg = resultHandler.obtainMessage();
				msg.what = 0;
				resultHandler.sendMessage(msg);
			}
			if (alertHandler != null) {
				Message msg = alertHandler.obtainMessage();
				msg.what = 0;
				alertHandler.sendMessage(msg);
			}

			// The what-0 marker was queued after any earlier messages, so once it is gone those
			// messages have been handled; only then does the looper quit.
			if (dataHandler != null) {
				while (dataHandler.hasMessages(0)) {
				}
			}
			if (videoHandler != null) {
				while (videoHandler.hasMessages(0)) {
				}
			}
			if (resultHandler != null) {
				while (resultHandler.hasMessages(0)) {
				}
			}
			if (alertHandler != null) {
				while (alertHandler.hasMessages(0)) {
				}
			}

			if (dataHandler != null) {
				dataHandler.getLooper().quit();
			}
			if (videoHandler != null) {
				videoHandler.getLooper().quit();
			}
			if (resultHandler != null) {
				resultHandler.getLooper().quit();
			}
			if (alertHandler != null) {
				alertHandler.getLooper().quit();
			}
		}

		this.m_handlerThread = null;

		if (this.m_linkedCalibration != null) {
			this.m_linkedCalibration.setLinkedDevice(null);
		}

		this.m_linkedCalibration = null;

		this.m_usbReady = false;

		this.m_eyeonairReady = false;

		this.m_dataPipeBuffer = null;

		this.m_videoPipeBuffer = null;

		// After clean, the device reports status 0 until the ready alert sets 2.
		this.m_deviceStatus = new QLDeviceStatus(0);
	}

	/**
	 * Only the previous calibration is told to unlink; the new one is stored as given, and null
	 * simply clears the link.
	 */
	void setLinkedCalibration(QLCalibration calibration) {
		synchronized (this) {
			QLDevice.fxnLog();

			QLCalibration oldLinkedCalibration = this.m_linkedCalibration;

			if (oldLinkedCalibration != null) {
				oldLinkedCalibration.setLinkedDevice(null);
			}

			this.m_linkedCalibration = calibration;
		}
	}

	/**
	 * Rebuilds the connection: it cleans up, installs a new shared error, creates empty pipes, and
	 * tells the listener (status is now 0). It then starts a fresh handler thread and creates and
	 * initializes eyetechAPI with that thread's handlers. Readiness comes later, when AlertHandler
	 * receives 2 or 205.
	 */
	public void tryReconnect() {
		this.clean();

		// Although written through this, the field is static, so this replaces the error object
		// held by every device.
		this.m_lastError = new QLError(0);

		this.m_dataPipeBuffer = new LinkedBlockingDeque<QLFrameData>(2);

		this.m_videoPipeBuffer = new LinkedList<QLFrameData>();

		if (QLDevice.m_externalStatusHandler != null) {
			Message msg = QLDevice.m_externalStatusHandler.obtainMessage();
			msg.obj = this;
			msg.what = 1;
			QLDevice.m_externalStatusHandler.sendMessage(msg);
		}

		// The DeviceHandlerThread constructor waits until run has created all four handlers, so
		// the getters below return them rather than null.
		this.m_handlerThread = new DeviceHandlerThread(this);

		if (this.m_eyetechDeviceInterface == null) {
			this.m_eyetechDeviceInterface = new eyetechAPI(
					this.m_handlerThread.getDataHandler(),
					this.m_handlerThread.getVideoHandler(),
					this.m_handlerThread.getResultHandler(),
					this.m_handlerThread.getAlertHandler());

			this.m_eyetechDeviceInterface.initialize(QLDevice.m_appContext);
		}
	}

	/**
	 * Reads a fixed depth of the current stack trace; the failure logs in sendQLMessage append it
	 * to their text.
	 */
	static int getLineNumber() {
		return Thread.currentThread().getStackTrace()[3].getLineNumber();
	}

	/**
	 * One looper thread that hosts all four device handlers; the constructor starts it and waits
	 * on the thread's own monitor until run reports that the handlers exist.
	 */
	private static class DeviceHandlerThread extends Thread {

		private Handler m_alertHandler = null;

		private Handler m_resultHandler = null;

		private Handler m_dataHandler = null;

		private Handler m_videoHandler = null;

		private QLDevice m_device = null;

		/**
		 * Written in run and read in the constructor, both under synchronized(this), which also
		 * publishes the four handler fields to the waiting thread.
		 */
		private boolean m_threadReady = false;

		DeviceHandlerThread(QLDevice device) {
			this.m_device = device;

			this.start();

			try {
				synchronized (this) {
					while (this.m_threadReady == false) {
						this.wait();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			// Must come before the handlers are built, because each Handler created with no
			// arguments binds to the looper of the thread that creates it.
			Looper.prepare();

			this.m_alertHandler = new AlertHandler(this.m_device);

			this.m_resultHandler = new ResultHandler(this.m_device);

			this.m_dataHandler = new DataHandler(this.m_device);

			this.m_videoHandler = new VideoHandler(this.m_device);

			synchronized (this) {
				this.m_threadReady = true;
				this.notifyAll();
			}

			Looper.loop();
		}

		private Handler getAlertHandler() {
			return (this.m_alertHandler);
		}

		private Handler getResultHandler() {
			return (this.m_resultHandler);
		}

		private Handler getDataHandler() {
			return (this.m_dataHandler);
		}

		private Handler getVideoHandler() {
			return (this.m_videoHandler);
		}
	}

	/**
	 * Runs on the device handler thread. Alerts 2 and 205 mark the matching transport ready, set
	 * status 2 and post a listener notification through m_runnableThread. Any other non-zero alert
	 * clears the ready flag of the active platform, sets status 0 and notifies the listener
	 * directly.
	 */
	private static class AlertHandler extends Handler {
		private QLDevice m_device = null;

		private AlertHandler(QLDevice device) {
			super();
			this.m_device = device;
		}

		@Override
		public void handleMessage(Message msg) {
			if (this.m_device == null) {
				return;
			}

			if (msg.what == 0) {
				// handler thread will quit(); the Looper quits when the Queue is
				// empty;
				// this is the last message in the Queue and thus the Looper will
				// .quit()
				return;
			}

			// 2 marks USB ready and 205 marks EyeOnAir ready. Both set status 2.
			if ((msg.what == 2)
					|| (msg.what == 205)) {
				if (msg.what == 2){
					this.m_device.m_usbReady = true;
				}

				if (msg.what == 205){
					this.m_device.m_eyeonairReady = true;
				}

				this.m_device.m_deviceStatus
						.set(2);

				// If the runnable thread has not yet prepared its looper, its handler is still
				// null and no notification is sent for this ready alert.
				if (QLDevice.m_runnableThread != null) {
					final Handler runnableHandler = QLDevice.m_runnableThread
							.getHandler();

					if (runnableHandler != null) {
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								if (QLDevice.m_externalStatusHandler != null) {
									Message msg = QLDevice.m_externalStatusHandler
											.obtainMessage();
									msg.obj = AlertHandler.this.m_device;
									msg.what = 1;
									QLDevice.m_externalStatusHandler
											.sendMessage(msg);
								}
							}
						};

						runnableHandler.post(runnable);
					}
				}
			} else {
				// The flag cleared depends on the platform setting rather than on which transport
				// raised the alert, so on EyeOnAir the USB flag is never cleared here.
				if (eyetechMessages.EyeOnAir_Platform == true) {
					this.m_device.m_eyeonairReady = false;
				}
				else {
					this.m_device.m_usbReady = false;
				}

				this.m_device.m_deviceStatus
						.set(0);

				if (QLDevice.m_externalStatusHandler != null) {
					Message statMsg = QLDevice.m_externalStatusHandler
							.obtainMessage();
					statMsg.obj = this.m_device;
					statMsg.what = 1;
					QLDevice.m_externalStatusHandler.sendMessage(statMsg);
				}
			}
		}
	}

	/**
	 * Ignores every message; only the what-0 shutdown marker sent by clean has any meaning.
	 */
	private static class ResultHandler extends Handler {

		private QLDevice m_device = null;

		private ResultHandler(QLDevice device) {
			super();
			this.m_device = device;
		}

		@Override
		public void handleMessage(Message msg) {
			if (this.m_device == null) {
				return;
			}

			if (msg.what == 0) {
				// handler thread will quit(); the Looper quits when the Queue is
				// empty;
				// this is the last message in the Queue and thus the Looper will
				// .quit()
				return;
			}
		}
	}

	/**
	 * Runs on the device handler thread. Message 201 carries a prebuilt QLFrameData; any other
	 * message carries raw bytes decoded as an EtMessage and dispatched on its id. A calibrate-done
	 * message signals the linked calibration, a log entry is read and discarded, and a device
	 * frame is parsed into a new QLFrameData. Parse failures drop the message silently.
	 */
	private static class DataHandler extends Handler {

		private QLDevice m_device = null;

		private DataHandler(QLDevice device) {
			super();
			this.m_device = device;
		}

		@Override
		public void handleMessage(Message msg) {
			if (this.m_device == null) {
				return;
			}

			if (msg.what == 0) {
				// handler thread will quit(); the Looper quits when the Queue is
				// empty;
				// this is the last message in the Queue and thus the Looper will
				// .quit()
				return;
			}

			if (msg.what == 201) {
				try {
					QLFrameData frameData = (QLFrameData) msg.obj;

					// Add the new frame, then drop the oldest, so only the newest survives: [A]
					// plus B gives [A, B], size 2 is more than 1, A is removed and [B] remains. A
					// zero timeout means pollFirst never blocks.
					this.m_device.m_dataPipeBuffer.offerLast(frameData);

					if (this.m_device.m_dataPipeBuffer.size() > 1) {
						this.m_device.m_dataPipeBuffer.pollFirst(0,
								TimeUnit.NANOSECONDS);
					}
				} catch (Exception e) {
				}
				return;
			}

			byte[] byteData = (byte[]) msg.obj;

			ByteBuffer byteBuffer = ByteBuffer.wrap(byteData);

			EtMessage message = new EtMessage(byteBuffer);

			long msgId = message.GetId();

			if (msgId == EtMessage.QL_MESSAGE_ID_CALIBRATION_CALIBRATE_DONE) {
				if (this.m_device.m_linkedCalibration != null) {
					this.m_device.m_linkedCalibration
							.signalCalibrateTargetDone();
				}
			} else if (msgId == EtMessage.QL_MESSAGE_ID_LOG_ENTRY) {
				try {
					message.GetDataLong();

					message.GetDataString();
				} catch (Exception e) {
					return;
				}
			} else if (msgId == EtMessage.QL_MESSAGE_ID_DEVICE_FRAME) {
				try {
					QLFrameData frameData = new QLFrameData();

					// The fields are read in a fixed order with no offsets, so this order must
					// match the device's frame layout exactly, or every later field will shift.
					frameData.imageData.frameNumber = (int) message
							.GetDataLong();
					frameData.imageData.width = (int) message.GetDataLong();
					frameData.imageData.height = (int) message.GetDataLong();
					frameData.imageData.timestamp = message.GetDataDouble();
					frameData.imageData.gain = (int) message.GetDataLong();
					// Pixels arrive on a separate video message; getFrame attaches them when the
					// frame is taken.
					frameData.imageData.pixelData = null;

					frameData.leftEye.calibrated = message.GetDataLong() != 0;
					frameData.leftEye.found = message.GetDataLong() != 0;
					frameData.leftEye.pupilDiameter = message.GetDataDouble();
					frameData.leftEye.pupil.x = message.GetDataDouble();
					frameData.leftEye.pupil.y = message.GetDataDouble();
					frameData.leftEye.glint0.x = message.GetDataDouble();
					frameData.leftEye.glint0.y = message.GetDataDouble();
					frameData.leftEye.glint1.x = message.GetDataDouble();
					frameData.leftEye.glint1.y = message.GetDataDouble();
					frameData.leftEye.gazePoint.x = message.GetDataDouble();
					frameData.leftEye.gazePoint.y = message.GetDataDouble();

					frameData.rightEye.calibrated = message.GetDataLong() != 0;
					frameData.rightEye.found = message.GetDataLong() != 0;
					frameData.rightEye.pupilDiameter = message.GetDataDouble();
					frameData.rightEye.pupil.x = message.GetDataDouble();
					frameData.rightEye.pupil.y = message.GetDataDouble();
					frameData.rightEye.glint0.x = message.GetDataDouble();
					frameData.rightEye.glint0.y = message.GetDataDouble();
					frameData.rightEye.glint1.x = message.GetDataDouble();
					frameData.rightEye.glint1.y = message.GetDataDouble();
					frameData.rightEye.gazePoint.x = message.GetDataDouble();
					frameData.rightEye.gazePoint.y = message.GetDataDouble();

					frameData.weightedGazePoint.valid = message.GetDataLong() != 0;
					frameData.weightedGazePoint.x = message.GetDataDouble();
					frameData.weightedGazePoint.y = message.GetDataDouble();
					frameData.weightedGazePoint.leftWeight = message
							.GetDataDouble();
					frameData.weightedGazePoint.rightWeight = message
							.GetDataDouble();
					frameData.focus = message.GetDataDouble();
					frameData.distance = message.GetDataDouble();

					frameData.imageData.scaleFactor = message.GetDataDouble();

					this.m_device.m_dataPipeBuffer.offerLast(frameData);

					if (this.m_device.m_dataPipeBuffer.size() > 1) {
						this.m_device.m_dataPipeBuffer.pollFirst(0,
								TimeUnit.NANOSECONDS);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Message 201 frames go into both the data pipe and the video pipe. Pixel-data messages are
	 * parsed into a frame that holds only geometry, scale, pupil and glint coordinates and a pixel
	 * buffer, and it enters the video pipe alone. Only the newest video frame is kept.
	 */
	private static class VideoHandler extends Handler {

		private QLDevice m_device = null;

		private VideoHandler(QLDevice device) {
			super();
			this.m_device = device;
		}

		@Override
		public void handleMessage(Message msg) {
			if (this.m_device == null) {
				return;
			}

			if (msg.what == 0) {
				// handler thread will quit(); the Looper quits when the Queue is
				// empty;
				// this is the last message in the Queue and thus the Looper will
				// .quit()
				return;
			}

			if (msg.what == 201) {
				try {
					QLFrameData frameData = (QLFrameData) msg.obj;

					this.m_device.m_dataPipeBuffer.offerLast(frameData);

					if (this.m_device.m_dataPipeBuffer.size() > 1) {
						this.m_device.m_dataPipeBuffer.pollFirst(0,
								TimeUnit.NANOSECONDS);
					}

					synchronized (this.m_device.m_videoPipeBuffer) {
						this.m_device.m_videoPipeBuffer.addFirst(frameData);

						if (this.m_device.m_videoPipeBuffer.size() > 1) {
							QLFrameData frameDataToBeRemoved = this.m_device.m_videoPipeBuffer
									.removeLast();

							// The newest frame sits at the front and the older frame's pixels are
							// dropped, so at most one video frame holds pixels. Its imageData stays:
							// getFrame may have handed that same frame out from the data pipe.
							frameDataToBeRemoved.imageData.pixelData = null;
						}
					}

				} catch (Exception e) {
					Log.i("QL2", "QLFrameData-Video" + e.toString());
				}
				return;
			}

			byte[] byteData = (byte[]) msg.obj;

			ByteBuffer byteBuffer = ByteBuffer.wrap(byteData);

			EtMessage message = new EtMessage(byteBuffer);

			long msgId = message.GetId();

			if (msgId == EtMessage.QL_MESSAGE_ID_DEVICE_FRAME_PIXEL_DATA) {
				try {
					QLFrameData frameData = new QLFrameData();

					frameData.imageData.frameNumber = (int) message
							.GetDataLong();
					frameData.imageData.width = (int) message.GetDataLong();
					frameData.imageData.height = (int) message.GetDataLong();
					frameData.imageData.scaleFactor = message.GetDataDouble();

					frameData.leftEye.pupil.x = message.GetDataDouble();
					frameData.leftEye.pupil.y = message.GetDataDouble();
					frameData.leftEye.glint0.x = message.GetDataDouble();
					frameData.leftEye.glint0.y = message.GetDataDouble();
					frameData.leftEye.glint1.x = message.GetDataDouble();
					frameData.leftEye.glint1.y = message.GetDataDouble();

					frameData.rightEye.pupil.x = message.GetDataDouble();
					frameData.rightEye.pupil.y = message.GetDataDouble();
					frameData.rightEye.glint0.x = message.GetDataDouble();
					frameData.rightEye.glint0.y = message.GetDataDouble();
					frameData.rightEye.glint1.x = message.GetDataDouble();
					frameData.rightEye.glint1.y = message.GetDataDouble();

					// The payload states both an element count and a byte count; the pixel buffer
					// is read using the elements derived from the byte count together with the
					// stated element count.
					int imageDatasizeInElements = (int) message.GetDataLong();

					int imageDatasizeInbytes = (int) message.GetDataLong();

					ByteBuffer pixels = message.GetDataByteBuffer(
							EtMessage.GetNumElements(imageDatasizeInbytes),
							imageDatasizeInElements);

					frameData.imageData.pixelData = pixels;

					synchronized (this.m_device.m_videoPipeBuffer) {
						this.m_device.m_videoPipeBuffer.addFirst(frameData);

						if (this.m_device.m_videoPipeBuffer.size() > 1) {
							QLFrameData frameDataToBeRemoved = this.m_device.m_videoPipeBuffer
									.removeLast();

							// On this path the older frame's whole imageData is dropped. Such
							// frames never enter the data pipe, and getFrame copies the pixel
							// reference out rather than sharing the imageData object.
							frameDataToBeRemoved.imageData = null;
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * One-shot sender for EyeOnAir. SendToDevice starts the thread, and run prepares a looper,
	 * registers ThreadHandler as handler 4 on the API, clears the status text, sends the command,
	 * raises the sent flag and loops to receive replies. The caller polls in 1 ms steps through
	 * three phases: until the flag is sent, until the status text is non-empty, and, on "Send ok",
	 * until a result buffer appears. All three phases share one counter, so timeoutMs bounds the
	 * whole exchange.
	 */
	private static class EyeOnAirSend extends Thread {
		private QLDevice m_device = null;

		private QLBufferObj m_bufObj;

		private QLError m_sendResult;

		/**
		 * Set to 1 by run after sendCommand returns; the calling thread polls it in the first
		 * phase.
		 */
		private int m_eyeonairSent;

		/**
		 * Set by run under the thread's lock; SendToDevice quits it so the sender thread's loop
		 * ends.
		 */
		private Looper m_looper;

		Handler m_handler;

		public EyeOnAirSend(QLDevice device) {
			this.m_device = device;
			if (device != null) {
				this.m_device.m_eyeonairResult = null;
			}
			this.m_sendResult = new QLError();
			m_eyeonairSent = 0;
		}

		public QLError SendToDevice(byte[] buffer, int length, final int timeoutMs) {
			if (this.m_device == null) {
				return (new QLError(4));
			}

			m_bufObj = new QLBufferObj();
			m_bufObj.Buffer = buffer;
			m_bufObj.BufferLength = length;
			m_bufObj.TimeoutVal = timeoutMs;

			int counter;

			this.m_sendResult.set(0);

			this.m_device.m_usbResult = null;

			this.m_looper = null;
			m_eyeonairSent = 0;
			start();
			counter = 0;
			// First phase: waits for run to send, e.g. with 50000 steps and the flag raised after
			// 3 sleeps, the counter carries 3 into the next phase.
			while ((counter < m_bufObj.TimeoutVal) && (m_eyeonairSent == 0)) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
				counter++;
			}

			if (counter >= m_bufObj.TimeoutVal) {
				if (this.m_looper != null) {
					this.m_looper.quit();
				}

				return (new QLError(3));
			}

			// Second phase: waits for the status text; any text other than "Send ok" gives error
			// 3, as does running out of steps.
			while (counter < m_bufObj.TimeoutVal) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
				counter++;

				if (this.m_device.m_lastEyeOnAirError.isEmpty() == false) {
					if (this.m_device.m_lastEyeOnAirError
							.equals("Send ok")) {
						// Third phase: waits for ThreadHandler to store the reply; reaching the
						// budget here also gives error 3.
						while (counter < m_bufObj.TimeoutVal) {
							if (this.m_device.m_eyeonairResult != null) {
								this.m_sendResult.set(0);

								this.m_looper.quit();

								return (this.m_sendResult);
							}
							try {
								Thread.sleep(1);
							} catch (Exception e) {
							}
							counter++;
						}

						this.m_sendResult.set(3);
					} else {
						this.m_sendResult.set(3);
					}

					this.m_looper.quit();

					return (this.m_sendResult);
				}
			}

			this.m_sendResult.set(3);

			if (this.m_looper != null) {
				this.m_looper.quit();
			}

			return (this.m_sendResult);
		}

		@Override
		public void run() {
			// Thread.run does nothing here, since no Runnable was given to this thread.
			super.run();
			Looper.prepare();
			if (this.m_device != null) {
				this.m_handler = new EyeOnAirSend.ThreadHandler(
						this.m_device);

				synchronized (this) {
					this.m_looper = Looper.myLooper();
					this.notifyAll();
				}

				// The handler is registered and the status text cleared before sending, so the
				// reply to this command lands on this thread and is not overwritten by the reset.
				this.m_device.m_eyetechDeviceInterface.setHandler(
						4,
						this.m_handler);

				this.m_device.m_lastEyeOnAirError = "";

				this.m_device.m_eyetechDeviceInterface.sendCommand(
						this.m_bufObj.Buffer, this.m_bufObj.BufferLength);
				m_eyeonairSent = 1;
			}

			Looper.loop();
		}

		/**
		 * Runs on the sender thread's looper: message 207 stores the status text, and message 208
		 * stores the reply bytes with their length from arg1.
		 */
		private static class ThreadHandler extends Handler {

			private QLDevice m_device = null;

			private ThreadHandler(QLDevice device) {
				super();
				this.m_device = device;
			}

			@Override
			public void handleMessage(Message msg) {
				if (this.m_device == null) {
					return;
				}

				if (msg.what == 0) {
					// quit message; nothing to handle
					return;
				}

				if (msg.what == 207) {
					this.m_device.m_lastEyeOnAirError = (String) msg.obj;
				}

				if (msg.what == 208) {
					QLBufferObj eyeOnAirResult = new QLBufferObj();
					this.m_device.m_eyeonairResult = eyeOnAirResult;
					eyeOnAirResult.Buffer = (byte[]) msg.obj;
					eyeOnAirResult.BufferLength = msg.arg1;
				}
			}
		}
	}

	/**
	 * USB counterpart of EyeOnAirSend, with the same three polling phases on one shared counter,
	 * the USB status and result fields, and messages 17 and 18 as replies.
	 */
	private static class USBSend extends Thread {
		private QLDevice m_device = null;

		private QLBufferObj m_bufObj;

		private QLError m_sendResult;

		private int m_usbSent;

		private Looper m_looper;

		Handler m_handler;

		public USBSend(QLDevice device) {
			this.m_device = device;
			if (device != null) {
				this.m_device.m_usbResult = null;
			}
			this.m_sendResult = new QLError();
			m_usbSent = 0;
		}

		/**
		 * Returns error 4 without a device, 3 when any phase runs out of steps or the status text
		 * is not "Send ok", and 0 once a result buffer arrives.
		 */
		public QLError SendToDevice(byte[] buffer, int length, final int timeoutMs) {
			if (this.m_device == null) {
				return (new QLError(4));
			}

			m_bufObj = new QLBufferObj();
			m_bufObj.Buffer = buffer;
			m_bufObj.BufferLength = length;
			m_bufObj.TimeoutVal = timeoutMs;

			int counter;

			this.m_sendResult.set(0);

			this.m_device.m_usbResult = null;

			this.m_looper = null;
			m_usbSent = 0;
			start();
			counter = 0;
			while ((counter < m_bufObj.TimeoutVal) && (m_usbSent == 0)) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
				counter++;
			}

			if (counter >= m_bufObj.TimeoutVal) {
				if (this.m_looper != null) {
					this.m_looper.quit();
				}

				return (new QLError(3));
			}

			while (counter < m_bufObj.TimeoutVal) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
				counter++;

				if (this.m_device.m_lastUSBError.isEmpty() == false) {
					if (this.m_device.m_lastUSBError
							.equals("Send ok")) {
						while (counter < m_bufObj.TimeoutVal) {
							if (this.m_device.m_usbResult != null) {
								this.m_sendResult.set(0);

								this.m_looper.quit();

								return (this.m_sendResult);
							}
							try {
								Thread.sleep(1);
							} catch (Exception e) {
							}
							counter++;
						}

						this.m_sendResult.set(3);
					} else {
						this.m_sendResult.set(3);
					}

					this.m_looper.quit();

					return (this.m_sendResult);
				}
			}

			this.m_sendResult.set(3);

			if (this.m_looper != null) {
				this.m_looper.quit();
			}

			return (this.m_sendResult);
		}

		@Override
		public void run() {
			super.run();
			Looper.prepare();
			if (this.m_device != null) {
				this.m_handler = new ThreadHandler(
						this.m_device);

				synchronized (this) {
					this.m_looper = Looper.myLooper();
					this.notifyAll();
				}

				// As in the EyeOnAir path, registering before the status reset and the send
				// ensures that this command's replies come back to this thread.
				this.m_device.m_eyetechDeviceInterface.setHandler(
						4,
						this.m_handler);

				this.m_device.m_lastUSBError = "";

				this.m_device.m_eyetechDeviceInterface.sendCommand(
						this.m_bufObj.Buffer, this.m_bufObj.BufferLength);
				m_usbSent = 1;
			}

			Looper.loop();
		}

		/**
		 * Message 17 stores the USB status text, and message 18 stores the reply bytes with their
		 * length from arg1.
		 */
		private static class ThreadHandler extends Handler {

			private QLDevice m_device = null;

			private ThreadHandler(QLDevice device) {
				super();
				this.m_device = device;
			}

			@Override
			public void handleMessage(Message msg) {
				if (this.m_device == null) {
					return;
				}

				if (msg.what == 0) {
					// quit message; nothing to handle
					return;
				}

				if (msg.what == 17) {
					this.m_device.m_lastUSBError = (String) msg.obj;
				}

				if (msg.what == 18) {
					QLBufferObj usbResult = new QLBufferObj();
					this.m_device.m_usbResult = usbResult;
					usbResult.Buffer = (byte[]) msg.obj;
					usbResult.BufferLength = msg.arg1;
				}
			}
		}
	}

	/**
	 * Starts itself on construction; run prepares a looper and creates a handler whose
	 * handleMessage ignores everything, since posted Runnables are run directly without passing
	 * through handleMessage.
	 */
	private static class RunnableThread extends Thread {

		private Handler m_handler = null;

		RunnableThread() {
			this.start();
		}

		@Override
		public void run() {
			Looper.prepare();

			this.m_handler = new RunnableThread.MessageHandler();

			Looper.loop();
		}

		private Handler getHandler() {
			return (this.m_handler);
		}

		private static class MessageHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
			}
		}
	}

	/**
	 * Returns null for any index and touches no state.
	 */
	public QLImageData getImage(int i) {
		return null;
	}

	/**
	 * Waits up to timeoutMs for the newest tracking frame, taken from the tail of the pipe; an
	 * empty wait gives null with error 5, and an interrupt gives null with error 4. The frame then
	 * takes the latest video frame's pixels, size, scale and pupil and glint positions. With no
	 * video frame it gets the shared placeholder, e.g. 640 by 480 asks for a 307200-byte buffer.
	 * Other synchronized methods of this device wait while this one blocks.
	 */
	public QLFrameData getFrame(int timeoutMs) {
		synchronized (this) {
			QLDevice.fxnLog();
			QLFrameData frameData = null;
			try {
				frameData = this.m_dataPipeBuffer.pollLast(
						timeoutMs, TimeUnit.MILLISECONDS);

				if (frameData == null) {
					Log.i("QL2-QLFrameData", "NULL");

					QLDevice.m_lastError.set(5);

					return (null);
				}

				// The video list's lock is held while copying, so VideoHandler cannot swap or
				// strip the frame midway through the copy.
				synchronized (this.m_videoPipeBuffer) {
					if (this.m_videoPipeBuffer.isEmpty() == false) {
						QLFrameData videoFrameData = this.m_videoPipeBuffer
								.getFirst();

						// Only the reference is copied, so the returned frame keeps its pixels
						// even after VideoHandler later clears them on the video frame.
						frameData.imageData.pixelData = videoFrameData.imageData.pixelData;

						frameData.imageData.width = videoFrameData.imageData.width;
						frameData.imageData.height = videoFrameData.imageData.height;

						frameData.imageData.scaleFactor = videoFrameData.imageData.scaleFactor;

						frameData.leftEye.pupil.x = videoFrameData.leftEye.pupil.x;
						frameData.leftEye.pupil.y = videoFrameData.leftEye.pupil.y;

						frameData.leftEye.glint0.x = videoFrameData.leftEye.glint0.x;
						frameData.leftEye.glint0.y = videoFrameData.leftEye.glint0.y;

						frameData.leftEye.glint1.x = videoFrameData.leftEye.glint1.x;
						frameData.leftEye.glint1.y = videoFrameData.leftEye.glint1.y;

						frameData.rightEye.pupil.x = videoFrameData.rightEye.pupil.x;
						frameData.rightEye.pupil.y = videoFrameData.rightEye.pupil.y;

						frameData.rightEye.glint0.x = videoFrameData.rightEye.glint0.x;
						frameData.rightEye.glint0.y = videoFrameData.rightEye.glint0.y;

						frameData.rightEye.glint1.x = videoFrameData.rightEye.glint1.x;
						frameData.rightEye.glint1.y = videoFrameData.rightEye.glint1.y;

					} else {
						frameData.imageData.pixelData = this
								.getNullPixelBuffer(frameData.imageData.width
										* frameData.imageData.height);
					}
				}

				frameData.device = this;

				QLDevice.m_lastError.set(0);

				return (frameData);
			} catch (InterruptedException e) {
				QLDevice.m_lastError.set(4);
				return (null);
			}
		}
	}

	/**
	 * Reuses the softly held buffer when it still exists and is large enough; otherwise it
	 * allocates exactly the requested size. For example, a 307200-byte buffer serves a later
	 * request for 76800 bytes, but a request for 1228800 bytes replaces it. A reused buffer may
	 * therefore be larger than asked for, and it is shared by every caller.
	 */
	private ByteBuffer getNullPixelBuffer(int bufferSizeInBytes) {
		synchronized (QLDevice.m_nullPixelBufferSyncObject) {
			ByteBuffer pixelBuffer = null;

			boolean bufferIsNull = true;

			if (QLDevice.m_softNullPixelBuffer != null) {
				pixelBuffer = QLDevice.m_softNullPixelBuffer.get();

				if (pixelBuffer != null) {
					if (pixelBuffer.capacity() >= bufferSizeInBytes) {
						bufferIsNull = false;
					}
				}
			}

			if (bufferIsNull == true) {
				if (QLDevice.m_softNullPixelBuffer != null) {
					QLDevice.m_softNullPixelBuffer.enqueue();
				}

				QLDevice.m_softNullPixelBuffer = new SoftReference<ByteBuffer>(
						ByteBuffer.allocate(bufferSizeInBytes));

				// The new buffer is reachable only through the soft reference, so get may already
				// return null, which the check below allows for.
				pixelBuffer = QLDevice.m_softNullPixelBuffer.get();
			}

			if (pixelBuffer != null) {
				// Rewinding moves the position back to zero for the reader, while leaving the
				// contents and the limit as they were.
				pixelBuffer.rewind(); // do not clear
			}

			return (pixelBuffer);
		}
	}
}
