/*
 * Connects to a USB device whose vendor id equals GROKKER_USB_VENDOR_ID and bridges its bytes to
 * Ugi's byte protocol. The constructor installs a ByteProtocolHandler whose open, close, reset and
 * send calls drive findDevice, openConnection and closeConnection. afterCreateSingleton must run
 * before open, since it registers the broadcast receiver and obtains the UsbManager that
 * findDevice uses. Once both endpoints are found, a read thread feeds received bytes into Ugi, a
 * second thread collects finished writes, and the connected state is reported to Ugi after a short
 * delay. The volatile connected flag is shared with both threads and ends their loops when
 * closeConnection clears it.
 */
package com.nordalio.api;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.HashMap;

//*****************************************************************************************************************************************************************************************************************************************************
//* This class manages the USB connection between the device and the service.
//*****************************************************************************************************************************************************************************************************************************************************

class UgiUsb  {

	//-------------------------------------------------------------------------- constants ------------------------------------------------------------------------------------------------------------

	private static final boolean TEST_MODE = false;
	private static final boolean LOG_USB_HANDLER = false;
	private static final boolean LOG_USB_READ_WRITE = false;
	private static final boolean LOG_USB_PROTOCOL_CONNECTION = false;

	/**
	 * Wait in milliseconds between opening the connection and reporting it as connected to Ugi.
	 */
	private static final int DELAY_AFTER_USB_CONNECT_MSEC = 100;

	/**
	 * Same action strings as the UsbManager attach and detach broadcasts; afterCreateSingleton
	 * registers the receiver for them.
	 */
	public static final String ACTION_ANDROID_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
	public static final String ACTION_ANDROID_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";

	/**
	 * Private action used for the permission PendingIntent, so the receiver can recognize the
	 * permission result.
	 */
	private static final String ACTION_USB_PERMISSION = "com.nordalio.UsbSerial.USB_PERMISSION";

	/**
	 * Only devices reporting this vendor id are connected.
	 */
	private static final int GROKKER_USB_VENDOR_ID = 9491;

	//-------------------------------------------------------------------------- variables ------------------------------------------------------------------------------------------------------------

	private boolean appActive;
	/**
	 * Volatile because both background threads poll it to decide when to stop.
	 */
	private volatile boolean connected;
	private UsbRequest requestIN;
	private UsbEndpoint inEndpoint;
	private UsbInterface usbInterface;
	private UsbEndpoint outEndpoint;
	private UsbManager usbManager;
	private UsbDeviceConnection connection;
	private UsbDevice device;
	private HandleRequestThread handleRequestThread;
	private ReadThread readThread;

	//-------------------------------------------------------------------- constructors/initializers --------------------------------------------------------------------------------------------------

	public UgiUsb()  {
		this.appActive = false;
		this.connected = false;

		// versions before API level 12 are not supported
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// The handler is installed only on API level 12 and above, where the
			// android.hardware.usb classes used here exist.
			Ugi.setByteProtocolHandler(new Ugi.ByteProtocolHandler() {

				@Override
				public void init() {}

				@Override
				public void open()  {
					// Set before findDevice so broadcasts from the permission request are
					// processed rather than ignored.
					appActive = true;

					if (connected) Ugi.log("!!!!!!!!!!!!!!!!! should not be connected here in open() ------------------------");

					findDevice();
				}

				@Override
				public void reopen()  {
					// Marks the app active again without scanning for devices.
					appActive = true;
				}

				@Override
				public void close()  {
					appActive = false;
					if (connected) closeConnection();
				}

				@Override
				public void reset(boolean lowBatteryShutdown)  {
					// Reports the disconnect at once, then on a background thread waits 100 ms,
					// closes, waits 100 ms and rescans; an interrupt abandons the remaining steps.
					Ugi.byteProtocolHandlerHelper_setConnectionState(false);

					Util.runInBackground(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
								closeConnection();
								Thread.sleep(100);
								findDevice();
							}
							catch (InterruptedException e) {
							}
						}
					});
				}

				@Override
				public void send(byte[] bytes)  {
					// While disconnected the bytes are logged and dropped, not queued.
					if (connected) usbSendBytes(bytes);
					else Ugi.log("USB HANDLER: SEND NOT READY: "+bytes.length+" bytes: "+Util.byteArrayToString(bytes));
				}

				@Override
				public void abortSend() {
				}

				@Override
				public boolean isSending() {
					return false;
				}

				@Override
				public long getTimeStartedReceiving() {
					return 0;
				}

				@Override
				public long getTimeFinishedSending() {
					return 0;
				}

				@Override
				public int getProtocolDelayMS() {
					return TEST_MODE ? 1 : 1;
				}

				@Override
				public int getMSForBytes(int bytes) {
					return TEST_MODE ? 1 : 1;
				}

				@Override
				public String getConnectionDesc() {
					return " USB";
				}

				@Override
				public void exit() {
					// Closes the connection but leaves appActive unchanged.
					if (connected) closeConnection();
				}

				@Override
				public void setSubsequentReadTimeout(boolean subsequentRead) {
				}});
		}
	}

	//---------------------------------------------------------------------------- helper methods ---------------------------------------------------------------------------------------------------

	void afterCreateSingleton() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			Ugi.log("USB: not supported on API level 11");
		}
		else {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(ACTION_ANDROID_USB_DEVICE_DETACHED);
			filter.addAction(ACTION_ANDROID_USB_DEVICE_ATTACHED);

			Context context = Ugi.getSingleton().getContext();

			context.registerReceiver(usbReceiver, filter);

			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		}
	}

	/**
	 * Ugi receives the data one byte at a time in arrival order.
	 */
	private void usbBytesRead(byte[] bytes) {
		for (byte b : bytes) {
			Ugi.byteProtocolHandlerHelper_byteReceived(b);
		}
	}

	private void connectionStateChanged() {
		// A connect is reported after DELAY_AFTER_USB_CONNECT_MSEC, and only if the app is still
		// active then; a disconnect is reported immediately.
		if (connected) {
			Util.runOnMainThreadDelayed(DELAY_AFTER_USB_CONNECT_MSEC, new Runnable() {
				@Override
				public void run() {
					if (appActive) {
						Ugi.byteProtocolHandlerHelper_setConnectionState(true);
					}
				}
			});
		}
		else {
			Ugi.byteProtocolHandlerHelper_setConnectionState(false);
		}
	}

	private void testWriteLoop() {
		if (connected)  {
			usbSendBytes("Hello World!".getBytes());

			Util.runOnMainThreadDelayed(5000, new Runnable() {
				@Override
				public void run() {
					testWriteLoop();
				}
			});
		}
	}

	//------------------------------------------------------------- low level read/write/connect methods --------------------------------------------------------------------------------------------

	private int usbSendBytes(byte[] bytes)  {
		// Queues an asynchronous write; HandleRequestThread later collects and closes the finished
		// request. The returned value is 10 whether or not anything was queued.
		int delay = 10;

		if (connected)  {
			UsbRequest request = new UsbRequest();
			request.initialize(connection, outEndpoint);
			request.queue(ByteBuffer.wrap(bytes), bytes.length);
		}
		else {
			Ugi.log("USB : NOT writing " + bytes.length + " bytes");
		}

		return delay;
	}

	//----------------------------------------------------------------- USB open/close connection methods --------------------------------------------------------------------------------------------

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Each broadcast is handled 10 ms later on the main thread, and any broadcast is
			// ignored while the app is not active.
			Util.runOnMainThreadDelayed(10, new Runnable() {
				@Override
				public void run() {
					if (appActive) {
						String action = intent.getAction();

						if (action != null)  {
							switch (action) {
								case ACTION_ANDROID_USB_DEVICE_ATTACHED:
									// A new attach is ignored while a connection is already open.
									if (!connected) {
										UsbDevice tmpdevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
										connectToDeviceIfGrokker(tmpdevice);
									}
									break;

								case ACTION_USB_PERMISSION:
									// Pairs with the appOrServiceIsActive call made before the
									// permission request, and opens the device stored by
									// connectToDeviceIfGrokker only if permission was granted.
									Ugi.getSingleton().appOrServiceIsNotActive();
									Bundle bundle = intent.getExtras();
									if ((bundle != null) && bundle.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) openConnection();
									break;

								case ACTION_ANDROID_USB_DEVICE_DETACHED:
									UsbDevice tmpdevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
									// The detached device is matched by vendor id only; on a match
									// the connection is closed and the disconnect is reported.
									if ((tmpdevice != null) && (device != null) && (tmpdevice.getVendorId() == device.getVendorId())) {
										closeConnection();
										connectionStateChanged();
									}
									break;
							}
						}
					}
				}
			});
		}
	};

	private void findDevice()  {
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

		for (UsbDevice tmpdevice : deviceList.values()) {
			// Stops at the first matching device, whether it was opened directly or a permission
			// request was made.
			if (connectToDeviceIfGrokker(tmpdevice)) break;
		}
	}

	private boolean connectToDeviceIfGrokker(UsbDevice tmpdevice) {
		if (tmpdevice.getVendorId() == GROKKER_USB_VENDOR_ID) {
			device = tmpdevice;

			// Without permission the request is made, and the connection is opened later from the
			// ACTION_USB_PERMISSION broadcast.
			if (usbManager.hasPermission(device)) {
				openConnection();
			}
			else {
				Ugi.getSingleton().appOrServiceIsActive();
				usbManager.requestPermission(device, PendingIntent.getBroadcast(Ugi.getSingleton().getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0));
			}

			return true;
		}

		return false;
	}

	private void openConnection()  {
		try {
			// openDevice returns null on failure, in which case nothing else happens and connected
			// stays false.
			connection = usbManager.openDevice(device);

			if (connection != null)  {
				int i;
				// Only the first interface is used.
				usbInterface = device.getInterface(0);
				// Passing true lets Android detach a kernel driver that holds the interface.
				if (connection.claimInterface(usbInterface, true))  {
					inEndpoint = null;
					outEndpoint = null;
					// the interrupt IN endpoint is used for reading, any other endpoint for writing
					for (i = 0; i < usbInterface.getEndpointCount(); i++)  {
						UsbEndpoint endpoint = usbInterface.getEndpoint(i);
						if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endpoint.getDirection() == UsbConstants.USB_DIR_IN)  {
							inEndpoint = endpoint;
						}
						else {
							outEndpoint = endpoint;
						}
					}

					// Without both endpoints connected stays false, and the connection is closed
					// below.
					if ((inEndpoint != null) && (outEndpoint != null))  {
						requestIN = new UsbRequest();
						requestIN.initialize(connection, inEndpoint);

						// Set before the threads start, because both loop only while it is true.
						connected = true;

						handleRequestThread = new HandleRequestThread();
						handleRequestThread.start();

						readThread = new ReadThread();
						readThread.start();

						connectionStateChanged();
					}
				}

				// A connection that did not come up is closed, which also releases a claimed
				// interface.
				if (!connected)  {
					connection.close();
					connection = null;
				}
			}
		}
		catch (Exception e) {
			Ugi.log("UgiUsb.openConnection", e);
		}
	}

	private void closeConnection() {
		// Cleared first so both thread loops end on their next check.
		connected = false;

		if (handleRequestThread != null)  {
			handleRequestThread.interrupt();
			handleRequestThread = null;
		}

		if (readThread != null)  {
			readThread.interrupt();
			readThread = null;
		}

		requestIN = null;
		inEndpoint = null;
		outEndpoint = null;

		if (connection != null)  {
			// The interface is released before the connection is closed.
			connection.releaseInterface(usbInterface);
			connection.close();
		}

		usbInterface = null;
		connection = null;

		// Clearing device means a later detach broadcast finds no match.
		device = null;
	}

	//------------------------------------------------------------------- background threads ------------------------------------------------------------------------------------------------------------

	private class HandleRequestThread extends Thread {

		@Override
		public void run() {
			// requestWait blocks until a queued request completes; any exception is swallowed and
			// the loop goes on while connected.
			while (connected) {
				try {
					// Collects completed writes queued by usbSendBytes so the requests are reaped and
					// closed; the results are discarded.
					UsbRequest request = connection.requestWait();
					if (request != null)  {
						// The direction is read and discarded; only closing the request matters.
						request.getEndpoint().getDirection();
						request.close();
					}
				}
				catch (Throwable e) {
				}
			}
		}
	}

	private class ReadThread extends Thread {

		@Override
		public void run() {
			try {
				while (connected) {
					// Reads at most one packet, and a timeout of 0 waits without limit.
					int len = inEndpoint.getMaxPacketSize();
					byte[] bytes = new byte[len];
					int res = connection.bulkTransfer(inEndpoint, bytes, len, 0);
					// Only the bytes actually received are copied and delivered; a result of zero
					// or less ends the loop and the thread.
					if (res > 0)  {
						byte[] bytesToSend = new byte[res];
						System.arraycopy(bytes, 0, bytesToSend, 0, res);
						usbBytesRead(bytesToSend);
					}
					else {
						break;
					}
				}
			}
			catch (Throwable e) {
			}
		}
	}
}
