/*
 * Runs an eye-tracker calibration screen: a message-driven state machine steps through each
 * calibration target, and a custom view draws the current target or its status text. Once every
 * target is accepted, it shows per-eye scores and applies the calibration. onResume picks the
 * target count, starts the calibration and posts the first state message; each handled message
 * then sets calState, the one counter that both the handler and onDraw decode into a target index.
 * onDraw finishes the calibration when the counter reaches 2n+4, and a tap or onPause cancels it.
 */
package es.velrabex.verbo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galvodor.quicklink.QLCalibration;
import com.galvodor.quicklink.QLCalibrationScore;
import com.galvodor.quicklink.QLCalibrationTarget;
import com.galvodor.quicklink.QLCalibrationTargetStatus;
import com.galvodor.quicklink.QLEyeType;
import com.galvodor.quicklink.QLInt;

public class QuickCalFragment extends QLFragment {

    /**
     * Holds the target count n, set in onResume to 5, 9 or 16; every state threshold below is
     * derived from it.
     */
    private QLInt numTargets = new QLInt();

    /**
     * While non-empty, this text is drawn in place of the target; it is set from the polled status
     * and cleared when a poll returns 0 or 1.
     */
    private String calStatusError;
    /**
     * 2k-1 means target k is being calibrated and 2k means its status is polled, for k from 1 to
     * n; 2n+2 and above are the scoring and completion phases, and 0 means nothing is running.
     */
    private int calState = 0;
    private QLCalibration calibration = new QLCalibration();
    private QLCalibrationTarget[] calibrationTargets;
    /**
     * One score per target for each eye, filled when calState reaches 2n+2; null before that,
     * which drawScoresOnCanvas checks.
     */
    private QLCalibrationScore[] calibrateScoresLeft, calibrateScoresRight;
    private Bitmap mtarget, mLeftEye, mRightEye;
    CalView mView;

    public class CalView extends View {
        int width, height;
        Paint paint = new Paint();
        int fontSize = 20;
        /**
         * Converts 20 dp to pixels with the display density, so the text keeps the same physical
         * size on different screens.
         */
        float fontSizeDp = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, getResources()
                        .getDisplayMetrics());

        public CalView(Context context) {
            super(context);
        }

        float touched_x,touched_y;
        boolean touched = false;
        public boolean onTouchEvent(MotionEvent event) {
            touched_x = event.getX();
            touched_y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touched = true;
                    break;
                case MotionEvent.ACTION_UP:
                    touched = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touched = false;
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    touched = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touched = true;
                    break;
            }

            // A down leaves this screen once; the moves after it and lifting do not pop again.
            if(touched && event.getAction() == MotionEvent.ACTION_DOWN)
            {

                // 2n+2 is the first state after every target has been accepted (12 with 5
                // targets), so only a tap before that cancels the running calibration.
                int user_finished_calibration = numTargets.get()*2 + 2;
                if(calState < user_finished_calibration) {
                    cancelCalibration();
                }
                getActivity().getFragmentManager().popBackStack();
            }

            return true;
        }


        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            int state;

            // odd states show a target being calibrated, even states wait for its status
            if (calState % 2 == 0) {
                // Both 3 and 4 map to state 2, the second target at index 1; 0 maps to 0, which
                // draws no target.
                state = calState / 2;
            } else {
                state = (calState + 1) / 2;
            }

            width = c.getWidth();
            height = c.getHeight();
            c.drawRGB(192, 192, 192);
            // States above n belong to the scoring phase, so no single target is drawn then.
            if (state > 0 && state <= numTargets.get()) {
                // Target coordinates are percentages of the canvas; CalcPosition turns them into
                // the bitmap's top-left corner.
                int posX = CalcPosition(calibrationTargets[state - 1].x, width, mtarget.getWidth());
                int posY = CalcPosition(calibrationTargets[state - 1].y, height, mtarget.getWidth());
                if (calStatusError == null || calStatusError == "") {
                        c.drawBitmap(mtarget, posX, posY, paint);
                } else {
                    paint.setTextSize(fontSizeDp);
                    paint.setTextAlign(Paint.Align.CENTER);
                    // The status text is centred horizontally on where the target would be and
                    // placed 5/8 of the target width below its top.
                    c.drawText(calStatusError, posX
                            + (mtarget.getWidth() / 2), posY + (mtarget.getWidth()*5 / 8), paint);
                }
            }
            if (calState >= numTargets.get()*2 + 2) {
                drawScoresOnCanvas(c);
                // Each such draw allocates a new offscreen bitmap of the view's size and paints
                // the same score picture into it.
                scoresBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
                drawScoresOnCanvas(new Canvas(scoresBitmap));

                // Above 2n+3 (14 with 5 targets) the completion text is shown; the first draw at
                // 2n+4 finishes and applies the calibration, which moves calState past it.
                if (calState > numTargets.get()*2 + 3) {
                    paint.setTextSize(fontSizeDp);
                    paint.setTextAlign(Paint.Align.CENTER);
                    c.drawText(
                            getResources().getString(R.string.calibracion_completada),
                            width / 2, height * 3 / 4, paint);
                    // Runs only on the draw where calState equals 2n+4; completeCalibration bumps
                    // it to 2n+5 first, so later redraws keep the text but do not finish again.
                    if (calState == numTargets.get()*2 + 4)
                        completeCalibration();
                }
            }
        }

        /**
         * Frames the middle 80% of each axis and maps 0..100 percent coordinates into it: a target
         * at 50 on a 1000-pixel-wide view lands at x = 100 + 800*50/100 = 500, before half the
         * bitmap width is subtracted to centre it.
         */
        public void drawScoresOnCanvas(Canvas c){
            paint.setStyle(Paint.Style.STROKE);
            float l = (float) (width*0.1);
            float t = height*0.1F;
            float r = width*0.9F;
            float b = 0.9F*height;
            c.drawRect(l, t, r, b, paint);

            for (int i = 0; i < numTargets.get(); i++) {
                if(calibrationTargets == null || calibrationTargets[i] == null)
                    continue;
                double imageX=map(0,calibrationTargets[i].x,100,width*0.1,width*0.9)
                        -(mtarget.getWidth() / 2);
                double imageY=map(0,calibrationTargets[i].y,100,height*0.1,height*0.9)
                      -(mtarget.getHeight() / 2);
                c.drawBitmap(mtarget, (int)imageX, (int)imageY, paint);
                // Each eye's score is added to the target's coordinates in the same percent units,
                // so the eye marker is drawn offset from its target by that score; missing scores
                // are skipped.
                if(calibrateScoresLeft != null && calibrateScoresLeft[i] != null) {
                    final double redX=map(0,calibrationTargets[i].x + calibrateScoresLeft[i].x,100,width*0.1,width*0.9)
                            -(mLeftEye.getWidth() / 2);
                    final double redY=map(0,calibrationTargets[i].y + calibrateScoresLeft[i].y,100,height*0.1,height*0.9)
                            -(mLeftEye.getHeight() / 2);
                    c.drawBitmap(mLeftEye, (int)redX, (int)redY, paint);
                }
                if(calibrateScoresRight != null && calibrateScoresRight[i] != null) {
                    final double greenX=map(0,calibrationTargets[i].x + calibrateScoresRight[i].x,100,width*0.1,width*0.9)
                            -(mRightEye.getWidth() / 2);
                    final double greenY=map(0,calibrationTargets[i].y + calibrateScoresRight[i].y,100,height*0.1,height*0.9)
                            -(mRightEye.getHeight() / 2);
                    c.drawBitmap(mRightEye, (int)greenX, (int)greenY, paint);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The three bitmaps are decoded here, and onDraw and drawScoresOnCanvas use them, so they
        // must be loaded before the first state message arrives.
        mView = new CalView(getActivity());

        this.mtarget = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.target);
        this.mLeftEye = BitmapFactory.decodeResource(getActivity().getResources(),R.drawable.redeye);
        this.mRightEye = BitmapFactory.decodeResource(getActivity().getResources(),R.drawable.greeneye);
        return mView;
    }

    public QuickCalFragment() {
        objectName = "QuickCal";
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
    }

    Handler StateHandler;

    {
        // The no-argument Handler binds to the Looper of the thread that constructs the fragment,
        // so messages and the invalidations they trigger run on that thread.
        StateHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Each message carries the next state in arg1, which overwrites the counter before
                // it is decoded.
                calState = msg.arg1;

                int state, targetIndex;

                // odd states start calibrating a target, even states poll its status
                if (calState % 2 == 0) {
                    state = calState / 2;
                } else {
                    state = (calState + 1) / 2;
                }
                targetIndex = state - 1;



                int user_finished_calibration = numTargets.get()*2 + 2;
                if (state > 0 && state <= numTargets.get()) {
                    if (calState % 2 == 1) {


                        // On failure the calibration is cancelled, calState is reset to 0 and no
                        // further message is sent, which ends the sequence.
                        boolean result = calibration.calibrate(
                                calibrationTargets[targetIndex], 1300, false);

                        if (!result) {

                            calibration.cancel();
                            calState = 0;
                            mView.invalidate();
                            String lastError = "Calibrate Error! Code = "
                                    + calibration.getLastError();
                            myLog(lastError);
                            return;
                        }

                        // Success moves to the even polling state of the same target 500 ms later.
                        Message moveMsg = new Message();
                        calState++;
                        moveMsg.arg1 = calState;
                        StateHandler.sendMessageDelayed(moveMsg, 500);
                    } else {
                        //state==calStat/2
                        QLCalibrationTargetStatus status = calibration
                                .getTargetStatus(calibrationTargets[targetIndex]);



                        Message moveMsg = new Message();
                        // A null status records the error and steps back to the odd state, but
                        // returns without scheduling another message.
                        if(status == null) {
                            calStatusError = "Status Error: "
                                    + calibration.getLastError();
                            calState--;
                            return;
                        }

                        // Status 0 advances to the next target's odd state; 1 keeps the same even
                        // state so it is polled again. Any other value shows a code-specific text
                        // and steps back so the target is calibrated again: at calState 4, a
                        // status of 3 shows "0   -" and resends 3.
                        if(status.equals(0))
                        {
                            calState++;
                            calStatusError = "";
                        }
                        else if(status.equals(1))
                        {
                            calStatusError = "";
                        }
                        else
                        {
                            switch(status.get()){
                                case 2:
                                    calStatusError = "-   0"; break;
                                case 4:
                                    calStatusError = "-   -"; break;
                                case 3:
                                    calStatusError = "0   -"; break;
                                default:
                                    calStatusError = "? "+status; break;
                            }
                            calState--;
                        }

                        moveMsg.arg1 = calState;
                        StateHandler.sendMessageDelayed(moveMsg, 500);

                    }
                }
                 else {
                     // Reached once state passes n. With 5 targets, accepting target 5 sends 11,
                     // which becomes 12 here and triggers scoring; the 13 sent after that becomes
                     // 14, which onDraw finishes.
                     calState++;
                    if (calState == user_finished_calibration) {

                        calibrateScoresLeft = new QLCalibrationScore[ numTargets
                                .get()];
                        calibrateScoresRight = new QLCalibrationScore[ numTargets
                                .get()];
                        for (int scoreNumber = 0; scoreNumber < numTargets.get(); scoreNumber++) {
                            // QLEyeType 0 fills the left-eye array and 1 the right-eye array, with
                            // one getScoring call per target and eye.
                            calibrateScoresLeft[scoreNumber] = calibration.getScoring(
                                    calibrationTargets[scoreNumber], new QLEyeType(0));

                            calibrateScoresRight[scoreNumber] = calibration.getScoring(
                                    calibrationTargets[scoreNumber], new QLEyeType(1));
                        }

                        Message moveMsg = new Message();
                        calState++;
                        moveMsg.arg1 = calState;
                        StateHandler.sendMessageDelayed(moveMsg, 1500);
                    }
                }
                // Redraws after every handled message except the early returns above.
                mView.invalidate();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w("QL2", "onResume");
        // Calibration types 1 and 2 use 9 and 16 targets; 0 and any other value use 5.
        switch (calibrationType.get()) {
            case 0:
            default:
                numTargets.set(5);
                break;
            case 1:
                numTargets.set(9);
                break;
            case 2:
                numTargets.set(16);
        }

        // A failed start is only logged; the sequence still runs if getTargets returns targets.
        if (!calibration.start(qlDevice, calibrationType))
            Log.w("QL2",
                    "calibration.begin failed: " + calibration.getLastError());

        calibrationTargets = calibration.getTargets();
        // Without targets the state machine never starts and the view stays on its plain
        // background.
        if (calibrationTargets == null) {
            Log.w("QL2", "Error getting calibration targets "
                    + calibration.getLastError());
            return;
        }

        Message moveMsg = new Message();
        // calState is set before invalidating, so the first draw already shows target 1, 500 ms
        // before its calibration begins.
        calState=1;
        moveMsg.arg1 = 1;
        mView.invalidate();
        StateHandler.sendMessageDelayed(moveMsg, 500);
        Log.w("QL2", "started state machine");

    }

    @Override
    public void onPause() {
        super.onPause();
        calibration.cancel();
        // onResume starts the steps again from the first target
        StateHandler.removeCallbacksAndMessages(null);

        // The host activity must be a CalibracionActivity; when its getEsComando returns true, the
        // activity is finished as well.
        CalibracionActivity p=(CalibracionActivity)getActivity();
        if(p.getEsComando()) {
            p.finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void cancelCalibration() {

        // At calState 0 nothing is running, either because the machine never started or because a
        // failed calibrate call reset it.
        if (calState > 0) {
            calibration.cancel();
        }

    }

    private void completeCalibration() {

        // Incremented before finishing so that the equality check in onDraw at 2n+4 cannot call
        // this twice.
        calState++;
        boolean result = calibration.finish();

        // applyCalibration is only attempted when finish succeeds; the device is marked calibrated
        // and the result saved only when both succeed.
        if (result && qlDevice.applyCalibration(calibration)) {
            isCalibrated = true;
            loadedCalibration = calibration;
            saveCalibration(calibration);
        }
        else {
        Log.w("QL2",
                "Failed to complete the calibration, calibration error:"
                        + calibration.getLastError() + "\n qlDevice error:"
                        + qlDevice.getLastError());


        }

        CalibracionActivity p=(CalibracionActivity)getActivity();
        if(p.getEsComando()) {
            p.finish();
        }

    }

    /**
     * Converts a percent position to pixels and subtracts half the bitmap size so the bitmap is
     * centred there: 50 on a 1000-pixel axis with a 64-pixel bitmap gives 500 - 32 = 468.
     */
    private int CalcPosition(float p, int total, int dim) {
        return (int) ((p * total) / 100.0) - dim / 2;
    }

    /**
     * Linearly rescales num from [min, max] to [min2, max2]; callers here always pass 0 and 100,
     * so maxMin is never zero.
     */
    private double map(double min, double num, double max, double min2, double max2) {
        double numMinMin=num-min;
        double max2Min2=max2-min2;
        double maxMin=max-min;
        return min2+(max2Min2)*(numMinMin)/(maxMin);
    }
}
