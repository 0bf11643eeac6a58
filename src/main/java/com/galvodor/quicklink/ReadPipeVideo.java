/*
 * Video-side reader thread. In USB mode each complete frame is sent to VideoCallBackHandler as a
 * what-50 message carrying length, type and data, and is discarded while that Handler is null.
 */
package com.galvodor.quicklink;

import android.util.Log;

class ReadPipeVideo extends ReadPipe {
	
	@Override
	protected void FilterFrame(eyetechFrame frm) {
		android.os.Message ms = new android.os.Message();
		ms.arg1 = frm.GetFrameDataLength();
		ms.arg2 = frm.GetFrameType();
		ms.obj = frm.GetFrameData();
		ms.what = 50;
		if( VideoCallBackHandler != null )
			VideoCallBackHandler.sendMessage(ms);
	}

	//Video handler
    android.os.Handler VideoCallBackHandler = null;
	//Video client
    ETClient VideoCallBackClient = null;
	
	@Override
	protected void ExceptionHandler(Exception ex) {
		Log.e("ReadPipe3", "Main loop exception - " + ex);
	}

	// Video frames are not fetched from the client; this only idles.
	@Override
	protected void ReceiveFrame() {
    	// In client mode each pass of the base loop idles here for 10 s. An interruption is logged
    	// and passed to ExceptionHandler instead of ending the thread.
    	try {
			Thread.sleep(10000);
		} 
		catch(Exception ex){
			Log.i("QL2", "ReceiveFrame-video: exception occured in sleep");
			ExceptionHandler(ex);
		}
	}

	ReadPipeVideo() {
		super("Read USB Pipe (Video)");
	}
	
	ReadPipeVideo(ETClient etclient) {
		super("Read Pipe for(EyeOnAir Video)", etclient);
	}
}
