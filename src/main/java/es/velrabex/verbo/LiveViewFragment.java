package es.velrabex.verbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.galvodor.quicklink.QLFrameData;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Vector;

public class LiveViewFragment extends QLFragment {
	// A fragment containing a simple view.
	CameraSurfaceView m_surfaceView = null;

	public LiveViewFragment() {
		super();
		objectName = "LiveView";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		m_surfaceView = new CameraSurfaceView(getActivity());
		return m_surfaceView;
	}

	@Override
	public void onResume() {
		super.onResume();
		m_surfaceView.onResumeSurfaceView();
	}

	@Override
	public void onPause() {
		super.onPause();
		m_surfaceView.onPauseSurfaceView();
	}

	class CameraSurfaceView extends SurfaceView implements Runnable,
			SurfaceHolder.Callback
	{
		// surface view config
		int pupilSizeRadiusMM = 4;
		/**
		 * The radius is a pixel count equal to 4 mm on this display.
		 */
		float pupilSizeRadiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,
					pupilSizeRadiusMM, getResources().getDisplayMetrics());

		// image scaling method
		float scaleHeight = 1.0f;
		Matrix m_scaleMatrix = new Matrix();
		Matrix m_drawMatrix = new Matrix();
		int m_width = 0;
		int m_height = 0;

		// drawing related fields
		Thread thread = null;
		SurfaceHolder surfaceHolder = null;
		volatile boolean running = false;
		Paint paint = null;

		// surface view methods
		public CameraSurfaceView(Context context) {
			super(context);
			paint = new Paint();
			surfaceHolder = this.getHolder();
			surfaceHolder.addCallback(this);
		}

		void onResumeSurfaceView() {
			Log.d("QL2", "LiveViewFragment: onResumeSurfaceView()");
		}

		void onPauseSurfaceView() {
			Log.d("QL2", "LiveViewFragment: onPauseSurfaceView()");
			running = false;
			boolean retry = true;
			// The join is retried after an interrupt until the render loop has seen running=false
			// and exited, so the surface is not drawn to after pause. Before the first surface
			// change there is no thread to join.
			while (retry && thread != null) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void run() {
			// used to calculate frames per second
			Vector<Long> deltaTimes = new Vector<Long>();
			DecimalFormat df = new DecimalFormat("#");
			float txtSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
					getResources().getDisplayMetrics());
			String fpsString = "~10";

			long lastFrameTime = 0;
            int lastFrameNumber = 0;
			int numFrames = 0;
			Bitmap rawBitmap = null;
			byte[] rgbaArray = null;
			Bitmap scaledBitmap = null;
			Bitmap bitmapToDraw = null;

			while (true) {
				if (running == false) {
					break;
				}

				if (isStarted == false) {
					continue;
				}

				QLFrameData frame = qlDevice.getFrame(1000);

				if (null == frame) {
					continue;
				}

                // compare frame number to detect repeated frames
                if (frame.imageData.frameNumber == lastFrameNumber) {
                    Log.d("QL2 sameFrame", "Same frame returned, frameNumber: " + frame.imageData.frameNumber);
                }
                lastFrameNumber = frame.imageData.frameNumber;

				long time = SystemClock.elapsedRealtime();
				// The FPS shown is the mean of up to the last 10 frame intervals, recomputed every
				// 10th frame. Ten intervals summing to 1000 ms give an avg of 100 ms and the text
				// "10". The first frame only seeds lastFrameTime.
				if (0 != lastFrameTime) {
					deltaTimes.addElement(time - lastFrameTime);
					if (deltaTimes.size() > 10) {
						deltaTimes.remove(0);
					}

					numFrames++;
					numFrames = numFrames % 10;
					if (0 == numFrames) {
						int sum = 0;
						for (int i = 0; i < deltaTimes.size(); ++i) {
							sum += deltaTimes.get(i);
						}
						float avg = (float) sum / deltaTimes.size();
						Log.d("QL2 fps", "sum: " + sum + ", deltaTimes.size(): "
								+ deltaTimes.size());
						double fps = 1000.0 / avg;
						fpsString = df.format(fps);
					}
				}
				lastFrameTime = time;

				// compute eye detector outputted pupil coordinates
				int pupilRightX = 0;
				int pupilRightY = 0;
				int pupilLeftX = 0;
				int pupilLeftY = 0;
				boolean pupilsFound = false;

				Log.d("QL2", "frame.imageData.scaleFactor: " +
					frame.imageData.scaleFactor);
				// The image is drawn only when pixel data is present, both sizes are positive and
				// scaleFactor >= 1. The negated >= also routes a NaN scaleFactor to the skip path.
				if (null == frame || null == frame.imageData
						|| null == frame.imageData.pixelData
						|| (frame.imageData.width <= 0)
						|| (frame.imageData.height <= 0)
						|| !(frame.imageData.scaleFactor >= 1.0)) {
					// When scaleFactor < 1 no image is drawn, only the pupil circles, with
					// coordinates mapped from frame size to view size.
					if ((null != frame) && (frame.imageData.scaleFactor < 1.0)) {
						// scale coordinates
						int w = m_surfaceView.getWidth();
						int h = m_surfaceView.getHeight();
						int fw = frame.imageData.width;
						int fh = frame.imageData.height;

						pupilsFound = true;
						if ((w == 0) || (h == 0) || (fw == 0) || (fh == 0)) {
							pupilsFound = false;
						}
						else {
							// x is mirrored, y is only scaled
							double viewWidth = w;
							// For example, w=1080 and fw=540 give scaleX 2, so pupil.x 100 lands
							// at 1080-200=880, mirrored like the image.
							double scaleX = (float) w / fw;
							double scaleY = (float) h / fh;
							pupilRightX = (int)(viewWidth - frame.rightEye.pupil.x * scaleX);
							pupilRightY = (int)(frame.rightEye.pupil.y * scaleY);
							pupilLeftX = (int)(viewWidth - frame.leftEye.pupil.x * scaleX);
							pupilLeftY = (int)(frame.leftEye.pupil.y * scaleY);
						}
					}
					else {
						if (null != frame) {
							// nothing to display for this frame
							lastFrameTime = time;
							continue;
						}
						else {
							Log.d("QL2", "frame was null: " + qlDevice.getLastError());
							lastFrameTime = time;
							continue;
						}
					}
				} else {
					// display image frame
					ByteBuffer alpha8Buffer = null;
					int imageWidth = 0;
					int imageHeight = 0;

					// The frame's own pixel buffer is used directly only when it fits the view.
					// Dropping rawBitmap here forces the bitmap and the matrix to be rebuilt if
					// larger frames return.
					if ((m_width >= frame.imageData.width)
							&& (m_height >= frame.imageData.height)) {
						// no image transformation needs to be applied
						if (rawBitmap != null) {
							rawBitmap.recycle();
							rawBitmap = null;
						}
						alpha8Buffer = frame.imageData.pixelData;
						imageWidth = frame.imageData.width;
						imageHeight = frame.imageData.height;
					} else {
						// scale the image down

						// if we don't have a rawBitmap or if the size of rawBitmap
                        // is different from the current frame size
						if ((null == rawBitmap)
								|| ((rawBitmap.getWidth() != frame.imageData.width)
								|| (rawBitmap.getHeight() != frame.imageData.height))) {
							// make bitmap
							if (rawBitmap != null) {
								rawBitmap.recycle();
							}
							rawBitmap = Bitmap.createBitmap(frame.imageData.width,
									frame.imageData.height, Bitmap.Config.ALPHA_8);
							// match the dimensions of the scaled image to the
							// dimensions represented by the m_scaleMatrix
							calculateMatrix(frame.imageData.width, frame.imageData.height);
						}
						// copy current 8 bit frame pixel data to bitmap
						rawBitmap.copyPixelsFromBuffer(frame.imageData.pixelData);
						// scale bitmap to fit smaller view
						scaledBitmap = Bitmap.createBitmap(rawBitmap, 0, 0,
								frame.imageData.width, frame.imageData.height,
								m_scaleMatrix, false);

						// get the scaled dimensions
						imageWidth = scaledBitmap.getWidth();
						imageHeight = scaledBitmap.getHeight();
					}

					// bitmap to buffer to Bitmap to buffer is expensive
					// try to minimize the number of these conversions as possible

					// prepare buffer to use to create final Bitmap
					int numPixels = imageWidth * imageHeight;
					int length = numPixels * 4;
					rgbaArray = new byte[length];
					ByteBuffer rgbaBuffer = ByteBuffer.wrap(rgbaArray);
					if (null == alpha8Buffer) {
						// The alpha bytes are copied into the last quarter of the same array that
						// receives the RGBA output, so no second buffer is needed. This works
						// because the expansion below writes pixel i to bytes 4i..4i+3 while
						// unread input starts at 3N+i+1, which is always higher (3N+i+1 > 4i+3 for
						// i < N).
						rgbaBuffer.position(length * 3 / 4);
						alpha8Buffer = rgbaBuffer.slice();
						// copy pixel data into ByteBuffer
						alpha8Buffer.rewind();
						try {
							scaledBitmap.copyPixelsToBuffer(alpha8Buffer);
						}
						catch (Exception error) {
							// don't output bitmap
							lastFrameTime = time;
							continue;
						}
					}

					if (scaledBitmap != null) {
						// avoid wasting memory
						scaledBitmap.recycle();
						scaledBitmap = null;
					}

					// copy alpha8Buffer to RGBA ARGB8888 bitmap
					alpha8Buffer.rewind();
					rgbaBuffer.rewind();

					byte[] argbByteArray = rgbaBuffer.array();
					int argbBufferOffset = rgbaBuffer.arrayOffset();

					// For the slice made above, arrayOffset() is its start position in rgbaArray,
					// so indexing from alpha8Offset reads the copied alpha bytes rather than the
					// start of the array.
					byte[] alpha8ByteArray = alpha8Buffer.array();
					int alpha8Offset = alpha8Buffer.arrayOffset();
					int arrayIndex = 0;
					// Each 8-bit grey value becomes opaque grey. The bytes are written R,G,B,A
					// because copyPixelsFromBuffer on ARGB_8888 expects that memory order, and -1
					// is 0xFF, full alpha.
					for (int i = 0; i < numPixels; ++i) {
						byte alpha8 = alpha8ByteArray[alpha8Offset + i];
						byte alpha = -1;
						byte red = alpha8;
						byte green = alpha8;
						byte blue = alpha8;
						int index = argbBufferOffset + arrayIndex;
						argbByteArray[index] = red;
						argbByteArray[index + 1] = green;
						argbByteArray[index + 2] = blue;
						argbByteArray[index + 3] = alpha;
						arrayIndex += 4;
					}

					// paint the ARGB8888 bitmap
					Log.v("QL2 ImageMetrics", "scaledWidth: " + imageWidth +
						", scaledHeight: " + imageHeight);
					// The output bitmap is reused across frames and is reallocated only when the
					// scaled size changes.
					if ((bitmapToDraw == null) ||
							(bitmapToDraw.getWidth() != imageWidth) ||
							(bitmapToDraw.getHeight() != imageHeight)) {
						if (bitmapToDraw != null) {
							bitmapToDraw.recycle();
						}
						bitmapToDraw = Bitmap.createBitmap(imageWidth, imageHeight,
								Bitmap.Config.ARGB_8888);
					}
					// copy from ByteBuffer into the bitmap
					bitmapToDraw.copyPixelsFromBuffer(rgbaBuffer);
				}

				Surface surface = surfaceHolder.getSurface();
				if (surface.isValid()) {
					Canvas canvas = surfaceHolder.lockCanvas();

					int offset_x = 0;
					int offset_y = 0;
					if (pupilsFound) {
						canvas.drawColor(Color.BLACK);

						paint.setFlags(Paint.ANTI_ALIAS_FLAG);
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(2.0f);

						if (frame.rightEye.found) {
							paint.setColor(Color.RED);
							canvas.drawCircle(pupilRightX,
									pupilRightY,
									pupilSizeRadiusPx,
									paint);
						}

						if (frame.leftEye.found) {
							paint.setColor(Color.CYAN);
							canvas.drawCircle(pupilLeftX,
									pupilLeftY,
									pupilSizeRadiusPx,
									paint);
						}

						paint.setTextSize(txtSize);
						paint.setColor(Color.WHITE);
						paint.setStrokeWidth(0.0f);

						canvas.drawText(fpsString, offset_x + 30, offset_y + 90, paint);
					} else {
						if (bitmapToDraw != null) {
							canvas.drawColor(Color.BLACK);
							int x_spacing = canvas.getWidth() - bitmapToDraw.getWidth();
							offset_x = (x_spacing / 2);
							int y_spacing = canvas.getHeight() - bitmapToDraw.getHeight();
							offset_y = (y_spacing / 2);

							// reverse the direction of the image
							m_drawMatrix.reset();
							// The translate followed by the -1 x scale maps bitmap x to offset_x +
							// width - x, so the image is drawn mirrored but still inside the
							// centred area.
							m_drawMatrix.postTranslate(-offset_x-bitmapToDraw.getWidth(),
									offset_y);
							m_drawMatrix.postScale(-1, 1);
							canvas.drawBitmap(bitmapToDraw, m_drawMatrix, paint);

							float scale = Math.min(
									Math.min((float)m_width/frame.imageData.width, (float)m_height/frame.imageData.height), 1.0f);
							// Integer division: each cross spans a tenth of the bitmap height, for
							// example 48 px for a 480 px bitmap.
							double pupilSizeRadiusPixels = bitmapToDraw.getHeight()/10;
							// draw cross
							paint.setFlags(Paint.ANTI_ALIAS_FLAG);
							paint.setStyle(Paint.Style.STROKE);
							if (frame.rightEye.found) {
								// The pupil x is mirrored to match the flipped bitmap. For
								// example, with fw=640, scale 1, offset_x 100 and pupil.x 200, the
								// cross is drawn at x=540.
								double translated_x = offset_x+scale*(frame.imageData.width-frame.rightEye.pupil.x);
								double translated_y = offset_y+scale*(frame.rightEye.pupil.y);
								paint.setColor(Color.RED);
								canvas.drawLine((float)(translated_x-pupilSizeRadiusPixels/2), (float)translated_y,(float)(translated_x+pupilSizeRadiusPixels/2), (float)translated_y, paint);
								canvas.drawLine((float)translated_x, (float)(translated_y-pupilSizeRadiusPixels/2), (float)translated_x, (float)(translated_y+pupilSizeRadiusPixels/2), paint);
							}
							if (frame.leftEye.found) {
								double translated_x = offset_x+scale*(frame.imageData.width-frame.leftEye.pupil.x);
								double translated_y = offset_y+scale*(frame.leftEye.pupil.y);
								paint.setColor(Color.CYAN);
								canvas.drawLine((float)(translated_x-pupilSizeRadiusPixels/2), (float)translated_y,(float)(translated_x+pupilSizeRadiusPixels/2), (float)translated_y, paint);
								canvas.drawLine((float)translated_x, (float)(translated_y-pupilSizeRadiusPixels/2), (float)translated_x, (float)(translated_y+pupilSizeRadiusPixels/2), paint);
							}
							paint.setTextSize(txtSize);
							paint.setColor(Color.WHITE);
							paint.setStrokeWidth(0.0f);
							canvas.drawText(fpsString, offset_x + 30, offset_y + 90, paint);
						}
					}
					surfaceHolder.unlockCanvasAndPost(canvas);
				}

				lastFrameTime = time;
			}
		}

		public void plotCross(Bitmap bmp, int width, int height, int x, int y, int color) {
			int b_width = bmp.getWidth();
			int b_height = bmp.getHeight();

			int xleft = width/2;
			int yleft = height/2;

			// avoid going outside the extremes
			int diff = 0;
			int margin_l_x = 0;
			int margin_r_x = 0;
			// The margins shorten the arms so the loop starts and ends inside the bitmap. With x=3
			// and width 10, xleft is 5 and the margin is 2, so columns 0..7 are drawn.
			if (x < xleft) {
				diff = xleft-x;
				margin_l_x = diff;
			} else {
				if (x > (b_width-xleft)) {
					diff = x-(b_width-xleft);
					margin_r_x = diff;
				}
			}
			int margin_l_y = 0;
			int margin_r_y = 0;
			if (y < yleft) {
				diff = yleft-y;
				margin_l_y = diff;
			} else {
				if (y > (b_height-yleft)) {
					diff = y-(b_height-yleft);
					margin_r_y = diff;
				}
			}

			// draw cross
			for(int i = -xleft+margin_l_x; i < xleft-margin_r_x; ++i) {
				int x_new = x+i;
				if ((x_new>=0) && (y>=0) && (x_new<b_width) && (y<b_height)) {
					bmp.setPixel(x_new, y, color);
				}
			}
			for(int i = -yleft+margin_l_y; i < yleft-margin_r_y; ++i) {
				int y_new = y+i;
				if ((x>=0) && (y_new>=0) && (x<b_width) && (y_new<b_height)) {
					bmp.setPixel(x, y_new, color);
				}
			}
		}

		void calculateMatrix(int width, int height) {
			// With a zero size the matrix is left unchanged and the frame is scaled by whatever it
			// already holds.
			if ((m_width==0) || (m_height==0) || (width==0) || (height==0)) {
				Log.d("QL2 Matrix", "m_width: " + m_width + ", m_height: " +
						m_height + ", frameWidth: " + width + ", frameHeight: " +
						height + ", ERROR!");
				// avoid crash
				return;
			}
			float ratio_x = (float)m_width/width;
			float ratio_y = (float)m_height/height;
			Log.d("QL2 Matrix", "w: " + m_width + ", h: " +
					m_height + ", frameWidth: " + width + ", frameHeight: " +
					height + ", ratio_x: " + ratio_x + ", ratio_y: " + ratio_y);
			// The smaller ratio keeps the whole frame inside the view with its aspect ratio
			// intact. A 640x480 frame in a 480x800 view gives 0.75 and 2.0, so it is scaled by
			// 0.75 to 480x360. The scale replaces the one of an earlier frame size.
			m_scaleMatrix.reset();
			if (ratio_x<ratio_y) {
				// screen_width is the lesser ratio, increase h, w = screen_width
				m_scaleMatrix.postScale(ratio_x, ratio_x);
			} else {
				// screen_height is the lesser ratio, increase w, h = screen_height
				m_scaleMatrix.postScale(ratio_y, ratio_y);
			}
		}

		// surface view is ready to be used
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d("QL2 surfaceCreated", "surfaceCreated");
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.d("QL2 surfaceChanged", "surfaceChanged");
			m_width = width;
			m_height = height;
			// The render thread starts here rather than in surfaceCreated, so m_width and m_height
			// hold the surface size before the first frame is scaled. A later change first ends
			// the thread an earlier one started.
			onPauseSurfaceView();
			running = true;
			thread = new Thread(this);
			thread.start();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d("QL2 surfaceDestroyed", "surfaceDestroyed");
		}
	}

}
