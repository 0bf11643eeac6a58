/*
 * Runs a looper thread that sets up a USB device, sends commands to it, and passes its connection
 * to two reader threads. Each action is chosen by a message's what code. The caller starts the
 * thread, calls WaitTilReady, then posts to the handler from getHandler: codes 3 to 6 register
 * callback handlers, 7 sets up the hardware and reports to the alert handler, 15 and 9 start and
 * stop it, 16 sends a command, and 8 tears it all down. When eyetechMessages.EyeOnAir_Platform is
 * set, commands go through EyeOnAirCommand, the hardware steps just return 1, and status codes are
 * in the 200s.
 */
package com.galvodor.quicklink;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

class ServiceSim extends Thread 
{
	/**
	 * Static, so every instance shares it. Each constructor resets it to null, and run sets it
	 * before publishing mLooper.
	 */
	private static Handler ThisThreadHandler= null;
	private ReadPipeData   mPipeData;
	private ReadPipeVideo  mPipeVideo;
	private Handler   mAlertHandler;
	
	private Context   mMainContext;
	/**
	 * Endpoint 0 of the claimed interface, used for outgoing commands. The readers get endpoints 1
	 * and 2 of the same interface.
	 */
	private UsbEndpoint mEP;
	
	/**
	 * Status text of the last setup, cleanup or send, carried as obj in the alert and result
	 * messages.
	 */
	private String    mErrStr;
	/**
	 * Permission state: -1 while a request is pending, 0 when denied or after cleanup, 1 when
	 * granted. initUsbHardware asks again whenever it is 0 or less.
	 */
	private int       mUSBPermision;
	private UsbManager    mManager;
	private UsbDeviceConnection mUsbDeviceConnection;
	private UsbInterface   mInterface;
	
	private static PendingIntent mPermissionIntent;
	private static final String ACTION_USB_PERMISSION ="com.galvodor.quicklink.USB_PERMISSION";
	
	private static EyeOnAirCommand m_eyeonairCommand;
	private Handler           mResultHandler;
	private Looper            mLooper;
	
	private ETClient        m_etclient;
	
	ServiceSim()
	{
		ThisThreadHandler= null;
		mPipeData        = null;
		mPipeVideo       = null;
		mAlertHandler    = null;
		mMainContext     = null;
		mEP              = null;
		mUSBPermision    = -1;
		mUsbDeviceConnection = null;
		mInterface  = null;
		mEP         = null;
		mLooper     = null;
		mResultHandler=null;
		if(eyetechMessages.EyeOnAir_Platform)
		{
			m_etclient = null;
			m_eyeonairCommand = null;
		}
	}
	
	@Override
	public void run()
	{
		super.run();
		Thread.currentThread().setName("Message Handler");
		// The looper must exist before ThreadHandler is built, because a Handler binds to the
		// current thread's looper.
		Looper.prepare();
		
		if(eyetechMessages.EyeOnAir_Platform)
		{
			this.m_etclient = new ETClient();
			if(this.m_etclient != null)
			{
                 m_eyeonairCommand = new EyeOnAirCommand(this, this.m_etclient);
			}
		}
		ThisThreadHandler= new ThreadHandler(this);
		try
		{
			// The readers are created and started once per instance. On EyeOnAir they share the
			// same ETClient as the command object.
			if (mPipeData == null)
			{
				if(eyetechMessages.EyeOnAir_Platform)
					mPipeData = new ReadPipeData(m_etclient);
				else
					mPipeData = new ReadPipeData();
				mPipeData.start();
			}
			if (mPipeVideo == null)
			{
				if(eyetechMessages.EyeOnAir_Platform)
					mPipeVideo= new ReadPipeVideo(m_etclient);
				else
					mPipeVideo= new ReadPipeVideo();
				mPipeVideo.start();
			}

			// mLooper is set only after the handler and readers exist, so a caller released by
			// notifyAll already gets a non-null handler from getHandler.
			synchronized (this) 
			{
				mLooper= Looper.myLooper();
				notifyAll();
			}
			
			// Blocks here handling messages until the looper is quit, which eyetechAPI.cleanup
			// does.
			Looper.loop();
		} 
		catch (Exception e) 
		{
		} 
	}

	Handler getHandler()
	{
		return ThisThreadHandler;
	}

    /**
     * Blocks the caller until run publishes its looper. The loop re-checks after each wakeup, and
     * an interrupt does not end the wait.
     */
    void WaitTilReady()
    {
    	synchronized (this) 
    	{
			while (mLooper == null) 
			{
				try 
				{
					wait();
				} catch (InterruptedException ie) 
				{
				}
			}
		}
    }
	
	private static class ThreadHandler extends Handler
	{
		private ServiceSim m_serviceSim;
		private ThreadHandler(ServiceSim serviceSim)
		{
			m_serviceSim = serviceSim;
		}
		
	    /**
	     * Each code is tested by its own if, so a message takes at most one branch. Codes with no
	     * branch, such as 0, do nothing.
	     */
	    @Override
	    public void handleMessage(Message msg)
	    {
	       if(m_serviceSim == null) return; 
	    	   
	       // set data callback handler
	       if(msg.what == 3)
	       {
	    	   if(m_serviceSim.mPipeData != null)
	    	   {
	    	        m_serviceSim.mPipeData.DataCallBackHandler = (Handler) msg.obj;
	    	        if(eyetechMessages.EyeOnAir_Platform)
					   m_serviceSim.mPipeData.DataCallBackClient = m_serviceSim.m_etclient;
	    	   }
	       }

	       // set result handler
	       if(msg.what == 4)
	       {
	    	   m_serviceSim.mResultHandler = (Handler) msg.obj;
	    	   if(m_eyeonairCommand != null && eyetechMessages.EyeOnAir_Platform)
	    		   m_eyeonairCommand.SetResultHandler(m_serviceSim.mResultHandler);
	    	   if (m_serviceSim.mPipeData != null)
	    		   m_serviceSim.mPipeData.ResultCallBackHandler = (Handler) msg.obj;
	       }
	       
	       // set video callback handler
	       if(msg.what == 5)
	       {
	    	   if(m_serviceSim.mPipeVideo != null)
	    	   {
	    		   m_serviceSim.mPipeVideo.VideoCallBackHandler = (Handler) msg.obj;
	    	       if(eyetechMessages.EyeOnAir_Platform)
					   m_serviceSim.mPipeVideo.VideoCallBackClient = m_serviceSim.m_etclient;
	    	   }
	       }
	       
	       // set alert handler
	       if (msg.what == 6) 
	       {
	    	   m_serviceSim.mAlertHandler = (Handler) msg.obj;
	       }
	       
	       // initialize hardware and report the result to the alert handler
	       if (msg.what == 7) 
	       {
		       Message s;
		       s = new Message();
	    	   // Setup runs synchronously on this thread, so a start message (15) posted after it
	    	   // is handled only once setup has finished.
	    	   m_serviceSim.mMainContext = (Context) msg.obj;
	    	   int done;
	    	   if(eyetechMessages.EyeOnAir_Platform)
	    		   done= m_serviceSim.initEyeOnAirHardware();
	    	   else
	    	       done= m_serviceSim.initUsbHardware();
		       // initUsbHardware returns 0 when the device is missing, permission is denied, or
		       // opening or claiming fails, and 1 when ready. A 0 is posted as what 10 (204 on
		       // EyeOnAir) and any other value as 2 (205). Because initEyeOnAirHardware returns 1,
		       // the EyeOnAir path always posts 205.
		       if (done==0) 
		       {
		    		   if(eyetechMessages.EyeOnAir_Platform)
		    			   s.what = 204;
		    		   else
		    		       s.what= 10;
		    	   }
		       else 
		       {
		    	   if(eyetechMessages.EyeOnAir_Platform)
		    		   s.what= 205;
		    	   else
		    	       s.what = 2;
		       }
		       s.obj = m_serviceSim.mErrStr;

		       if (m_serviceSim.mAlertHandler != null)
	    	      m_serviceSim.mAlertHandler.sendMessage(s);
		   }
		   
		   // clean up hardware and report to the alert handler
		   if (msg.what == 8) 
		   {
	    	   // The report is sent after cleanup, so on the USB path mErrStr carries the text set
	    	   // by cleanupUsbHardware. The context is dropped last.
	    	   Message s = null;
	    	   if(eyetechMessages.EyeOnAir_Platform)
	    		   m_serviceSim.cleanupEyeOnAirHardware();
	    	   else
	    	       m_serviceSim.cleanupUsbHardware();
	    	   if (m_serviceSim.mAlertHandler != null)
	    	   {
	    		       s = m_serviceSim.mAlertHandler.obtainMessage();
	    		       s.obj = m_serviceSim.mErrStr;
	    		       if(eyetechMessages.EyeOnAir_Platform)
	    		    	   s.what = 206;
	    		       else
	    		           s.what = 19;
	    		       m_serviceSim.mAlertHandler.sendMessage(s);
		       }
		       m_serviceSim.mMainContext = null;
	       }
		   
		   // USB permission granted
		   if (msg.what == 11) 
		   {
				// Marks permission as granted, so the next initUsbHardware skips the permission
				// request.
				m_serviceSim.mUSBPermision= 1;
		   }
		   
		   // stop hardware
		   if (msg.what == 9) 
		   {
			   if(eyetechMessages.EyeOnAir_Platform)
				   m_serviceSim.StopEyeOnAirHardware();
			   else
			       m_serviceSim.StopUSBHardware();
		   }
		   // start hardware
		   if (msg.what == 15) 
		   {
			   if(eyetechMessages.EyeOnAir_Platform)
				   m_serviceSim.StartEyeOnAirHardware();
			   else
			       m_serviceSim.StartUSBHardware();
		   }
		   
		   // send command through the EyeOnAir client
		   if (msg.what == 203) 
		   {
			   // Needs the EyeOnAirCommand created in run. Its return text becomes mErrStr, and no
			   // result message is posted on this path.
			   byte[] outputBuffer = (byte[])msg.obj;
			   EtMessage data = new EtMessage(ByteBuffer.wrap(outputBuffer));
			   m_serviceSim.mErrStr = m_eyeonairCommand.Send(data);
		   }
		    
		   // send command over USB, split into bulk transfers
		   if (msg.what == 16) 
		   {
			   byte[] outputBuffer = (byte[])msg.obj;
			   // The frame size comes from the array length, not from msg.arg1.
			   int length = outputBuffer.length;
			   EtMessage data = new EtMessage(ByteBuffer.wrap(outputBuffer));
			   data.GetId();
			   if (m_serviceSim.mUsbDeviceConnection != null && m_serviceSim.mInterface != null && m_serviceSim.mEP != null) 
			       {
					 try
			         {
					   int iVal;
					   int iPart;
					   byte buffer[] = new byte[16384];
					   // Wraps the command as frame type 2 with id 0. iPart starts at the full
					   // frame size, length plus the 16-byte header and 2-byte trailer, and counts
					   // the bytes still to send.
					   byte frame[] = (new eyetechFrame()).NewFrame(outputBuffer, length, 2,0);
					   iVal= 0;
					   iPart= length + 16 + 2;
					   m_serviceSim.mErrStr= "Send ok";
					   // Sends chunks of at most 16384 bytes with a 2000 ms timeout, advancing by
					   // the count each transfer reports. For example, a 40000-byte command gives
					   // a 40018-byte frame sent as 16384, 16384 and 7250. A negative count stops
					   // with a failure text; a zero count stops early with "Send ok".
					   do
					   {
						    int iRes;
						    if(iPart < 16384)
						    	iRes= iPart;
						    else
						    	iRes= 16384;
						    System.arraycopy(frame, iVal, buffer, 0, iRes);
						    iRes= m_serviceSim.mUsbDeviceConnection.bulkTransfer(m_serviceSim.mEP, buffer,iRes, 2000);
						    if(iRes < 0)
						    {
						    	m_serviceSim.mErrStr= "Bulk Transfer failed.";
						    	break;
						    }
						    else if(iRes == 0)
						    {
						    	m_serviceSim.mErrStr= "Send ok";
						    	break;
						    }
						    else
						    {
						       iVal+= iRes;
						       iPart-= iRes;
						    }						   
					   } 
					   while(iPart > 0);
			         } catch (Exception e) 
			         {
				        m_serviceSim.mErrStr="Send Command Failed.";
			         }
			       } 
			       else 
			       {
			    	   m_serviceSim.mErrStr = "Connection Not Configured.";
			       }
			   // Only the USB path reports the send outcome, as what 17 with mErrStr.
			   if(m_serviceSim.mResultHandler != null && !eyetechMessages.EyeOnAir_Platform)
			   {
				    Message resultMessage = new Message();
				    resultMessage.what = 17;
				    resultMessage.obj = m_serviceSim.mErrStr;
				    m_serviceSim.mResultHandler.sendMessage(resultMessage);
			   }
		   }   
	    }
	}
	
	int initUsbHardware()
	{
		// Depends on mMainContext, which message 7 sets just before calling this.
		UsbManager manager = (UsbManager)mMainContext.getSystemService(Context.USB_SERVICE);
		mManager= manager;
		HashMap<String, UsbDevice> connectionMap = manager.getDeviceList();
		UsbDevice device = null;
		Iterator<UsbDevice> deviceIterator = connectionMap.values().iterator();
		// Keeps the last device, in iteration order, that matches both IDs.
		while (deviceIterator.hasNext()) 
		{
			UsbDevice connectedDevice = deviceIterator.next();
			int vendorId = connectedDevice.getVendorId();
			int productId = connectedDevice.getProductId();
			if (vendorId == 8263) 
			{
				if (productId == 2393) 
				{
					device = connectedDevice;
				}
			}
		}

		if (device == null) 
		{
			mErrStr = "USB device not found";
			return 0;
		}
		// A granted flag from earlier skips the request. Otherwise the receiver is registered and
		// this thread polls every 100 ms until the receiver sets the flag to 0 or 1. If an
		// exception ends this block early, only a flag of exactly 0 stops setup below.
		if (mUSBPermision <= 0) 
		{
			IntentFilter filter;
			try 
			{
				mPermissionIntent = PendingIntent.getBroadcast(mMainContext, 0,
						new Intent(ACTION_USB_PERMISSION), 0);
				filter = new IntentFilter(ACTION_USB_PERMISSION);
				mMainContext.registerReceiver(mUsbReceiver, filter);
				mUSBPermision = -1;
				this.mManager.requestPermission(device, mPermissionIntent);
				// wait for the permission receiver to answer
				while (mUSBPermision < 0) 
				{
					this.sleep(100);
				}
			} 
			catch (Exception e1) 
			{				
			}
			if (mUSBPermision == 0) 
			{
				mErrStr = "access permissions denied to device";
				return 0;
			}
		}
		// An existing connection is reused. Interface 0 is claimed with force set to true, which
		// lets Android detach a kernel driver holding it.
		if (mUsbDeviceConnection == null) 
		{
			mUsbDeviceConnection = manager.openDevice(device);
		}
		if (mUsbDeviceConnection == null) 
		{
			mErrStr = "Unable to open device connection";
			return 0;
		}
		if (mInterface == null)
		{
			mInterface = device.getInterface(0);
		}
		if (mUsbDeviceConnection.claimInterface(mInterface, true) == false) 
		{
			mErrStr = "Claim interface failed";
			return 0;
		}
		// The data and video readers get endpoints 1 and 2 on the same connection and interface.
		mEP = mInterface.getEndpoint(0);
		if (mPipeData != null) 
		{
			mPipeData.m_usbDeviceInterface = mInterface;
			mPipeData.m_usbDeviceConnection = mUsbDeviceConnection;
			mPipeData.m_usbEndpoint = mInterface.getEndpoint(1);
		}
		if (mPipeVideo != null) 
		{
			mPipeVideo.m_usbDeviceInterface = mInterface;
			mPipeVideo.m_usbDeviceConnection = mUsbDeviceConnection;
			mPipeVideo.m_usbEndpoint = mInterface.getEndpoint(2);
		}
		mErrStr = "USB device Ready";
		return 1;
	}

	int initEyeOnAirHardware()
	{
		return 1;
	}
	
	/**
	 * Stops both readers and drops the endpoint, connection and interface references. The
	 * permission flag goes to 0, so the next initUsbHardware requests permission again.
	 */
	int cleanupUsbHardware()
	{
		mErrStr = "USB device not found";
		if(mPipeVideo != null)
		{
		   mPipeVideo.cleanup();
		}

        if(mPipeData != null)
        {
		   mPipeData.cleanup();
        }
	
		mEP= null;
		if (mUsbDeviceConnection != null) 
		{
			mUsbDeviceConnection= null;
		}
		mInterface = null;
		mUSBPermision = 0;
		mPermissionIntent = null;
		mManager = null;
		return 1;
	}

	int cleanupEyeOnAirHardware()
	{
		return 1;
	}

	
	/**
	 * The stop command (internal 2) must go out before the connection and interface are cleared,
	 * since SendInternalCmd sends nothing once they are null. mEP is left set.
	 */
	int StopUSBHardware()
    {
    	SendInternalCmd(2);
    	if(mUsbDeviceConnection != null && mInterface != null)
    	{
		   mPipeData.m_usbDeviceInterface = null;
		   mPipeVideo.m_usbDeviceInterface = null;   	
		   mPipeData.m_usbDeviceConnection = null;
		   mPipeVideo.m_usbDeviceConnection = null;
		   mPipeData.m_usbEndpoint = null;
		   mPipeVideo.m_usbEndpoint = null;
		   mInterface= null;
		   mUsbDeviceConnection= null;
    	}
   	   return 1;
    }

	int StopEyeOnAirHardware()
    {
   	   return 1;
    }

	
	/**
	 * Sends internal command 1. It has no effect until initUsbHardware has set up the connection,
	 * interface and endpoint.
	 */
	int StartUSBHardware()
    {
		SendInternalCmd(1);
		return 1;
    }

	int StartEyeOnAirHardware()
    {
		return 1;
    }

	
	/**
	 * Builds a type-1 frame with id 0 whose payload is the low byte of iCmd, 19 bytes in all, and
	 * sends it on the command endpoint with a 500 ms timeout.
	 */
	void SendInternalCmd(int iCmd)
	{
		byte  iIntCmd[]  = new byte[4];
		if(mUsbDeviceConnection != null&& mInterface!= null && mEP != null) 
		{
			iIntCmd[0]= (byte)iCmd;
			// only the command byte is sent as payload
			int iLen= 1;
			byte frame[] = (new eyetechFrame()).NewFrame(iIntCmd, iLen, 1,0);
		    mUsbDeviceConnection.bulkTransfer(mEP, frame,iLen + 16 + 2, 500);
		}
	}
	
	/**
	 * Registered by initUsbHardware. It turns the permission broadcast into the flag that its
	 * polling loop waits on, treating a missing extra as denied.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() 
	{
	    public void onReceive(Context context, Intent intent) 
	    {
	        String action = intent.getAction();
	        if (ACTION_USB_PERMISSION.equals(action)) 
	        {
	            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
	            {
	            	mUSBPermision= 1;
	            }
	            else
	            {
	            	mUSBPermision= 0;
	            }
	        }
	    }
	};
}
