package es.velrabex.verbo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.galvodor.quicklink.QLDevice;

public class CalibracionActivity extends Activity {

  private static final int initialScaleFactor = 5;
  private boolean esComando = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Initial setup, the layout contains the 2 buttons and the fragmentGrid
    // The fragment grid is where we add/remove fragments whenever there's a
    // switch between fragments from one of the 2 buttons
    setContentView(R.layout.activity_tab_main);
    buttonListenersInit();

    // Any non-null COMANDO extra starts quick calibration directly and marks the activity as a
    // command launch. Otherwise the calibration fragment is shown.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      if (extras.getString("COMANDO") != null) {
        esComando = true;
        CalibrationFragment frag = new CalibrationFragment();
        toggleFragment(frag);
        frag.startQuickCalComand();
      } else {
        showCalibrationOnClick();
      }
    } else {
      showCalibrationOnClick();
    }
    Log.d("", "Initialization complete!");
  }

  private void buttonListenersInit() {
    View btnCalibration = this.findViewById(R.id.btnCalibration);
    btnCalibration.setOnClickListener(v -> showCalibrationOnClick());

    View btnEyeControl = this.findViewById(R.id.btnEyeControl);
    btnEyeControl.setOnClickListener(v -> showEyeControlOnClick());

    Log.d("", "Button listeners setup!");
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.d("QL2", "onPause of TabMainActivity");

    // Stop all QuickLink devices while the activity is paused
    QLDevice.stopAll();
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d("QL2", "onResume of TabMainActivity");
    if (QLFragment.qlDevice != null) {
      QLFragment.qlDevice.start();
    }
  }

  public void showCalibrationOnClick() {
    CalibrationFragment callFragment = new CalibrationFragment();
    toggleFragment(callFragment);
  }

  public void showEyeControlOnClick() {
    LiveViewFragment eyeCFragment = new LiveViewFragment();
    toggleFragment(eyeCFragment);
  }

  /**
   * Every toggle replaces fragmentGrid; each one after the first adds a back-stack entry, so Back
   * returns to the previous fragment, and from the first one closes the activity.
   */
  public void toggleFragment(Fragment toFragment) {
    Log.d("", "*** Toggling Fragment! ***");
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.replace(R.id.fragmentGrid, toFragment);
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

    // Add this transaction to the back stack so it can be reversed/removed
    // when we toggle back
    if (getFragmentManager().findFragmentById(R.id.fragmentGrid) != null)
      ft.addToBackStack(null);

    ft.commit();
  }

  /**
   * True only when the activity was launched with the COMANDO extra.
   */
  public boolean getEsComando() {
    return esComando;
  }

}
