/*
 * Drives a device calibration session over request and reply messages, and keeps the result for
 * later reuse. start links a QLDevice and this object to each other. getTargets,
 * detectFocusedTarget, calibrate, getTargetStatus and getScoring then query the linked device, and
 * finish or cancel end the session and unlink both sides. Targets and per-eye scores sit in
 * two-slot arrays: slot 1 gathers the running session and finish promotes it to slot 0, which the
 * copy constructor and the unlinked paths of getTargets and getScoring read. Outcomes are kept as
 * numeric codes in m_lastError, 0 on success, and load and save move the finished calibration
 * bytes to and from a FileChannel.
 */
package com.galvodor.quicklink;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Slot index 0 (m_savedDataIndex) holds the accepted result and slot 1 (m_workingDataIndex) holds
 * the session in progress; a null inner array means that slot has nothing yet.
 */
public class QLCalibration {
	/**
	 * Used internally.
	 */
	private final static int m_savedDataIndex = 0;
	
	/**
	 * Used internally.
	 */
	private final static int m_workingDataIndex = 1;
	
	/**
	 * Used internally.
	 */
	private byte[] m_calibrationData = null;
	
	/**
	 * Used internally.
	 */
	private QLXYPairDouble m_leftBias = new QLXYPairDouble();
	
	/**
	 * Used internally.
	 */
	private QLXYPairDouble m_rightBias = new QLXYPairDouble();
	
	/**
	 * Used internally.
	 */
	private QLError m_lastError = new QLError(0);
	
	/**
	 * Used internally.
	 */
	private CountDownLatch m_calibratingTargetLatch = null;
	
	/**
	 * Used internally.
	 */
	private QLCalibrationTarget[][] m_targets = new QLCalibrationTarget[2][];
	
	/**
	 * Used internally.
	 */
	private QLCalibrationScore[][] m_scoresLeftEye = new QLCalibrationScore[2][];
	
	/**
	 * Used internally.
	 */
	private QLCalibrationScore[][] m_scoresRightEye = new QLCalibrationScore[2][];
	
	/**
	 * Used internally.
	 */
	private QLDevice m_linkedDevice = null;
	
	/**
	 * The QLCalibration constructor. Used to construct a QLCalibration object.
	 */
	public QLCalibration() {
	}
	
	/**
	 * The QLCalibration copy constructor. Makes a new QLCalibration object using the specified calibration information.
	 * 
	 * @param  cal  calibration object to be copied
	 */
	public QLCalibration(QLCalibration cal) {
		// Shares the source's data array and saved-slot arrays by reference rather than copying
		// them, and leaves the working slot, biases and linked device at their defaults.
		m_calibrationData = cal.m_calibrationData;
		m_targets[m_savedDataIndex] = cal.m_targets[m_savedDataIndex];
		m_scoresLeftEye[m_savedDataIndex] = cal.m_scoresLeftEye[m_savedDataIndex];
		m_scoresRightEye[m_savedDataIndex] = cal.m_scoresRightEye[m_savedDataIndex];
	}
	
	/**
	 * Used internally.
	 */
	void setLinkedDevice(QLDevice dev) {
		m_linkedDevice = dev;
	}
	
	/**
	 * Loads a QLCalibration object on disk to memory. Used internally.
	 * 
	 * @param  fc  FileChannel object that accesses the QLCalibration object
	 */
	public int load(FileChannel fc) throws IOException {
		// Reads the layout that save writes: an 8-byte big-endian length followed by that many
		// bytes, so a header of 16 plus 16 payload bytes returns 24. Any format failure leaves the
		// channel where it started and sets code 10, and a null channel throws
		// NullPointerException through throw null.
		if (fc != null) {
			int ret = 0;
			// Fewer than 8 bytes left means there is no header; nothing has been read yet, so no
			// rewind is needed.
			if ((fc.size() - fc.position()) < 8) {
				m_lastError.set(10);
				return 0;
			}
			
			ByteBuffer byteBuffer;
			byteBuffer = ByteBuffer.allocate(8);
			ret = ret + fc.read(byteBuffer);
			byteBuffer.rewind();
			long nextBlockSize = byteBuffer.getLong();
			
			if (nextBlockSize < 0) {
				m_lastError.set(10);
				// Steps back over the 8 header bytes so the caller's position is unchanged.
				fc.position(fc.position() - ret);
				return 0;
			}
			byte[] tmpBytes = null;
			// A length of 0 reads no payload and sets m_calibrationData to null, which mirrors
			// save writing 0 for null data.
			if (nextBlockSize > 0) {
				// A payload shorter than the header claims is rejected before the array is
				// allocated.
				if ((fc.size() - fc.position()) < nextBlockSize) {
					m_lastError.set(10);
					fc.position(fc.position() - ret);
					return 0;
				}
				tmpBytes = new byte[(int)nextBlockSize];
				ret = ret + fc.read(ByteBuffer.wrap(tmpBytes));
			}
			m_calibrationData = tmpBytes;
			m_lastError.set(0);
			return ret;
		}
		else {
			throw null;
		}
	}
	
	/**
	 * Saves a QLCalibration object to disk. Used internally.
	 * 
	 * @param  fc  FileChannel object that accesses the QLCalibration object
	 */
	public int save(FileChannel fc) throws IOException {
		if (fc != null) {
			// Null data is written as a zero length with no payload, so the result is 8; otherwise
			// it is 8 plus the data length.
			long nextBlockSize = (m_calibrationData != null) ? m_calibrationData.length : 0;
			
			int ret = 0;
			ByteBuffer byteBuffer = ByteBuffer.allocate(8);
			byteBuffer.putLong(nextBlockSize);
			// Moves the position back to 0 so the write sends the 8 bytes just put.
			byteBuffer.rewind();
			ret = ret + fc.write(byteBuffer);
			
			if (m_calibrationData != null) {
				ret = ret + fc.write(ByteBuffer.wrap(m_calibrationData));
			}
			m_lastError.set(0);
			return ret;
		}
		else {
			throw null;
		}
	}
	
	/**
	 * Start a new calibration.
	 * 
	 * @param  dev device linked to this calibration object
	 * @param  type calibration procedure type
	 */
	public boolean start(QLDevice dev, QLCalibrationType type) {
		// Asks the device to initialize calibration with the type's value; only a reply whose
		// first long is 0 links the pair.
		if (dev != null && type != null) {
			EtMessage msgInitialize = new EtMessage(EtMessage.QL_MESSAGE_ID_CALIBRATION_INITIALIZE, 1);
			msgInitialize.SetDataLong(type.get());
			EtMessage resp = dev.sendQLMessage(msgInitialize);
			if (resp == null) {
				// With no reply, the device's own error is copied.
				m_lastError.set(dev.getLastError());
				return false;
			}
			
			// Stays -1 if reading the status throws, so an unreadable reply counts as failure with
			// code 4; every later method checks its status the same way.
			int success = -1;
			try {
				success = (int)resp.GetDataLong();
			}
			catch (Exception ex) {
			}
			
			if (success != 0) {
				m_lastError.set(4);
				return false;
			}
			else {
				// Links both directions; later calls go through m_linkedDevice, and finish or
				// cancel undo both links.
				setLinkedDevice(dev);
				dev.setLinkedCalibration(this);
				m_lastError.set(0);
				return true;
			}
		}
		else {
			throw null;
		}
	}
	
	/**
	 * Retrieves an array of targets used in the calibration procedure.
	 * 
	 * @return resulting array of targets or null in case of an error
	 */
	public QLCalibrationTarget[] getTargets() {
		// When unlinked, returns the saved slot, which is null until a finish or a copy has filled
		// it, and still reports code 0.
		if (m_linkedDevice == null) {
			m_lastError.set(0);
			return m_targets[m_savedDataIndex];
		}
		EtMessage msgGetTargetArray = new EtMessage(EtMessage.QL_MESSAGE_ID_CALIBRATION_GETTARGETS, 0L);
		EtMessage ret = m_linkedDevice.sendQLMessage(msgGetTargetArray);
		Log.println(Log.ASSERT, "QLCalibration", "returned calibration target array");
		if (ret == null) {
			Log.println(Log.ASSERT, "QLCalibration", "returned calibration target array is null");
			m_lastError.set(m_linkedDevice.getLastError());
			return null;
		}
		
		int success = -1;
		try {
			success = (int)ret.GetDataLong();
		}
		catch (Exception ex) {
		}
		if (success != 0) {
			m_lastError.set(4);
			return null;
		}
		// The reply continues with a count, then id, x and y for each target, read in that order;
		// x and y arrive as doubles and are narrowed to float. A negative count or a short reply
		// throws here and is reported as code 4.
		try {
			int targetsNum = (int)ret.GetDataLong();
			Log.println(Log.ASSERT, "QLCalibration", "returned calibration targets number " + Integer.toString(targetsNum));
			QLCalibrationTarget[] tempTargArray = new QLCalibrationTarget[targetsNum];
			for (int i = 0; i < targetsNum; i++) {
				tempTargArray[i] = new QLCalibrationTarget();
				tempTargArray[i].id = (int)ret.GetDataLong();
				tempTargArray[i].x = (float)ret.GetDataDouble();
				tempTargArray[i].y = (float)ret.GetDataDouble();
			}
			// Only builds log text for each target; the returned array is unaffected.
			StringBuilder sb = new StringBuilder();
			QLCalibrationTarget tempTarg = null;
			if (targetsNum > 0) {
				for (int i = 0; i < targetsNum; i++) {
					tempTarg = tempTargArray[i];
					sb.append("Target #").append(tempTarg.id).append(": X = ").append(tempTarg.x);
					sb.append(", Y = ").append(tempTarg.y).append("\n");
				}
				Log.println(Log.ASSERT, "tempTargetArray", sb.toString());
			}
			// Stored in the working slot, whose length later sizes the score arrays in getScoring.
			m_targets[m_workingDataIndex] = tempTargArray;
			m_lastError.set(0);
			return tempTargArray;
		}
		catch (Exception ex) {
			m_lastError.set(4);
			return null;
		}
	}
	
	/**
	 * The focused target on the application screen.
	 * 
	 * @param  screenGeometry  screen geometry values
	 * @param  canvasSize  canvas size
	 * @param  flags  flags
	 * 
	 * @return focused target
	 */
	public int detectFocusedTarget(int[] screenGeometry, int canvasSize, int flags) {
		if (screenGeometry != null) {
			// When unlinked, returns -1 yet reports code 0.
			if (m_linkedDevice == null) {
				m_lastError.set(0);
				return -1;
			}
			EtMessage msgDetectFocusedTarget = new EtMessage(EtMessage.QL_MESSAGE_ID_CALIBRATION_DETECTFOCUSEDTARGET, 100L);
			// The request order is canvas size, then each geometry value widened to long, then
			// flags.
			msgDetectFocusedTarget.SetDataLong(canvasSize);
			for (long elem : screenGeometry) {
				msgDetectFocusedTarget.SetDataLong(elem);
			}
			msgDetectFocusedTarget.SetDataLong(flags);
			EtMessage ret = m_linkedDevice.sendQLMessage(msgDetectFocusedTarget);
			if (ret == null) {
				m_lastError.set(m_linkedDevice.getLastError());
				return -1;
			}
			
			int success = -1;
			try {
				success = (int)ret.GetDataLong();
			}
			catch (Exception ex) {
			}
			if (success != 0) {
				m_lastError.set(4);
				return -1;
			}
			else {
				m_lastError.set(0);
				// The second long of the reply is the focused target id.
				int focusedTargetId = (int)ret.GetDataLong();
				Log.println(Log.ASSERT, "QLCalibration", "returned calibration targets number " + Integer.toString(focusedTargetId));
				return focusedTargetId;
			}
		}
		else {
			throw null;
		}
	}
	
	/**
	 * Calibrates a target in the desired point.
	 *
	 * @param  target  target used in the procedure
	 * @param  timeout time in ms for the target to be calibrated
	 * @param  sync    when true, this method waits until the target is finished calibrating
	 */
	public boolean calibrate(QLCalibrationTarget target, int timeout, boolean sync) {
		if (target != null) {
			if (m_linkedDevice == null) {
				m_lastError.set(8);
				return false;
			}
			// The latch is made before the request is sent, so a signalCalibrateTargetDone that
			// arrives before await still counts, and await then returns at once.
			if (sync) {
				m_calibratingTargetLatch = new CountDownLatch(1);
			}
			EtMessage msgCalibrateTarget = new EtMessage(EtMessage.QL_MESSAGE_ID_CALIBRATION_CALIBRATE, 100L);
			msgCalibrateTarget.SetDataLong(target.id);
			msgCalibrateTarget.SetDataDouble(target.x);
			msgCalibrateTarget.SetDataDouble(target.y);
			// The same timeout goes to the device and later bounds the local wait.
			msgCalibrateTarget.SetDataLong(timeout);
			EtMessage ret = m_linkedDevice.sendQLMessage(msgCalibrateTarget);
			if (ret == null) {
				m_lastError.set(m_linkedDevice.getLastError());
				return false;
			}
			
			int success = -1;
			try {
				success = (int)ret.GetDataLong();
			}
			catch (Exception ex) {
			}
			if (success != 0) {
				m_lastError.set(4);
				return false;
			}
			else {
				// In synchronous mode the call blocks up to timeout milliseconds: a count-down
				// gives success, expiry gives code 5 and interruption gives code 4. Without sync
				// the call returns as soon as the device accepts the request.
				if (sync && m_calibratingTargetLatch != null) {
					try {
						boolean ok = m_calibratingTargetLatch.await(timeout, TimeUnit.MILLISECONDS);
						if (ok) {
							m_lastError.set(0);
							return true;
						}
						else {
							m_lastError.set(5);
							return false;
						}
					}
					catch (InterruptedException ex) {
						m_lastError.set(4);
						return false;
					}
				}
				m_lastError.set(0);
				return true;
			}
		}
		else {
			throw null;
		}
	}
	
	/**
	 * Used internally.
	 */
	void signalCalibrateTargetDone() {
		// Releases a waiting synchronous calibrate; with no latch, or with one already released,
		// it does nothing.
		try {
			if (m_calibratingTargetLatch != null) {
				m_calibratingTargetLatch.countDown();
			}
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Retrieves the status of a target.
	 *
	 * @param  target  target used in the procedure
	 *
	 * @return resulting status or null in case of an error
	 */
	public QLCalibrationTargetStatus getTargetStatus(QLCalibrationTarget target) {
		if (target != null) {
			if (m_linkedDevice == null) {
				m_lastError.set(8);
				return null;
			}
			EtMessage msgGetTargetStatus = new EtMessage(EtMessage.QL_MESSAGE_ID_CALIBRATION_GETSTATUS, 1);
			msgGetTargetStatus.SetDataLong(target.id);
			EtMessage ret = m_linkedDevice.sendQLMessage(msgGetTargetStatus);
			if (ret == null) {
				m_lastError.set(m_linkedDevice.getLastError());
				return null;
			}
			
			int success = -1;
			try {
				success = (int)ret.GetDataLong();
			}
			catch (Exception ex) {
			}
			if (success != 0) {
				m_lastError.set(4);
				return null;
			}
			else {
				try {
					// After the status, the reply holds one long, which is wrapped in
					// QLCalibrationTargetStatus.
					QLCalibrationTargetStatus tempTargStatus = new QLCalibrationTargetStatus((int)ret.GetDataLong());
					m_lastError.set(0);
					return tempTargStatus;
				}
				catch (Exception ex) {
					m_lastError.set(4);
					return null;
				}
			}
		}
		else {
			throw null;
		}
	}
	
	/**
	 * Used to get the calibration scoring result.
	 * 
	 * @param  target Target used in the procedure and which scoring result should be returned
	 * @param  type Eye to be used
	 * 
	 * @return resulting scoring or null in case of an error
	 */
	public QLCalibrationScore getScoring(QLCalibrationTarget target, QLEyeType type) {
		if (target != null && type != null) {
			// When unlinked, looks the score up in the saved slot by target.id, with equals(0)
			// choosing the left eye and equals(1) the right; a missing array or any other type
			// gives null.
			if (m_linkedDevice == null) {
				m_lastError.set(0);
				if (type.equals(0)) {
					if (m_scoresLeftEye[m_savedDataIndex] != null) {
						return m_scoresLeftEye[m_savedDataIndex][target.id];
					}
				}
				if (type.equals(1)) {
					if (m_scoresRightEye[m_savedDataIndex] != null) {
						return m_scoresRightEye[m_savedDataIndex][target.id];
					}
				}
				return null;
			}
			EtMessage msgGetScoring = new EtMessage(EtMessage.QL_MESSAGE_ID_CALIBRATION_GETSCORING, 2);
			msgGetScoring.SetDataLong(target.id);
			msgGetScoring.SetDataLong(type.get());
			EtMessage ret = m_linkedDevice.sendQLMessage(msgGetScoring);
			if (ret == null) {
				m_lastError.set(m_linkedDevice.getLastError());
				return null;
			}
			
			// After the status, the reply holds x, y and score as doubles, each narrowed to float.
			QLCalibrationScore tempCalScore = new QLCalibrationScore();
			int success = -1;
			try {
				success = (int)ret.GetDataLong();
			}
			catch (Exception ex) {
			}
			if (success != 0) {
				m_lastError.set(4);
				return null;
			}
			else {
				try {
					tempCalScore.x = (float)ret.GetDataDouble();
					tempCalScore.y = (float)ret.GetDataDouble();
					tempCalScore.score = (float)ret.GetDataDouble();
					String values = "Values ";
					values += tempCalScore.x;
					values += " ";
					values += tempCalScore.y;
					values += " ";
					values += tempCalScore.score;
					Log.println(Log.ASSERT, "QLCalibartionScore ", values);
					// Score arrays are sized from the working targets, so getTargets must run
					// first for scores to be kept; with no targets the score is still returned but
					// not stored.
					int targetsNum = (m_targets[m_workingDataIndex] != null) ? m_targets[m_workingDataIndex].length : 0;
					if (m_scoresLeftEye[m_workingDataIndex] == null && targetsNum > 0) {
						m_scoresLeftEye[m_workingDataIndex] = new QLCalibrationScore[targetsNum];
					}
					if (m_scoresRightEye[m_workingDataIndex] == null && targetsNum > 0) {
						m_scoresRightEye[m_workingDataIndex] = new QLCalibrationScore[targetsNum];
					}
					m_lastError.set(0);
					// target.id is the array index, so an id outside 0 to targetsNum-1 throws
					// inside the try, and the call reports code 4 and returns null.
					if (type.equals(0)) {
						if (m_scoresLeftEye[m_workingDataIndex] != null) {
							m_scoresLeftEye[m_workingDataIndex][target.id] = tempCalScore;
							return tempCalScore;
						}
					}
					if (type.equals(1)) {
						if (m_scoresRightEye[m_workingDataIndex] != null) {
							m_scoresRightEye[m_workingDataIndex][target.id] = tempCalScore;
							return tempCalScore;
						}
					}
					return tempCalScore;
				}
				catch (Exception ex) {
					m_lastError.set(4);
					return null;
				}
			}
		}
		else {
			throw null;
		}
	}
	
	/**
	 * Affirm this calibration, disconnects this calibration object from the linked device.
	 */
	public boolean finish() {
		if (m_linkedDevice == null) {
			m_lastError.set(8);
			return false;
		}
		// A successful finalize reply carries the calibration bytes as a length long followed by
		// that many bytes.
		EtMessage msgFinish = new EtMessage(EtMessage.QL_MESSAGE_ID_CALIBRATION_FINALIZE, 0L);
		EtMessage ret = m_linkedDevice.sendQLMessage(msgFinish);
		if (ret == null) {
			m_lastError.set(m_linkedDevice.getLastError());
			return false;
		}
		else {
			int success = -1;
			try {
				success = (int)ret.GetDataLong();
			}
			catch (Exception ex) {
			}
			if (success != 0) {
				m_lastError.set(4);
				return false;
			}
			else {
				try {
					m_calibrationData = ret.GetDataBytes((int)ret.GetDataLong());
					// Biases start again at zero for the new calibration, so offsets added through
					// addBias for earlier results are dropped.
					m_leftBias.x = 0;
					m_leftBias.y = 0;
					m_rightBias.x = 0;
					m_rightBias.y = 0;
					// Promotes working to saved and clears working, so an unlinked getTargets or
					// getScoring now sees this session's results.
					m_targets[m_savedDataIndex] = m_targets[m_workingDataIndex];
					m_scoresLeftEye[m_savedDataIndex] = m_scoresLeftEye[m_workingDataIndex];
					m_scoresRightEye[m_savedDataIndex] = m_scoresRightEye[m_workingDataIndex];
					m_targets[m_workingDataIndex] = null;
					m_scoresLeftEye[m_workingDataIndex] = null;
					m_scoresRightEye[m_workingDataIndex] = null;
					// Unlinks both sides, so calibrate, getTargetStatus, finish and cancel then
					// report code 8 until start runs again.
					m_linkedDevice.setLinkedCalibration(null);
					m_linkedDevice = null;
					m_lastError.set(0);
					return true;
				}
				catch (Exception ex) {
					m_lastError.set(4);
					return false;
				}
			}
		}
	}
	
	/**
	 * Cancel calibration at any point.
	 */
	public boolean cancel() {
		if (m_linkedDevice == null) {
			m_lastError.set(8);
			return false;
		}
		EtMessage msgCancel = new EtMessage(EtMessage.QL_MESSAGE_ID_CALIBRATION_CANCEL, 0L);
		EtMessage ret = m_linkedDevice.sendQLMessage(msgCancel);
		if (ret == null) {
			m_lastError.set(m_linkedDevice.getLastError());
			return false;
		}
		else {
			int success = -1;
			try {
				success = (int)ret.GetDataLong();
			}
			catch (Exception ex) {
			}
			if (success != 0) {
				m_lastError.set(4);
				return false;
			}
			else {
				// Drops only the working slot; the saved result, the calibration bytes and the
				// biases stay.
				if (m_targets != null) {
					m_targets[m_workingDataIndex] = null;
				}
				if (m_scoresLeftEye != null) {
					m_scoresLeftEye[m_workingDataIndex] = null;
				}
				if (m_scoresRightEye != null) {
					m_scoresRightEye[m_workingDataIndex] = null;
				}
				if (m_linkedDevice != null) {
					m_linkedDevice.setLinkedCalibration(null);
				}
				m_linkedDevice = null;
				m_lastError.set(0);
				return true;
			}
		}
	}
	
	/**
	 * Adds the offsets to the running bias of one eye, so calls accumulate: (2, 0) and then (3, 1)
	 * leave the left bias at (5, 1). A type matching neither 0 nor 1 changes nothing but still
	 * returns true, and finish resets both biases to zero.
	 */
	public boolean addBias(QLEyeType type, double offsetX, double offsetY) {
		if (type != null) {
			if (type.equals(0)) {
				m_leftBias.x = m_leftBias.x + offsetX;
				m_leftBias.y = m_leftBias.y + offsetY;
			}
			else if (type.equals(1)) {
				m_rightBias.x = m_rightBias.x + offsetX;
				m_rightBias.y = m_rightBias.y + offsetY;
			}
			m_lastError.set(0);
			return true;
		}
		else {
			throw null;
		}
	}
	
	/**
	 * Used internally.
	 */
	QLXYPairDouble getLeftBias() {
		// Returns the field itself, so the caller and addBias share the same object.
		return m_leftBias;
	}
	
	/**
	 * Used internally.
	 */
	QLXYPairDouble getRightBias() {
		return m_rightBias;
	}
	
	/**
	 * Used internally.
	 */
	byte[] getCalibrationData() {
		return m_calibrationData;
	}
	
	/**
	 * Retrieves the last error used in this calibration object.
	 * 
	 * @return last error used
	 */
	public QLError getLastError() {
		return m_lastError;
	}
}
