/*
 * Wraps one Bluetooth RFCOMM socket to a chosen device and uses it to exchange raw bytes. A caller
 * sets the target with SetIcsDevice, opens the link with begin, calls read and write, and closes
 * it with end. read and write throw ICSException when no socket is held. An I/O error in either
 * one closes the socket, so begin must be called again before the next transfer.
 */
package jp.elverix.evo2.ics;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BTSerial2 {

	/**
	 * Fixed service UUID passed to whichever RFCOMM socket factory begin uses.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private Context context = null;
	private BluetoothDevice icsDevice = null;
	private BluetoothSocket icsSocket = null;

	public BTSerial2(Context context)
	{
		this.context = context;
	}

	public boolean isConnected()
	{
                // Reports only that a socket object is held; it does not probe the link. The
                // socket is set in begin and cleared by end.
                return icsSocket != null;
	}

	public void SetIcsDevice(BluetoothDevice device)
	{
		this.icsDevice = device;
	}

    public boolean begin() throws Exception
    {
		Method m;

		if(icsDevice == null) {
			throw new ICSException(context.getString(R.string.FailedtoNonSelectBT));
		}

		Log.i("ICS", "icsDevice.getBondState()["+icsDevice.getBondState()+"]");

        try {
			// An already held socket is reused, so repeated begin calls return true without
			// reconnecting.
			if(icsSocket == null){
				try {
					// Looks up the insecure socket factory by reflection. If the lookup or the
					// invoke throws, the catch falls back to the secure
					// createRfcommSocketToServiceRecord with the same UUID.
					m = icsDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });
					if (m != null) {
						Log.i("ICS", "createInsecureRfcommSocketToServiceRecord");
						icsSocket = (BluetoothSocket) m.invoke(icsDevice, new Object[] { MY_UUID });
					}
					else {
						icsSocket = icsDevice.createRfcommSocketToServiceRecord(MY_UUID);
						Log.i("ICS", "createInsecureRfcommSocketToServiceRecord");
					}
				}catch(Exception e){
					icsSocket = icsDevice.createRfcommSocketToServiceRecord(MY_UUID);
					Log.i("ICS", "createInsecureRfcommSocketToServiceRecord");
				}
				
                icsSocket.connect();

				// Pauses 200 ms after connecting before reporting success.
				Thread.sleep(200);
			}

			return true;
        }catch(Exception e){
			try {
				icsSocket.close();
				icsSocket = null;
            }catch(Exception t){ }
            
			Log.i("ICS", e.getMessage(), e);
            throw new ICSException(context.getString(R.string.FailedtoICSConnected));
        }
    }

	public int read(byte[] readbuf) throws Exception
	{
		if(icsSocket == null){
			throw new ICSException(context.getString(R.string.FailedtoICSConnected));
		}

		InputStream stream = icsSocket.getInputStream();
		try{
			// Checks available first so the call does not block; with no buffered bytes it returns
			// 0 instead of waiting.
			if(stream.available() > 0)
			{
				return stream.read(readbuf);
			}
		}catch(IOException e){
			Log.e("ICS", e.getMessage(), e);
			end();
            throw new ICSException(context.getString(R.string.FailedtoICSConnected));
		}
		return 0;
	}

	public int write(byte[] writebuf, int size) throws Exception
	{
		if(icsSocket == null){
			throw new ICSException(context.getString(R.string.FailedtoICSConnected));
		}

		OutputStream stream = icsSocket.getOutputStream();
		try{
			stream.write(writebuf, 0, size);
		}catch(IOException e){
			Log.e("ICS", e.getMessage(), e);
			end();
            throw new ICSException(context.getString(R.string.FailedtoICSConnected));
		}
		// Returns the requested size, because OutputStream.write either sends all the bytes or
		// throws.
		return size;
	}

	public int write(byte[] writebuf) throws Exception
	{
		return this.write(writebuf, writebuf.length);
	}

	public void end()
	{
		try {
			icsSocket.close();
			icsSocket = null;
        }catch(Exception e){ }
	}
}
