/*
 * Wraps a ServiceSim thread and drives it only by posting messages to its handler. initialize must
 * run first: it starts the thread, registers the four callback handlers, posts hardware setup and
 * then start. stop, sendCommand, setHandler and cleanup all use the handler that initialize
 * obtained. One looper handles the messages in posting order, so each request takes effect after
 * those posted before it.
 */
package com.galvodor.quicklink;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class eyetechAPI 
{
	private ServiceSim mService;
	private Handler    mServiceHandler;
	private Handler    mDataHandler;
	private Handler    mVideoHandler;
	private Handler    mResultHandler;
	private Handler    mAlertHandler;
	private int        mServiceReady;

	eyetechAPI(Handler DataHandler, Handler VideoHandler, Handler ResultHandler, Handler Alerthandler)
	{
		mDataHandler   = DataHandler;   
		mVideoHandler  = VideoHandler;
		mResultHandler = ResultHandler;
		mAlertHandler  = Alerthandler;
		mServiceReady  = 0;
		mService       = null; 
	}
	
	int initialize(Context AppContext)
	{
		if(mService == null)
		{
		   mService   = new ServiceSim();
		   mServiceHandler          = null;
		   mService.start();
		   mService.WaitTilReady();
		}
		
		while(mServiceHandler == null)
		{
			mServiceHandler= mService.getHandler();
		}
       
		Message msg;
		try 
		{
			// data handler
			msg= mServiceHandler.obtainMessage();
			msg.what = 3;
			msg.obj= mDataHandler;
			mServiceHandler.sendMessage(msg);
			
			// video handler
			msg= mServiceHandler.obtainMessage();
			msg.what = 5;
			msg.obj= mVideoHandler;
			mServiceHandler.sendMessage(msg);
			
			// result handler
			msg= mServiceHandler.obtainMessage();
			msg.what = 4;
			msg.obj= mResultHandler;
			mServiceHandler.sendMessage(msg);

			// alert handler
			msg= mServiceHandler.obtainMessage();
			msg.what = 6;
			msg.obj= mAlertHandler;
			mServiceHandler.sendMessage(msg);
			
			// hardware initialization
			msg= mServiceHandler.obtainMessage();
			msg.what = 7;
			msg.obj= AppContext;
			mServiceHandler.sendMessage(msg);
		} 
		catch (Exception e) 
		{
			Log.e("eyetechAPI", "Message block exception - " + e);
			return 0;
		}
		// Returns 1 once the messages are posted. The setup outcome arrives later on the alert
		// handler, not in this value.
		mServiceReady= 1;
		start(AppContext);
		return mServiceReady;
	}
	
	void start(Context AppContext)
	{
		if(mServiceReady == 1)
		{
			Message msg;
			msg = mServiceHandler.obtainMessage();
			msg.what = 15;
			msg.obj= AppContext;
		    mServiceHandler.sendMessage(msg);
		}
	}
	
	void stop()
	{
		// Acts once after initialize and clears the ready flag, so start does nothing until
		// initialize runs again.
		if(mServiceReady == 1)
		{
		   Message msg;
		   msg= mServiceHandler.obtainMessage();
		   msg.what = 9;
		   mServiceHandler.sendMessage(msg);
		   mServiceReady= 0;
		}
	}
	
	void cleanup()
	{
		stop();
		mServiceReady= 0;
		if(mServiceHandler != null)
		{
			// Cleanup (8) is posted before the alert handler is cleared, so its report still
			// reaches the old handler.
			Message msg;
		    msg= mServiceHandler.obtainMessage();
		    msg.what = 8;
		    mServiceHandler.sendMessage(msg);
			msg= mServiceHandler.obtainMessage();
			msg.what = 6;
			msg.obj= null;
			mServiceHandler.sendMessage(msg);
			msg= mServiceHandler.obtainMessage();
			msg.what = 4;
			msg.obj= null;
			mServiceHandler.sendMessage(msg);
			msg= mServiceHandler.obtainMessage();
			msg.what = 5;
			msg.obj= null;
			mServiceHandler.sendMessage(msg);
			msg= mServiceHandler.obtainMessage();
			msg.what = 3;
			msg.obj= null;
			mServiceHandler.sendMessage(msg);
			// Message 0 has no branch in ServiceSim and only marks the end of the queue. It leaves
			// the queue only after every earlier message has been handled, so quitting the looper
			// afterwards loses nothing.
			msg= mServiceHandler.obtainMessage();
			msg.what= 0;
			msg.obj= null;
			mServiceHandler.sendMessage(msg);
			// wait until the queued messages have been handled
			while(mServiceHandler.hasMessages(0));
			mServiceHandler.getLooper().quit();
			mServiceHandler= null;
		}
		mService= null;
	}
	
	void setHandler(int id, Handler HandlerRef)
	{
		Message msg;
		msg= mServiceHandler.obtainMessage();
		msg.what = id;
		msg.obj= HandlerRef;
		mServiceHandler.sendMessage(msg);
	}
	
	/**
	 * buffersize is put in arg1, but ServiceSim sends the whole array. The array is posted by
	 * reference, so changes made before the looper handles it are what get sent.
	 */
	void sendCommand(byte buffer[], int buffersize)
	{
		Message msg;
		msg = mServiceHandler.obtainMessage();
		
		if(eyetechMessages.EyeOnAir_Platform)
		{
			msg.what = 203;
		}
		else
		{
		   msg.what = 16;
		}
		
		msg.arg1= buffersize;
		msg.obj= buffer;
		mServiceHandler.sendMessage(msg);
	}
}
