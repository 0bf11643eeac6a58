/*
 * Data-side reader thread for the ReadPipe loop, with two sources. In USB mode the base loop hands
 * each complete frame to FilterFrame, which wraps the frame's length, type and data in a Message
 * and routes it to one of two Handlers. In client mode the base loop calls ReceiveFrame about
 * every 23 ms. ReceiveFrame polls DataCallBackClient and repackages the returned ETFrameData as a
 * QLFrameData for the data Handler. The Handler and client fields are assigned by the owner after
 * construction.
 */
package com.galvodor.quicklink;

import android.util.Log;

import com.galvodor.etclientapi.ETFrameData;

class ReadPipeData extends ReadPipe {
	
	ETClient DataCallBackClient = null;

	@Override
	protected void FilterFrame(eyetechFrame frm) {
		android.os.Message ms = new android.os.Message();
		ms.arg1 = frm.GetFrameDataLength();
		ms.arg2 = frm.GetFrameType();
		ms.obj = frm.GetFrameData();
		ms.what = 50;
		
		// Type 2 frames go to the data Handler with what 50. Every other type is re-tagged what 18
		// and goes to the result Handler. When the target Handler is null, the message is
		// discarded.
		if(frm.GetFrameType()==2)
		{
			if( DataCallBackHandler != null )
				DataCallBackHandler.sendMessage(ms);
		}
		else
		{
			ms.what = 18;
			if( ResultCallBackHandler != null )
				ResultCallBackHandler.sendMessage(ms);
		}
	}
	
	@Override
	protected void ExceptionHandler(Exception ex) {
		Log.e("ReadPipe2", "Main loop exception - " + ex);
	}

	//Data handler
    android.os.Handler DataCallBackHandler = null;
    
    //Result handler
    android.os.Handler ResultCallBackHandler = null;
	
    /**
     * Only runs in the ETClient polling mode. It does nothing until DataCallBackClient is set.
     */
    @Override
    protected void ReceiveFrame() {
		
    	if(DataCallBackClient==null)
    	{
    		Log.println(Log.ASSERT,"QL2", "DataCallBackClient None");
    		return;
    	}
    	
    	// A null result means no frame is waiting; the next poll, about 23 ms later, tries again.
    	ETFrameData newFrame = DataCallBackClient.getNextFrame();
    	
    	//No new frame yet
    	if(newFrame == null)
    		return;
		
    	QLFrameData qlNewFrame = new QLFrameData(); 
		
		// Only tracking results and image metadata are copied below; no pixel data travels in this
		// path.
		qlNewFrame.imageData.pixelData = null;
		
		qlNewFrame.leftEye.calibrated = newFrame.leftEye.calibrated;
		qlNewFrame.leftEye.found = newFrame.leftEye.found;
		qlNewFrame.leftEye.pupilDiameter = newFrame.leftEye.pupilDiameter;
		
		qlNewFrame.leftEye.pupil.x = newFrame.leftEye.pupil.x;
		qlNewFrame.leftEye.pupil.y = newFrame.leftEye.pupil.y;
		
		qlNewFrame.leftEye.glint0.x = newFrame.leftEye.glint0.x;
		qlNewFrame.leftEye.glint0.y = newFrame.leftEye.glint0.y;
		
		qlNewFrame.leftEye.glint1.x = newFrame.leftEye.glint1.x;
		qlNewFrame.leftEye.glint1.y = newFrame.leftEye.glint1.y;
		
		qlNewFrame.leftEye.gazePoint.x = newFrame.leftEye.gazePoint.x;
		qlNewFrame.leftEye.gazePoint.y = newFrame.leftEye.gazePoint.y;
		
		qlNewFrame.rightEye.calibrated = newFrame.rightEye.calibrated;
		qlNewFrame.rightEye.found = newFrame.rightEye.found;
		qlNewFrame.rightEye.pupilDiameter = newFrame.rightEye.pupilDiameter;
		
		qlNewFrame.rightEye.pupil.x = newFrame.rightEye.pupil.x;
		qlNewFrame.rightEye.pupil.y = newFrame.rightEye.pupil.y;
		
		qlNewFrame.rightEye.glint0.x = newFrame.rightEye.glint0.x;
		qlNewFrame.rightEye.glint0.y = newFrame.rightEye.glint0.y;
		
		qlNewFrame.rightEye.glint1.x = newFrame.rightEye.glint1.x;
		qlNewFrame.rightEye.glint1.y = newFrame.rightEye.glint1.y;
		
		qlNewFrame.rightEye.gazePoint.x = newFrame.rightEye.gazePoint.x;
		qlNewFrame.rightEye.gazePoint.y = newFrame.rightEye.gazePoint.y;
		
		qlNewFrame.weightedGazePoint.valid = newFrame.weightedGazePoint.valid;
		qlNewFrame.weightedGazePoint.x = newFrame.weightedGazePoint.x;
		qlNewFrame.weightedGazePoint.y = newFrame.weightedGazePoint.y;	
		qlNewFrame.weightedGazePoint.leftWeight = newFrame.weightedGazePoint.leftWeight;
		qlNewFrame.weightedGazePoint.rightWeight = newFrame.weightedGazePoint.rightWeight;
		
		qlNewFrame.focus = newFrame.focus;
		
		qlNewFrame.distance = newFrame.distance;

		qlNewFrame.imageData.frameNumber = newFrame.imageData.frameNumber;
		qlNewFrame.imageData.width = newFrame.imageData.width;
		qlNewFrame.imageData.height = newFrame.imageData.height;
		qlNewFrame.imageData.timestamp = newFrame.imageData.timestamp;
		qlNewFrame.imageData.gain = newFrame.imageData.gain;
		qlNewFrame.imageData.scaleFactor = newFrame.imageData.scaleFactor;
		
		android.os.Message msg = new android.os.Message();
        msg.obj = qlNewFrame;
        // Client-mode messages use what 201 and carry a QLFrameData. USB-mode messages instead
        // carry the frame's raw data in obj, with length and type in arg1 and arg2.
        msg.what = 201;
    
        if(DataCallBackHandler!=null)
            DataCallBackHandler.sendMessage(msg);    
        else
        	Log.i("QL2", "Data Callback-null ");
	}
	
	ReadPipeData(ETClient etclient) {
		super("Read Pipe for(EyeOnAir-Data)", etclient);
		
		// The client passed here only puts the base loop into polling mode; it is not used as
		// DataCallBackClient.
		DataCallBackClient = null;
	}
	
	ReadPipeData() {
		super("Read USB Pipe (Data)");
	}
}
