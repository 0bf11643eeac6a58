/*
 * Checks the eye tracker layer under Robolectric: ReadPipeData turning tracker frames and USB
 * transfers into handler messages, QLDevice start, stop and frame reads, QLCalibration targets,
 * status and scores, and settings round trips. Gaze is placed with ETClientApi.lookAt, and
 * main-looper messages run only when a test idles the looper through shadowOf.
 */
package com.galvodor.quicklink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galvodor.etclientapi.ETClientApi;
import com.galvodor.etclientapi.ETFrameData;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import es.velrabex.verbo.AppTestRunner;
import es.velrabex.verbo.TableroPrueba;

/** The rules under the gaze jobs: frames from the tracker, calibration targets and scores, settings. */
@RunWith(AppTestRunner.class)
public class QLDeviceTest {

	/**
	 * Runs after every test, passing or failing, before the next test enumerates the device again.
	 */
	@After
	public void close() {
		QLDevice.cleanup();
		ETClientApi.lookAway();
	}

	/** The device once its transport is ready (the 205 alert) and started. */
	private static QLDevice open() throws InterruptedException {
		// Index 0 assumes enumerate finds at least one device; an empty array throws here instead
		// of failing an assertion.
		QLDevice device = QLDevice.enumerate(RuntimeEnvironment.getApplication())[0];
		// start is retried up to 500 times with 10 ms sleeps, about 5 s, because it returns false
		// until the transport is ready.
		for (int i = 0; i < 500 && !device.start(); i++)
			Thread.sleep(10);
		// QLInt.equals takes a plain int; 3 is the started status.
		assertTrue(device.getStatus().equals(3));
		return device;
	}

	@Test
	public void readPipeDataCopiesEveryFieldOfTheTrackerFrame() {
		// Every field gets a distinct value, so a field copied into the wrong place or left at its
		// default fails an assertion below.
		ETFrameData et = new ETFrameData();
		// Only these two flags are set, so the check below catches a swapped eye or a swapped
		// flag.
		et.leftEye.calibrated = true;
		et.rightEye.found = true;
		et.leftEye.pupilDiameter = 1;
		et.rightEye.pupilDiameter = 2;
		ETFrameData.ETPoint[] points = { et.leftEye.pupil, et.leftEye.glint0, et.leftEye.glint1, et.leftEye.gazePoint,
				et.rightEye.pupil, et.rightEye.glint0, et.rightEye.glint1, et.rightEye.gazePoint };
		for (int i = 0; i < points.length; i++) {
			// Point i gets (10 + i, 20 + i); the right gaze point, i = 7, gets (17, 27).
			points[i].x = 10 + i;
			points[i].y = 20 + i;
		}
		et.weightedGazePoint.valid = true;
		et.weightedGazePoint.x = 31;
		et.weightedGazePoint.y = 32;
		et.weightedGazePoint.leftWeight = 0.25;
		et.weightedGazePoint.rightWeight = 0.75;
		et.focus = 41;
		et.distance = 42;
		et.imageData.frameNumber = 51;
		et.imageData.width = 52;
		et.imageData.height = 53;
		et.imageData.timestamp = 54;
		et.imageData.gain = 55;
		et.imageData.scaleFactor = 56;

		// No thread is started: ReceiveFrame is called directly, and the handler runs only when
		// the main looper is idled.
		ReadPipeData pipe = new ReadPipeData(null);
		pipe.DataCallBackClient = new ETClient() {
			@Override
			public ETFrameData getNextFrame() {
				return et;
			}
		};
		Message[] received = new Message[1];
		pipe.DataCallBackHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, because the looper recycles the original once
				// handleMessage returns.
				received[0] = Message.obtain(msg);
			}
		};
		pipe.ReceiveFrame();
		shadowOf(Looper.getMainLooper()).idle();

		// A frame arrives as a message with what 201 and the converted QLFrameData in obj.
		assertEquals(201, received[0].what);
		QLFrameData ql = (QLFrameData) received[0].obj;
		assertTrue(ql.leftEye.calibrated && !ql.leftEye.found && !ql.rightEye.calibrated && ql.rightEye.found);
		assertEquals(1, ql.leftEye.pupilDiameter, 0);
		assertEquals(2, ql.rightEye.pupilDiameter, 0);
		QLXYPairDouble[] copied = { ql.leftEye.pupil, ql.leftEye.glint0, ql.leftEye.glint1, ql.leftEye.gazePoint,
				ql.rightEye.pupil, ql.rightEye.glint0, ql.rightEye.glint1, ql.rightEye.gazePoint };
		for (int i = 0; i < copied.length; i++) {
			assertEquals(10 + i, copied[i].x, 0);
			assertEquals(20 + i, copied[i].y, 0);
		}
		assertTrue(ql.weightedGazePoint.valid);
		assertArrayEquals(new double[] { 31, 32, 0.25, 0.75, 41, 42 }, new double[] { ql.weightedGazePoint.x,
				ql.weightedGazePoint.y, ql.weightedGazePoint.leftWeight, ql.weightedGazePoint.rightWeight, ql.focus, ql.distance }, 0);
		assertArrayEquals(new double[] { 51, 52, 53, 54, 55, 56 }, new double[] { ql.imageData.frameNumber, ql.imageData.width,
				ql.imageData.height, ql.imageData.timestamp, ql.imageData.gain, ql.imageData.scaleFactor }, 0);
		// ETImageData carries no pixels, so the copy leaves pixelData null.
		assertNull(ql.imageData.pixelData);
	}

	@Test
	public void framesFlowOnlyWhileStartedWithTheGazeAndABlankImage() throws Exception {
		ETClientApi.lookAt(30, 70);
		QLDevice device = open();
		QLFrameData frame = device.getFrame(1000);
		assertTrue(frame.weightedGazePoint.valid && frame.leftEye.calibrated && frame.rightEye.found);
		assertEquals(30, frame.weightedGazePoint.x, 0);
		assertEquals(70, frame.leftEye.gazePoint.y, 0);
		assertSame(device, frame.device);
		// One byte per pixel, so the buffer must hold at least width times height bytes.
		assertTrue(frame.imageData.pixelData.capacity() >= frame.imageData.width * frame.imageData.height);

		assertTrue(device.stop());
		// The result of this read is ignored, since a frame sent before stop may still be waiting;
		// the next read must then time out with error 5.
		device.getFrame(100);
		assertNull(device.getFrame(300));
		assertTrue(device.getLastError().equals(5));
	}

	@Test
	public void calibrationTargetsComeInOrderForEachTypeAndScoreTheGazeOffset() throws Exception {
		QLDevice device = open();
		QLCalibration calibration = new QLCalibration();
		// Types 0, 1 and 2 give 5, 9 and 16 targets.
		int[] counts = { 5, 9, 16 };
		for (int type = 0; type < 3; type++) {
			assertTrue(calibration.start(device, new QLCalibrationType(type)));
			QLCalibrationTarget[] targets = calibration.getTargets();
			assertEquals(counts[type], targets.length);
			for (int i = 0; i < targets.length; i++) {
				assertEquals(i, targets[i].id);
				// Ids run from 0 upward in order, and every target lies strictly inside the
				// screen, never on an edge.
				assertTrue(targets[i].x > 0 && targets[i].x < 100 && targets[i].y > 0 && targets[i].y < 100);
			}
			assertTrue(calibration.cancel());
		}

		calibration.start(device, new QLCalibrationType(0));
		QLCalibrationTarget target = calibration.getTargets()[2];
		assertTrue(calibration.calibrate(target, 1000, false));
		// Right after calibrate the target reports 1, calibrating; once its 1000 ms pass with no
		// gaze set in this test it reports 4, both eyes not found.
		assertTrue(calibration.getTargetStatus(target).equals(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(calibration.getTargetStatus(target).equals(4));
		// A gaze offset of (3, -4) from the target gives the score 5, the length sqrt(9 + 16).
		ETClientApi.lookAt(target.x + 3, target.y - 4);
		assertTrue(calibration.getTargetStatus(target).equals(0));
		QLCalibrationScore score = calibration.getScoring(target, new QLEyeType(1));
		assertEquals(3, score.x, 1e-4);
		assertEquals(-4, score.y, 1e-4);
		assertEquals(5, score.score, 1e-4);
		assertTrue(calibration.finish());
		assertTrue(device.applyCalibration(calibration));
		// After finish and applyCalibration the same score object comes back, so the score is kept
		// rather than computed again.
		assertSame(score, calibration.getScoring(target, new QLEyeType(1)));
	}

	@Test
	public void calibrationBeforeTheTrackerStartsIsRefusedAndARestartedTrackerHasNoTargetsYet() throws Exception {
		QLDevice device = QLDevice.enumerate(RuntimeEnvironment.getApplication())[0];
		TableroPrueba.espera(() -> device.getStatus().equals(2));
		QLCalibration calibration = new QLCalibration();
		assertFalse(calibration.start(device, new QLCalibrationType(0)));
		assertTrue(calibration.getLastError().equals(4)); // refused by the tracker, not a timeout

		assertSame(device, open());
		assertTrue(calibration.start(device, new QLCalibrationType(0)));
		assertTrue(device.stop());
		assertTrue(device.start()); // a new calibration on the tracker, no targets until one starts
		// After the restart the object reports zero targets with error 0, not a failure.
		assertEquals(0, calibration.getTargets().length);
		assertTrue(calibration.getLastError().equals(0));
	}

	@Test
	public void theUsbReaderPassesOnEveryFrameOfATransferAfterStrayBytes() throws Exception {
		eyetechFrame frames = new eyetechFrame();
		ByteArrayOutputStream transfer = new ByteArrayOutputStream();
		// Two stray bytes come before the first frame, so the reader must skip them to find it.
		transfer.write(new byte[] { 'x', 'Y' });
		transfer.write(frames.NewFrame(new byte[] { 1, 2, 3 }, 3, 2, 0));
		transfer.write(frames.NewFrame(new byte[] { 4, 5 }, 2, 2, 0));
		boolean[] sent = { false };
		ReadPipeData pipe = new ReadPipeData();
		pipe.m_usbDeviceInterface = new UsbInterface(0, 0, null, 0, 0, 0);
		pipe.m_usbEndpoint = new UsbEndpoint(0x81, 2, 512, 0);
		pipe.m_usbDeviceConnection = new UsbDeviceConnection(null) {
			@Override
			public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
				if (sent[0]) { // nothing more: a real transfer waits up to its timeout
					try { Thread.sleep(10); } catch (InterruptedException e) { }
					return 0;
				}
				sent[0] = true;
				// The whole transfer, stray bytes and both frames, comes back from one
				// bulkTransfer call, so the reader must split several frames out of one read.
				System.arraycopy(transfer.toByteArray(), 0, buffer, 0, transfer.size());
				return transfer.size();
			}
		};
		List<byte[]> received = new ArrayList<>();
		pipe.DataCallBackHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add((byte[]) msg.obj);
			}
		};
		pipe.start();
		try {
			// finally calls cleanup even when the wait fails.
			TableroPrueba.espera(() -> received.size() == 2);
		} finally {
			pipe.cleanup();
		}
		assertArrayEquals(new byte[] { 1, 2, 3 }, received.get(0));
		assertArrayEquals(new byte[] { 4, 5 }, received.get(1));
	}

	@Test
	public void importedSettingsExportAsTheyWereSet() throws Exception {
		QLDevice device = open();
		QLSettings settings = new QLSettings();
		// Gain is set as an int and distance as a double; 62.5 is exact in binary, so the zero
		// delta below holds.
		settings.setValue(QLSettings.DEVICE_GAIN_VALUE, 7);
		settings.setValue(QLSettings.DEVICE_DISTANCE, 62.5);
		assertTrue(device.importSettings(settings));

		QLSettings exported = new QLSettings();
		// Only the added keys are requested, and exportSettings fills their values.
		exported.add(QLSettings.DEVICE_GAIN_VALUE);
		exported.add(QLSettings.DEVICE_DISTANCE);
		assertTrue(device.exportSettings(exported));
		QLInt gain = new QLInt();
		QLDouble distance = new QLDouble();
		assertTrue(exported.getValue(QLSettings.DEVICE_GAIN_VALUE, gain));
		assertTrue(exported.getValue(QLSettings.DEVICE_DISTANCE, distance));
		assertEquals(7, gain.get());
		assertEquals(62.5, distance.get(), 0);
	}
}
