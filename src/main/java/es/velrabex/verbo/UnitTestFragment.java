package es.velrabex.verbo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvodor.quicklink.QLApi;
import com.galvodor.quicklink.QLBoolean;
import com.galvodor.quicklink.QLColor;
import com.galvodor.quicklink.QLDevice;
import com.galvodor.quicklink.QLDeviceInfo;
import com.galvodor.quicklink.QLDouble;
import com.galvodor.quicklink.QLIndicatorMode;
import com.galvodor.quicklink.QLIndicatorType;
import com.galvodor.quicklink.QLInt;
import com.galvodor.quicklink.QLSettings;

import java.text.DecimalFormat;

/**
 * Tab that runs a self-test of the connected device on a background task and prints each result
 * line, coloured with HTML font tags, into a scrolling text view.
 */
public class UnitTestFragment extends QLFragment {
	// Used to export settings
	QLSettings initialSettings;
	/**
	 * Every setting test replaces these three fields with new objects. They are shared between
	 * tests, which only works because the tests run one after another on the same background task.
	 */
	QLSettings importedSettings;
	QLSettings exportedSettings;
	
	// The number of import/export loops in the speed test
	private static final int NUM_SETTING_LOOPS = 10;	
	
	// Number of intervals to use when testing
	private static final int NUM_STEPS = 5;
	
	// Used for updating progress bar
	private static final int NUM_PROGRESS_UPDATES = 60;
	/**
	 * 100 / 60 is about 1.67, and the sum is rounded on every update. So the bar moves 2 per
	 * message: 0 becomes 2 (1.67 rounds up), 2 becomes 4 (3.67 rounds up). It reaches the 98 cap
	 * after 49 messages.
	 */
	private static final double PROGRESS_INC = 100.0 / NUM_PROGRESS_UPDATES;
	
	// Handles spawning of Async thread
	TestAsyncTask testTask = null;
	
	// Used to output test results
	TextView m_unitTestTextView;
	
	// Used to display complete test percentage
	ProgressBar unitTestProgressBar;

	// User-triggered actions
	Button startUnitTestBtn;
	Button tryReconnectBtn;
	Button cleanupBtn;
	
	public UnitTestFragment() {
		objectName = "UnitTest"; 
	}
	
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.unit_test_tab, container, false);
		
		m_unitTestTextView = view.findViewById(R.id.UnitTestTextView);
		m_unitTestTextView.setEnabled(true);
		m_unitTestTextView.setFocusable(false);
		
		unitTestProgressBar = view.findViewById(R.id.UnitTestProgress);
		
		// Set up listener for "Start Unit Test" button
		startUnitTestBtn = view.findViewById(R.id.StartUnitTestBtn);
		startUnitTestBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every click creates a new task, because an AsyncTask instance can be executed
				// only once.
				testTask = new TestAsyncTask();
				testTask.execute(0);
			}
		});
		
		// Set up listener for "Try Reconnect" button
		tryReconnectBtn = view.findViewById(R.id.TryReconnectBtn);
		tryReconnectBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				qlDevice.tryReconnect();
			}
		});
		
		//cleanup and reenumerate
		cleanupBtn = view.findViewById(R.id.cleanupBtn);
		cleanupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Devices are released first and then enumerated again, using the application
				// context.
				QLDevice.cleanup();
				QLDevice.enumerate(getActivity().getApplicationContext());
			}
		});
		
		return view;
	}
	
	/** 
	/* Asynchronous task used to run the unit test.
	 */	
	private class TestAsyncTask extends AsyncTask<Integer, String, Boolean> {		
		/**
		 * Runs off the UI thread, so the device calls and sleeps here do not block the screen. The
		 * Integer argument is not used.
		 */
		protected Boolean doInBackground(Integer... params) {
			return StartUnitTest();
		}

		
		/**
		 * Runs on the UI thread before the background work. It clears the old output and resets
		 * the bar to 0, so a new run starts from empty.
		 */
		protected void onPreExecute() {			
			// Clear contents
			m_unitTestTextView.setText("*STARTING UNIT TEST*\n");
		
			m_unitTestTextView.invalidate();
			m_unitTestTextView.setMovementMethod(new ScrollingMovementMethod());
			unitTestProgressBar.setProgress(0);			
		}
		
		/**
		 * Called on the UI thread for every publishProgress. Each string becomes one line, and the
		 * string is parsed as HTML so the font colour tags render.
		 */
		protected void onProgressUpdate(String... progress) {
			int curProgress;
			int nextProgress; 
			
			Log.d("UNIT_TEST", progress[0]);

			m_unitTestTextView.append(Html.fromHtml(progress[0]));
			m_unitTestTextView.append("\n");

			// Scroll down
			Log.d("UnitTest", progress[0]);
			// The top of the line after the last one is the text's full height. Subtracting the
			// view height gives the offset that puts the last line at the bottom. The view scrolls
			// only when the text is taller than the view.
			int scrollAmount = m_unitTestTextView.getLayout().getLineTop(m_unitTestTextView
					.getLineCount())
					- m_unitTestTextView.getHeight();
			if (scrollAmount > 0)
				m_unitTestTextView.scrollTo(0, scrollAmount);
						
			// Redraw
	        m_unitTestTextView.invalidate();

	        // Update progress bar
			curProgress = unitTestProgressBar.getProgress();
			nextProgress = (int) Math.round((curProgress + PROGRESS_INC));
			// Capped below 100 so the bar can only show full once onPostExecute runs, whatever
			// number of messages the test publishes.
			if (nextProgress > 98) nextProgress = 98; // Hold progress until test finished
			else if (nextProgress < 0) nextProgress = 0;
			unitTestProgressBar.setProgress(nextProgress);
		}

		protected void onPostExecute(Boolean testPassed) {
			if (testPassed) {
				m_unitTestTextView.append("\n");
				m_unitTestTextView.append(Html.fromHtml("<font color='#32CD32'>****----PASSED----****</font>"));
				m_unitTestTextView.append("\n");
			} else {
				m_unitTestTextView.append("\n");
				m_unitTestTextView.append(Html.fromHtml("<font color='#EE1420'>!!!!----FAILED----!!!!</font>"));
				m_unitTestTextView.append("\n");
			}

			int scrollAmount = m_unitTestTextView.getLayout().getLineTop(m_unitTestTextView
					.getLineCount())
					- m_unitTestTextView.getHeight();
			if (scrollAmount > 0)
				m_unitTestTextView.scrollTo(0, scrollAmount);	
			
			// Set to full whether the test passed or failed.
			unitTestProgressBar.setProgress(100); // Make sure bar is full at end of test
		}
		 			
		
		protected boolean StartUnitTest() {	
			boolean isPassed;
			
			// Check if device is started
			if(!isStarted) {
				this.publishProgress("DEVICE NOT STARTED");
				return false;
			}
			// Once the device is started, both the indicator group and the settings group run. A
			// failure in the first group does not skip the second.
			isPassed = true;
			
			// Display device information
			QLDeviceInfo info = qlDevice.getInfo();
			this.publishProgress(info.modelName);
			this.publishProgress("SN#: " + info.serialNumber + " [" +
					info.sensorWidth + " x " +
					info.sensorHeight + "]");
			this.publishProgress("QuickLink2 Version: " + QLApi.getVersion());
			this.publishProgress("status = " + qlDevice.getStatus());

			// **************** Test Indicators *******************
			if (!TestIndicators()) {
				this.publishProgress("<font color='#EE1420'>Failed TestIndicators()</font>");
				isPassed = false;
			} else
				this.publishProgress("<font color='#32CD32'>Indicator Test Passed</font>");

			this.publishProgress("\n");

			// **************** Test Settings *******************
			if (!TestSettings()) { // Test the listed device settings
				this.publishProgress("<font color='#EE1420'>Failed TestSettings()</font>");
				isPassed = false;
			} else
				this.publishProgress("<font color='#32CD32'>Settings Test Passed</font>");
			
			this.publishProgress("\n");

			return isPassed;
		}
		
		/* Test speed settings */
		private boolean TestSettingsSpeed(String setting) {
			QLDouble qld = new QLDouble();
			double newSettingValue;
			
			this.publishProgress("Testing " + setting + " for speed tolerance.");
			
			// Create all QLSettings variables
			initialSettings = new QLSettings();
			importedSettings = new QLSettings();
			exportedSettings = new QLSettings();

			// Add setting only if all QLSettings are initialized
			if (initialSettings.add(setting) && importedSettings.add(setting)
					&& exportedSettings.add(setting))
				qlDevice.exportSettings(initialSettings);
			
			// Get initial value
			initialSettings.getValue(setting,qld);
			
			// Add to setting for imported QLSettings
			newSettingValue = qld.get() + 1;
			importedSettings.setValue(setting, newSettingValue);
			
			// The loop runs from 0 through NUM_SETTING_LOOPS inclusive, so 11 passes. Each pass
			// does an import, an export, a compare and a restore.
			for (int i = 0; i <= NUM_SETTING_LOOPS; ++i) {				
				//  Import new settings
				if (!qlDevice.importSettings(importedSettings)) {
					this.publishProgress("<font color='#EE1420'>" + setting + " importSettings FAILED [" + i 
							+ "] - " + qlDevice.getLastError().toString() + "</font>");
					return false;
				}
				
				// Exported new settings
				if(!qlDevice.exportSettings(exportedSettings)) {
					this.publishProgress("<font color='#EE1420'>" + setting + " exportSettings FAILED [" + i 
							+ "] - " + qlDevice.getLastError().toString() + "</font>");
					return false;
				}
				
				// Get value from exported QLSettings
				if (!exportedSettings.getValue(setting, qld)) {
					this.publishProgress("<font color='#EE1420'>" + setting + " getValue FAILED [" + i 
							+ "] - " + qlDevice.getLastError().toString() + "</font>");
					return false;
				}
				
				// Check that values match; return false if not
				if (!qld.equals(newSettingValue)) {
					this.publishProgress("<font color='#EE1420'>" + setting + " was set to " + newSettingValue
							+ " returned " + qld.toString() + "</font>");
					return false;
				}
				
				// Restore the initial settings
				if(!qlDevice.importSettings(initialSettings)){
					this.publishProgress("<font color='#EE1420'>" + setting + " FAILED [" + i 
							+ "] - reset</font>"); 
					return false;
				}

			}
			
			return true;
		}
			
		
		/** TestIndicators()
		 * 
		 * @return: A boolean indicating success or failure of test
		 * 
		 * Switches the indicator modes of both sides and then restores the original modes and color.
		 * 
		 */
		private boolean TestIndicators() {
			QLColor oldColor = new QLColor(); 
			QLColor rightOldColor = new QLColor();
			QLColor newColor = new QLColor(255, 0, 0, 255);
			QLIndicatorType type = new QLIndicatorType();
			QLIndicatorMode leftOldMode = new QLIndicatorMode();
			QLIndicatorMode rightOldMode = new QLIndicatorMode();
			QLIndicatorMode newMode = new QLIndicatorMode();
			
			// Get the old info for the left and right sides
			type.set(0);
			// Type 0 is the left side and type 1 the right, as the steps below use them.
			qlDevice.getIndicator(type, leftOldMode, oldColor); 
						
			type.set(1);
			qlDevice.getIndicator(type, rightOldMode, rightOldColor);
			
			
			// Set mode 1 for left side
			type.set(0);
			newMode.set(1);
			// The same newColor is used for every change below. Only the mode alternates between
			// the two sides.
			qlDevice.setIndicator(type, newMode, newColor);

			// Set mode 0 for right side
			type.set(1);
			newMode.set(0);
			qlDevice.setIndicator(type, newMode, newColor);
			
			try {
				// Each 500 ms pause gives time to see the indicator change before the next one. An
				// interrupt ends the test as failed.
				Thread.sleep(500); // Pause between indicator changes
            } catch (InterruptedException e) {
            	this.publishProgress(e.toString());
                e.printStackTrace();
                return false;
            }
			

			// Set mode 0 for left
			type.set(0);
			newMode.set(0);
			qlDevice.setIndicator(type, newMode, newColor);	
			
			// Set mode 1 for right
			type.set(1);
			newMode.set(1);
			qlDevice.setIndicator(type, newMode, newColor);				
			
			try {
				Thread.sleep(500); // Pause between indicator changes
            } catch (InterruptedException e) {
                this.publishProgress(e.toString());
                e.printStackTrace();
                return false;
            }
			
			// Set mode 1 for left as well
			type.set(0);
			newMode.set(1);
			qlDevice.setIndicator(type, newMode, newColor);
			
			try {
				Thread.sleep(500); // Pause between indicator changes
            } catch (InterruptedException e) {
            	this.publishProgress(e.toString());
            	e.printStackTrace();
            	return false;
            }

			
			// Turn old light settings on for left
			type.set(0);
			// The saved modes are written back last, after all the test patterns.
			qlDevice.setIndicator(type, leftOldMode, oldColor);
			
			// Turn old light settings on for right
			type.set(1);
			qlDevice.setIndicator(type, rightOldMode, rightOldColor);
									
			return true;
		}
		
		/** TestSettings()
		 * 
		 * @return A boolean indicating the success or failure of the function to pass all setting tests
		 */
		private boolean TestSettings() {
			// The && chain stops at the first setting that fails, so the settings after it are
			// never tested. Each passing test restores that setting's initial value before the
			// next one starts, so the order of this list does not carry values over.
			return TestSettingIntRange("DeviceBandwidthMode", 0, 1, true, true)
					&& TestSettingIntRange("DeviceBandwidthPercentFull", 1, 100, false, true)
					&& TestSettingIntRange("DeviceBandwidthPercentTracking", 1, 100, false, true)
					&& TestSettingIntRange("DeviceBinning", 1, 2, true, true)
					&& TestSettingBool("DeviceCalibrateEnabled", true,true)
					&& TestSettingIntRange("DeviceDistance", 0, 300, true, true)
					&& TestSettingIntRange("DeviceDownsampleScaleFactor", 1, 5, true, true)
					&& TestSettingIntRange("DeviceExposure", 1, 50, true, true)
					&& TestSettingBool("DeviceFlipX", true,true)
					&& TestSettingBool("DeviceFlipY", true,true)
					&& TestSettingIntRange("DeviceGainMode", 0, 1, true, true)
					&& TestSettingIntRange("DeviceGainValue", 0, 100, true, true)
					&& TestSettingIntRange("DeviceGazePointFilterMode", 0, 5, true, true)
					&& TestSettingIntRange("DeviceGazePointFilterValue", 0, 100, true, true)
					&& TestSettingBool("DeviceImageProcessingEnabled", true,true)
					&& TestSettingIntRange("DeviceImageProcessingEyesToUse", 0, 3, true, true)
					&& TestSettingIntRange("DeviceImageProcessingEyeRadiusLeft", 0, 10, true, true)
					&& TestSettingIntRange("DeviceImageProcessingEyeRadiusRight", 0, 10, true, true)
					&& TestSettingBool("DeviceInterpolateEnabled", true,true)
					&& TestSettingIntRange("DeviceIRLightMode", 0, 1, true, true)
					&& TestSettingIntRange("DeviceLensFocalLength", 1, 5, false, true)
					&& TestSettingIntRange("DeviceImageProcessingAlgorithm", 0, 4,true, true);
		}
		
		/**
		 * TestSettingInt()
		 * 
		 * @param settingName The name of the setting to test (represented by a string)
		 * @param value The number to set the specified setting to
		 * 
		 * @return A boolean indicating the success or failure of the test
		 */
		private boolean TestSettingInt(String settingName, int value)
		{
			QLInt qli = new QLInt(-1);

			// Create all QLSettings variables
			initialSettings = new QLSettings();
			importedSettings = new QLSettings();
			exportedSettings = new QLSettings();
			
	
			// Add settings and export to initialSettings
			initialSettings.add(settingName);
			importedSettings.add(settingName);
			exportedSettings.add(settingName);
			qlDevice.exportSettings(initialSettings);
	
			// Import new values
			importedSettings.setValue(settingName, value);
			// The results of the import and export calls are not checked. Only the read-back
			// comparison below decides pass or fail.
			qlDevice.importSettings(importedSettings);
			qlDevice.exportSettings(exportedSettings);
			exportedSettings.getValue(settingName, qli);
	
			// Check return
			if (!qli.equals(value)) {
				this.publishProgress("<font color='#EE1420'>" + settingName + " was set to " + value
						+ " returned " + qli + "</font>");
				return false;
			}
	
			// Import old values (reset for next test)
			qlDevice.importSettings(initialSettings);
			
			this.publishProgress(settingName + " - PASSED");
			return true;
		}
		
		/** TestSettingIntRange()
		 * 
		 * @param settingName The name of the setting being tested (represented by a string)
		 * @param min The "smallest" number to which to set the setting
		 * @param max The "largest" number to which to set the setting
		 * @param testOutOfBounds A boolean indicating whether or not to also set values outside of the specified range
		 * @param testAllInBounds A boolean indicating whether to step through the whole range or to test only its middle value
		 * 
		 * @return A boolean indicating that the test was either a success or a failure
		 */
		private boolean TestSettingIntRange(String settingName, int min, int max,
				boolean testOutOfBounds, boolean testAllInBounds) 
		{
			boolean status;
			QLDouble qld = new QLDouble(-1);
			// One decimal place for the reported default. For example 50 prints as "50.0".
			DecimalFormat df = new DecimalFormat("#.0");
			
			// Create all QLSettings variables
			initialSettings = new QLSettings();
			importedSettings = new QLSettings();
			exportedSettings = new QLSettings();
			
			// Add settings and export to initialSettings
			status = initialSettings.add(settingName) && importedSettings.add(settingName)
					&& exportedSettings.add(settingName);
			// Calls chained with && are skipped once status is false. A failed initialisation is
			// reported here and then makes the first loop pass return false without touching the
			// device again.
			status = status && qlDevice.exportSettings(initialSettings);
			
			// Save initial value for future reference
			initialSettings.getValue(settingName, qld);
			double defaultValue = qld.get();
	
			// Report a failed initialization
			if(!status)
				this.publishProgress("<font color='#EE1420'>" + settingName + " Initialization Failed</font>");
	
			// If roles reversed were to occur. INVALID CASE
			if (max < min) {
				this.publishProgress("<font color='#EE1420'>INVALID RANGE</font>");
				return false;
			}
	
			// Integer division. For 0..100 the step is 100/5 + 1 = 21, so the values tried are 0,
			// 21, 42, 63 and 84. For 1..2 the step is 1, so both ends are tried. The upper bound
			// is written only when it falls on a step.
			int step = (max - min)/NUM_STEPS + 1;
			int first, last;
			
			// If only one test is requested we pick a single value in the middle of range
			if(!testAllInBounds)
			{
				// Midpoint truncated toward zero. For 1..100 this is (101 / 2.0) = 50.5, which
				// becomes 50.
				first = last = (int)((min + max)/2.0);
				// With first equal to last, a step of 1 makes the loop below run exactly once.
				step = 1;
			} else
			{
				first = min;
				last  = max;
			}
			
			// Loop through interval
			for (float i =  first; i <= last; i += step) {
				// Import new values
				status = status && importedSettings.setValue(settingName, i);
				status = status && qlDevice.importSettings(importedSettings);
				status = status && qlDevice.exportSettings(exportedSettings);
				status = status && exportedSettings.getValue(settingName, qld);
	
				// Check return
				if (!status) {
					this.publishProgress("<font color='#EE1420'>" + settingName + " FAILED [" + i
							+ "]</font>");
					return false;
				} else if (!qld.equals(i)) {
					this.publishProgress("<font color='#EE1420'>" + settingName + " was set to " + i
							+ " returned " + qld.toString() + "</font>");
					return false;
				}
			}
	
			// Check performance outside of boundaries if requested					
			if(testOutOfBounds)
			{
				// Test a low value
				float testValue = min - (int) (Math.random() * 10000);
	
				// testValue is min minus a random whole number from 0 to 9999. For min 0 it lies
				// between -9999 and 0. The check passes if the device reads back the value written,
				// or a value in range because it clamped or rejected the import.
				status = status && importedSettings.setValue(settingName, testValue);
				if (status) qlDevice.importSettings(importedSettings);
				status = status && qlDevice.exportSettings(exportedSettings);
				status = status && exportedSettings.getValue(settingName, qld);
	
				if (!status) {
					this.publishProgress("<font color='#EE1420'>" + settingName + " FAILED [" 
							+ testValue + "]</font>");
					return false;
				} else if(!qld.equals(testValue) && (qld.get() < min || qld.get() > max)) {
					this.publishProgress("<font color='#EE1420'>" + settingName + " was set to " 
							+ testValue + " returned " + qld.toString() + "</font>");
					return false;
				}
				
				// Test a high value
				testValue = max + (int) (Math.random() * 10000);
	
				// Same check above the range: max plus 0 to 9999. For max 100 that is a value from
				// 100 to 10099.
				status = status && importedSettings.setValue(settingName, testValue);
				if (status) qlDevice.importSettings(importedSettings);
				status = status && qlDevice.exportSettings(exportedSettings);
				status = status && exportedSettings.getValue(settingName, qld);
	
				if (!status) {
					this.publishProgress("<font color='#EE1420'>" + settingName + " FAILED [" 
							+ testValue + "]</font>");
					return false;
				} else if(!qld.equals(testValue) && (qld.get() < min || qld.get() > max)) {
					this.publishProgress("<font color='#EE1420'>" + settingName + " was set to " 
							+ testValue + " returned " + qld.toString() + "</font>");
					return false;
				}
			}
			else
				this.publishProgress("<font color='#FFD700'>" + settingName + 
						" skipped out-of-bounds check, due to lack of firmware support.</font>");
				
				
			// Import old values (reset for next test)
			status = status && qlDevice.importSettings(initialSettings);
			if (!status)
				return false;
	
			this.publishProgress(settingName + " - PASSED [" + min + ", " + max + "] - default = "
					+ df.format(defaultValue));
			return true;
		}
		
		/** TestSettingBool()
		 * 
		 * @param settingName The name of the setting being tested (represented by a string)
		 * @param value The value to which to set the setting
		 * @param testRange A boolean indicating whether or not to also test the opposite value
		 * 
		 * @return A boolean indicating that the test was either a success or a failure
		 */
		private boolean TestSettingBool(String settingName, boolean value, boolean testRange)
		{
			boolean status;
			QLBoolean qlb = new QLBoolean(false);
			
			// Create all QLSettings variables
			initialSettings = new QLSettings();
			importedSettings = new QLSettings();
			exportedSettings = new QLSettings();
			
			if (initialSettings.add(settingName) && importedSettings.add(settingName))
				exportedSettings.add(settingName);
			
			// Add settings, export to initialSettings and import the new value
			status = initialSettings.add(settingName) && importedSettings.add(settingName)
					&& exportedSettings.add(settingName);
			status = status && qlDevice.exportSettings(initialSettings);
			// Every device step is chained, so the first failing call skips the rest and reports a
			// single initialisation failure.
			status = status && importedSettings.setValue(settingName, value);
			status = status && qlDevice.importSettings(importedSettings);
			status = status && qlDevice.exportSettings(exportedSettings);
			
			if (!status) {
				this.publishProgress("<font color='#EE1420'>" + settingName + " FAILED INITIALIZATION</font>");
				return false;
			}
			
			status = status && exportedSettings.getValue(settingName, qlb);
			if (!status)
				return false;
			
			// Check return
			if (!qlb.equals(value)) {
				this.publishProgress("<font color='#EE1420'>" + settingName + " was set to " + value
						+ " returned " + qlb.toString() + "</font>");
				return false;
			}
			
			// Test the opposite value if requested
			if (testRange) {
				// Writing the opposite value shows the setting really changes, not only that it
				// holds the value it already had.
				boolean oppositeValue = !value;
				
				status = status && importedSettings.setValue(settingName, oppositeValue);
				status = status && qlDevice.importSettings(importedSettings);
				status = status && qlDevice.exportSettings(exportedSettings);
				
				if (!status) {
					this.publishProgress("<font color='#EE1420'>" + settingName + " FAILED INITIALIZATION</font>");
					return false;
				}
				
				status = status && exportedSettings.getValue(settingName, qlb);
				if (!status)
					return false;
				
				if (!qlb.equals(oppositeValue)) {
					this.publishProgress("<font color='#EE1420'>" + settingName + " was set to " + oppositeValue
							+ " returned " + qlb.toString() + "</font>");
					return false;
				}
			}
			
			// Import old values (reset for next test)
			qlDevice.importSettings(initialSettings);
			if (!status)
				return false;
			
			this.publishProgress(settingName + " - PASSED");
			return true;
		}
	}
		
}
