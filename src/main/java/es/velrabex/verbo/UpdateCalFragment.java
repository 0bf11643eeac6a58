/*
 * Shows a centre target while an eye tracker is read, corrects the loaded calibration by how far
 * each eye's gaze falls from that target, and draws the result. onResume puts the target at the
 * centre and posts the first message to StateHandler. Each handleMessage call advances calState
 * and posts itself again 500 ms later, until onPause clears the queue. calState, calStatusError,
 * the target and the two per-eye scores are shared between that handler and CalView.onDraw, which
 * reads them on each invalidate. A press on the view pops the back stack.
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

import com.galvodor.quicklink.QLCalibrationScore;
import com.galvodor.quicklink.QLCalibrationTarget;
import com.galvodor.quicklink.QLEyeType;
import com.galvodor.quicklink.QLFrameData;
import com.galvodor.quicklink.QLInt;

public class UpdateCalFragment extends QLFragment {

    /**
     * Decoded in onCreateView; onDraw and drawScoreOnCanvas read their sizes to centre them, so
     * the view must be created before any draw.
     */
    private Bitmap mtarget;
    private Bitmap mLeftEye;
    private Bitmap mRightEye;

    /**
     * Read only in onDraw, where numTargets*2+3 is the state the machine must pass before the
     * completion text is drawn.
     */
    private QLInt numTargets = new QLInt();

    /**
     * Step of the state machine: 1 right after resume, 2 while waiting for both eyes near the
     * centre, 3 once the bias is applied, then 4, where it stays while redraws go on.
     */
    private int calState = 0;

    /**
     * Null or empty means the target is drawn; any other text is drawn in its place.
     */
    private String calStatusError;

    /**
     * Target and gaze positions are in percent of the view, 0 to 100 on each axis, as the centre
     * check and the map calls in drawScoreOnCanvas assume.
     */
    private QLCalibrationTarget calibrationTarget = new QLCalibrationTarget();
    /**
     * x and y hold the eye's gaze minus the target and score their Euclidean length; filled in
     * state 2 and drawn from state 3.
     */
    private QLCalibrationScore calibrateScoreLeft = new QLCalibrationScore();
    private QLCalibrationScore calibrateScoreRight = new QLCalibrationScore();

    public UpdateCalFragment () {
        super();
        objectName = "UpdateCal";
    }

    /**
     * Built without a Looper argument, so handleMessage runs on the Looper of the thread that
     * constructed the fragment.
     */
    Handler StateHandler = new Handler() {
        // Reassigned on each state-2 tick; no other step reads it.
        QLFrameData frame;

        public void handleMessage(Message msg) {
            // state is processed every 500 ms
            calState = msg.arg1;
            // One tick passes after resume before any frame is checked.
            if(calState == 1) {
                calState++;

            } else if(calState == 2) { // waiting for settle
                // check to see if eyes are in frame, without waiting on the main thread for one
                frame = qlDevice.getFrame(0);
                // Cleared on each state-2 tick, so the target comes back as soon as a frame has
                // both eyes, even while the gaze is still off centre.
                calStatusError = "";
                // A null frame, an invalid weighted gaze point or a missing eye keeps the state at
                // 2. The text set here is drawn by onDraw in place of the target until a frame
                // with both eyes comes.
                if (frame == null || !(frame.weightedGazePoint.valid) || !frame.leftEye.found || !frame.rightEye.found) {
                    if (frame != null) {
                        // First match wins: a found left eye gives "0   -" whatever the right eye
                        // shows, the right eye alone gives "-   0", and neither gives "-   -".
                        if (frame.leftEye.found)
                            calStatusError = "0   -";
                        else if (frame.rightEye.found)
                            calStatusError = "-   0";
                        else
                            calStatusError = "-   -";

                        // draw this on the screen
                    }
                    else {
                        // With no frame at all, the device's last error text is shown instead.
                        calStatusError = qlDevice.getLastError().toString();
                    }
                }
                // do a check to see if they are close to center
                else if (Math.abs(50.0 - frame.weightedGazePoint.x) <  25.0
                        && Math.abs(50.0 - frame.weightedGazePoint.y) < 25.0) {
                    // Each offset is the eye's gaze minus the target. Example: left gaze (53, 48)
                    // against (50, 50) gives x 3, y -2 and score sqrt(9 + 4) ≈ 3.61.
                    calibrateScoreLeft.x = (float) frame.leftEye.gazePoint.x - calibrationTarget.x;
                    calibrateScoreLeft.y = (float) frame.leftEye.gazePoint.y - calibrationTarget.y;
                    calibrateScoreRight.x = (float) frame.rightEye.gazePoint.x - calibrationTarget.x;
                    calibrateScoreRight.y = (float) frame.rightEye.gazePoint.y - calibrationTarget.y;
                    calibrateScoreLeft.score = (float) Math.sqrt(calibrateScoreLeft.x * calibrateScoreLeft.x + calibrateScoreLeft.y * calibrateScoreLeft.y);
                    calibrateScoreRight.score = (float) Math.sqrt(calibrateScoreRight.x * calibrateScoreRight.x + calibrateScoreRight.y * calibrateScoreRight.y);

                    // do the calibration calculation now
                    if(!loadedCalibration.addBias(new QLEyeType(0), -calibrateScoreLeft.x, -calibrateScoreLeft.y) ||
                            !loadedCalibration.addBias(new QLEyeType(1), -calibrateScoreRight.x, -calibrateScoreRight.y)) {
                        Log.w("QL2", "addBias failed: " + loadedCalibration.getLastError());
                    }

                    // Applied even when addBias reported a failure; the failure is only logged.
                    qlDevice.applyCalibration(loadedCalibration);

                    // Only this line leaves state 2, so the bias is applied once per resume.
                    calState++;
                }
            } else if(calState == 3) {
                // Moves 3 to 4; no branch handles 4, so from then on ticks only redraw.
                calState++;
            }
            // schedule the animation every 500 ms.
            mView.invalidate();

            // A new message carries the current state, because handleMessage reloads calState from
            // arg1; without this post the machine stops.
            Message msgd = new Message();
            msgd.arg1 = calState;
            StateHandler.sendMessageDelayed(msgd, 500);
        }
    };

    CalView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new CalView(getActivity());

        mtarget = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.target);
        mLeftEye = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.redeye);
        mRightEye = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.greeneye);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w("QL2", "onResume");

        // start off on the center
        calibrationTarget.x = (float) 50.0;
        calibrationTarget.y = (float) 50.0;

        // schedule the animation every 500 ms.
        Message msg = new Message();
        // Each resume restarts at state 1, so the settle check and the bias run again.
        calState = 1;
        msg.arg1 = calState;
        // Draws the target at once instead of waiting for the first tick.
        mView.invalidate();
        StateHandler.sendMessageDelayed(msg, 500);
        Log.w("QL2", "started state machine");
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts the steps again
        StateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Turns a percentage of scale into the left or top pixel of an item lenScaled wide centred on
     * it. Example: pos 50, scale 1080, lenScaled 100 gives 540 - 50 = 490.
     */
    private int CalcPosition(float pos, int scale, int lenScaled) {
        // percentage x scale is value
        return (int)((pos*scale)/100.0) - lenScaled/2;
    }

    /**
     * Maps s linearly from a1..a2 onto b1..b2; callers here always map 0..100 onto 0..width or
     * 0..height, so s 25 with width 1080 gives 270.
     */
    private double map(double a1, double a2, double b1, double b2, double s)
    {
        return b1 + ((s - a1) * (b2 - b1)) / (a2 - a1);
    }

    public class CalView extends View {

        /**
         * Set at the start of each onDraw and read by drawScoreOnCanvas, which must run after
         * them.
         */
        int width;
        int height;

        Paint paint = new Paint();
        int fontSize = 20;
        /**
         * 20 dp turned into pixels for the text size; at a density of 2.0 that is 40 px.
         */
        float fontSizeDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, getResources().getDisplayMetrics());

        float touched_x;
        float touched_y;
        boolean touched = false;

        public CalView(Context context) {
            super(context);
        }

        /**
         * A press pops the back stack once and leaves the screen; the drag after it pops no more.
         * Returning true keeps the rest of the gesture coming here.
         */
        public boolean onTouchEvent(MotionEvent event) {

            touched_x = event.getX();
            touched_y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touched = true;
                    break;
                case MotionEvent.ACTION_MOVE:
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
            }
            // For a second finger getAction() returns ACTION_POINTER_DOWN with index bits, so only
            // the first finger's press pops the back stack.
            if(touched && event.getAction() == MotionEvent.ACTION_DOWN) {
                getActivity().getFragmentManager().popBackStack();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            width = canvas.getWidth();
            height = canvas.getHeight();
            canvas.drawRGB(0xc0, 0xc0, 0xc0);

            // get the calibration point
            int calX = CalcPosition(calibrationTarget.x, width, mtarget.getWidth());
            int calY = CalcPosition(calibrationTarget.y, height, mtarget.getWidth());

            // The text is centred on where the target's centre would be, with its baseline 5/8 of
            // the bitmap width below the target's top edge.
            if(calStatusError != null && calStatusError != "") {
                paint.setTextSize(fontSizeDp);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(calStatusError, calX + mtarget.getWidth()/2, calY + mtarget.getWidth()*5/8, paint);
            }
            else {
                canvas.drawBitmap(mtarget, calX, calY, paint);
            }

            // From state 3 the target is drawn again, centred by its real height, with a marker at
            // each eye's gaze point.
            if (calState >= 3) {
                drawScoreOnCanvas(canvas);

                // Example: if numTargets held 0, the threshold is 3, so state 4 shows the
                // completion text at three quarters of the height.
                if (calState > numTargets.get()*2+3) {

                    paint.setTextSize(fontSizeDp);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(getResources().getString(R.string.calibracion_completada), width / 2, height*3/4, paint);
                }
            }

        }

        public void drawScoreOnCanvas(Canvas canvas) {
            // Each bitmap is centred on its point: the target at its percentage and each eye at
            // the target plus that eye's offset, which is the gaze point itself. Example: target x
            // 50 plus left offset 3 on a 1080-wide view maps to 572.4, then half the bitmap width
            // is subtracted.
            double mappedTargetX = map(0, 100, 0, width, calibrationTarget.x);
            double mappedTargetY = map(0, 100, 0, height, calibrationTarget.y);
            canvas.drawBitmap(mtarget, (int) (mappedTargetX - mtarget.getWidth() / 2), (int) (mappedTargetY - mtarget.getHeight() / 2), paint);

            double mappedLeftX = map(0, 100, 0, width,  calibrationTarget.x + calibrateScoreLeft.x);
            double mappedLeftY = map(0, 100, 0, height, calibrationTarget.y + calibrateScoreLeft.y);
            canvas.drawBitmap(mLeftEye, (int) (mappedLeftX - mLeftEye.getWidth() / 2), (int) (mappedLeftY - mLeftEye.getHeight() / 2), paint);

            double mappedRightX = map(0, 100, 0, width,  calibrationTarget.x + calibrateScoreRight.x);
            double mappedRightY = map(0, 100, 0, height, calibrationTarget.y + calibrateScoreRight.y);
            canvas.drawBitmap(mRightEye, (int) (mappedRightX - mRightEye.getWidth() / 2), (int) (mappedRightY - mRightEye.getHeight() / 2), paint);
        }

    }
}
