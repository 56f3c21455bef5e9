/*
 * Wraps the FTDI driver to talk to the USB ICS adapter at 9600 baud. A non-null mSerial marks an
 * open link: begin creates and opens it, and read and write need it. A failed open or an end
 * clears mSerial, so the next begin starts over.
 */
package jp.elverix.evo2.ics;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

import jp.dorlavel.driver.serial.FTDriver;

public class USBSerial {
	
    FTDriver mSerial;
    PendingIntent permissionIntent;
    final int SERIAL_BAUDRATE = 9600;
    
    //USB
	private static final String 		ACTION_USB_PERMISSION = "jp.elverix.evo2.ics.USB_PERMISSION";
	UsbManager mUsbManager;
	
    private Context context;
    private static final String LOGTAG = "DroidICS";
    
	public USBSerial(Context c) {
        super();
        context = c;
	}
	
	/**
	 * When a driver is already open, begin returns true without reopening it.
	 */
	public boolean begin() throws Exception {
		if (mSerial == null) {
			boolean began;
			try {
				// FT232とのコネクションを取得
				if (mUsbManager == null) {
					// The manager and the permission broadcast intent are built once and reused on
					// every later begin.
					mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			        permissionIntent = PendingIntent.getBroadcast(context, 0, 
			        		new Intent(ACTION_USB_PERMISSION), 0);
				}
			
		        mSerial = new FTDriver((UsbManager) context.getSystemService(Context.USB_SERVICE));
		        mSerial.setPermissionIntent(permissionIntent);
		        // begin()でデータ転送レートをセットします
		    	began = mSerial.begin(SERIAL_BAUDRATE);
			} catch (Exception e1) {
				Log.e(LOGTAG, e1.getMessage(), e1);
				mSerial = null;
				// Any failure while creating or opening the driver is logged, the driver is
				// dropped, and ICSException is thrown.
				throw new ICSException(context.getString(R.string.FailedtoICSConnected));
			}
			
			// A driver that did not open is dropped, so the next begin opens it again.
			if (!began) {
				mSerial = null;
			}
			return began;
		}
		return true;
	}
	
	/**
	 * Returns the FTDriver read result. Before a successful begin, read throws ICSException.
	 */
	public int read(byte[] rbuf) throws Exception {
		if (mSerial == null) {
			throw new ICSException(context.getString(R.string.FailedtoICSConnected));
		} else {
			return mSerial.read(rbuf);
		}
	}
	
	public int write(byte[] wbuf) throws Exception {
		return write(wbuf, wbuf.length);
	}
	
	/**
	 * Writes the first nWrLen bytes of wbuf through the driver. Before a successful begin, write
	 * throws ICSException.
	 */
	public int write(byte[] wbuf, int nWrLen) throws Exception {
		if (mSerial == null) {
			throw new ICSException(context.getString(R.string.FailedtoICSConnected));
		} else {
			return mSerial.write(wbuf, nWrLen);
		}
	}
	
	public void end() {
        try {
    	    // If begin never succeeded, mSerial is null here. The resulting exception is
    	    // swallowed, so end does nothing in that case.
    	    mSerial.end();
    	    mSerial = null;
        } catch (Exception ex) {}
	}
	
	public boolean isConnected() {
		return true;
	}

}
