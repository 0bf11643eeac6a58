package com.galvodor.quicklink;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Background thread that reads frames from a USB endpoint, or polls an
 * ETClient when one is set, and hands them to the inheriting class.
 */
abstract class ReadPipe extends Thread {

	// PRIVATE/HIDDEN MEMBERS

	private String m_threadName;
	private eyetechFrame m_frame = null;
	private volatile boolean m_canceled = false;
	private Object m_killSync;

	UsbInterface m_usbDeviceInterface = null;
	UsbEndpoint m_usbEndpoint = null;
	UsbDeviceConnection m_usbDeviceConnection = null;

	protected ETClient m_etclient;

	/* Create a ReadPipe */
	ReadPipe(String threadName) {
		m_threadName = threadName;
		m_killSync = new Object();
		m_etclient = null;
	}

	ReadPipe(String threadName, ETClient etclient) {
		m_threadName = threadName;
		m_killSync = new Object();

		m_etclient = etclient;
	}

	/**
	 * With an ETClient set, this only calls ReceiveFrame every 23 ms plus the call's own time, and
	 * the USB fields are ignored. Without one, it waits in 100 ms steps until all three USB fields
	 * are set.
	 */
	@Override
	public void run() {

		super.run();

		try {
			Thread thread = Thread.currentThread();
			thread.setName(m_threadName);

			m_frame = new eyetechFrame();
			byte[] buffer = new byte[16384];

			while (m_canceled == false) {
				if (m_etclient != null) {
					sleep(23);

					ReceiveFrame();
					continue;
				}

				if (m_usbDeviceInterface == null
						|| m_usbDeviceConnection == null
						|| m_usbEndpoint == null) {
					sleep(100);
					continue;
				}

				// Blocks for up to 2000 ms. Only a positive status counts as bytes received. Zero
				// or negative results are skipped and the loop tries again.
				int status = m_usbDeviceConnection.bulkTransfer(m_usbEndpoint,
						buffer, buffer.length, 2000);
				if (status > 0) {
					m_frame.AddBuffer(buffer, status);

					// A frame can span several transfers, so bytes are collected until
					// eyetechFrame reports a complete frame; one transfer can also hold several.
					while (m_frame.IsFrameReady() == 1) {
						FilterFrame(m_frame);
					}
				}
			}
		} catch (Exception ex) {
			ExceptionHandler(ex);
		}

		// Signal that ReadPipe is finished
		synchronized (m_killSync) {
			// Wakes cleanup(), which waits on the same lock.
			m_killSync.notifyAll();
		}
	}

	/**
	 * Stops the loop and waits at most 5 seconds. It then clears the USB fields and the cancel
	 * flag, and this happens whether or not the thread has ended.
	 */
	void cleanup() {
		// Cancel the thread and wait for it to finish
		synchronized (m_killSync) {
			m_canceled = true;

			try {
				m_killSync.wait(5000);
			} catch (InterruptedException e) {
			}
		}

		// Cleanup class object state
		m_frame = null;
		m_canceled = false;
		m_usbDeviceInterface = null;
		m_usbEndpoint = null;
		m_usbDeviceConnection = null;
	}

	// Virtual methods to be implemented by the inheriting class
	@SuppressWarnings("unused")
	protected abstract void FilterFrame(eyetechFrame frm);

	@SuppressWarnings("unused")
	protected abstract void ReceiveFrame();

	protected abstract void ExceptionHandler(Exception ex);
}
