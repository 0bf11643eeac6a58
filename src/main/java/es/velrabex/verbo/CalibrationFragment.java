/*
 * Calibration tab: shows the shared scores bitmap, lets the user pick a 5-, 9- or 16-point
 * calibration, and opens the calibration screens. The start button stores the chosen type as code
 * 0, 1 or 2 in the inherited calibrationType and replaces the fragment container with a
 * QuickCalFragment. The update button opens an UpdateCalFragment the same way, and both go on the
 * back stack. onResume refreshes the image and enables update and save only while isCalibrated
 * holds, and save writes the static scores bitmap as a timestamped PNG.
 */
package es.velrabex.verbo;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CalibrationFragment extends QLFragment
{

    public CalibrationFragment()
    {
        objectName = "Calibration";
    }


    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs when this fragment comes back from the back stack, so a bitmap set in
        // the meantime gets shown; with no bitmap the view keeps whatever it already shows.
        if( scoresBitmap != null ) {
            Log.w( "QL2", "bitmap found!" );
            imageView.setImageBitmap( scoresBitmap );
            imageView.invalidate();
        }

        // Updating and saving both rely on an existing calibration, so both buttons stay disabled
        // until isCalibrated is true; this is checked again on every resume.
        buttonUpdateCal.setEnabled( isCalibrated );
        buttonUpdateCal.invalidate();

        buttonSaveScoreRender.setEnabled( isCalibrated );
        buttonSaveScoreRender.invalidate();

    }

    ImageView imageView;

    RadioGroup radioGroupCalType;
    RadioButton radio5pt, radio9pt, radio16pt;

    Button buttonUpdateCal;
    Button buttonSaveScoreRender;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.calibration_tab, container, false);
        imageView = view.findViewById( R.id.imageView1 );


        radioGroupCalType = view.findViewById( R.id.radioGroupCalType );
        radio5pt = view.findViewById( R.id.radio5pt );
        radio9pt = view.findViewById( R.id.radio9pt );
        radio16pt = view.findViewById( R.id.radio16pt );

        radio5pt.setSelected( true );

        Button startQuickCalButton = view.findViewById( R.id.buttonStartCal );
        buttonUpdateCal = view.findViewById( R.id.buttonUpdateCal );
        buttonSaveScoreRender = view.findViewById( R.id.buttonSaveScoreRender );

        startQuickCalButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQuickCal();
            }
        });

        buttonUpdateCal.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdateCal();
            }
        });

        buttonSaveScoreRender.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pattern gives a two-digit year, month and day, then 24-hour time to the
                // second, so names sort by time; two saves in the same second get the same name
                // and the second overwrites the first file.
                String fname =
                        new SimpleDateFormat( "yyMMdd_HHmmss" ).format( new Date());

                savePicture( QLFragment.scoresBitmap, "CalScore_" + fname + ".png" );
            }
        });

        return view;
    }

    /**
     * Writes bm as PNG into the public Pictures directory. PNG is lossless, so the quality value
     * 85 is ignored. The file is closed and any exception is printed, not passed to the caller.
     */
    private void savePicture( Bitmap bm, String imgName ) {
        File imageFile = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), imgName );

        // try-with-resources closes the stream whether compression succeeds or throws.
        try (OutputStream fout = new FileOutputStream( imageFile )) {

            bm.compress( Bitmap.CompressFormat.PNG, 85, fout);
            fout.flush();

            // Make the saved image visible in the gallery
            Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
            mediaScanIntent.setData( Uri.fromFile( imageFile ));
            this.getActivity().sendBroadcast( mediaScanIntent );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void startQuickCal() {


        // With no button checked this returns -1, which matches no id, so the else branch picks
        // code 2, the 16-point type.
        int radioCalTypeSelected = radioGroupCalType.getCheckedRadioButtonId();

        if( radio5pt.getId() == radioCalTypeSelected ) {
            calibrationType.set( 0 );
        } else if( radio9pt.getId() == radioCalTypeSelected ) {
            calibrationType.set( 1 );
        } else {
            calibrationType.set( 2 );
        }

        QuickCalFragment calFragment = new QuickCalFragment();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace( R.id.fragment_container, calFragment);
        // The back-stack entry lets Back pop QuickCalFragment and restore this tab, which then
        // runs onResume again.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Starts a 5-point quick calibration without reading the radio group, so it does not depend on
     * this fragment's views.
     */
    void startQuickCalComand() {
        calibrationType.set( 0 );

        QuickCalFragment calFragment = new QuickCalFragment();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace( R.id.fragment_container, calFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Leaves calibrationType at whatever value it last held.
     */
    void startUpdateCal() {

        UpdateCalFragment calFragment = new UpdateCalFragment();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace( R.id.fragment_container, calFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

}
