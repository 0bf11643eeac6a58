package es.velrabex.verbo;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.galvodor.quicklink.QLCalibration;
import com.galvodor.quicklink.QLCalibrationType;
import com.galvodor.quicklink.QLDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the eye tracker fragments. The device and the calibration are static, so Principal,
 * Mirada and every fragment share them.
 */
public class QLFragment extends Fragment {

	public static QLDevice qlDevice = null;
	public static boolean isStarted = false;
	public static Bitmap scoresBitmap = null;
	public static boolean isCalibrated = false;
	public static QLCalibration loadedCalibration = null;
	public static QLCalibrationType calibrationType = new QLCalibrationType(0);

	protected String objectName = "QLFragment";

	void myLog(String msg) {
		Log.d(objectName, msg);
	}

	/**
	 * Calibration file in the app's folder on external storage, so it needs no Activity.
	 */
	static File calibrationFile() {
		return new File(Environment.getExternalStorageDirectory(), "Verbo/calibration_1.cal");
	}

	void saveCalibration(QLCalibration calibration) {
		File file = calibrationFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			calibration.save(out.getChannel());
		} catch (IOException e) {
			myLog("saveCalibration: " + e);
		}
	}

	/**
	 * Loads the saved calibration, if any, and applies it to qlDevice.
	 */
	void loadSettings() throws IOException {
		File file = calibrationFile();
		if (!file.exists()) {
			return;
		}
		QLCalibration calibration = new QLCalibration();
		try (FileInputStream in = new FileInputStream(file)) {
			calibration.load(in.getChannel());
		}
		if (qlDevice.applyCalibration(calibration)) {
			loadedCalibration = calibration;
			isCalibrated = true;
		}
	}
}
