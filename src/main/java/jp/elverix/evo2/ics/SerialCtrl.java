/*
 * Routes serial traffic for the ICS adapter to either a Bluetooth or a USB backend, chosen by the
 * openDevice mode. updateInfo turns the stored adress into that mode: null means none, "USB" means
 * the USB adapter, and anything else is treated as a Bluetooth device address. Callers are
 * expected to set the address, call updateInfo, then begin, then read and write, and finally end.
 * The title, adress and openDevice fields are shared state that updateInfo rewrites together.
 */
package jp.elverix.evo2.ics;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class SerialCtrl {

	private USBSerial 		usbSerial;
	private BTSerial2 		btSerial;
	
	private Context 		context;
	
    private static final String LOGTAG = "DroidICS";

    private static final UUID MY_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //SPP_UUID

    // 接続デバイス種別 ----------------------
	private static final int DEVICE_NON = 0;
	private static final int DEVICE_BT = 1;
	private static final int DEVICE_USB = 2;
    private int openDevice = DEVICE_NON;
    
    // ICSデバイス情報 ----------------------
    private String title = "Non Select";
    private String adress = null;
    
	public SerialCtrl(Context c) {
        context = c;
        usbSerial = new USBSerial(context);
        btSerial = new BTSerial2(context);
	}
	
	public void setOpenDevice(int openDeviceNo) {
		openDevice = openDeviceNo;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String icsTitle) {
		title = icsTitle;
	}
	public String getAdress() {
		return adress;
	}
	public void setAdress(String adressNo) {
		adress = adressNo;
	}
	
	public boolean isConnected()
	{
		if (openDevice == DEVICE_BT) {
			return btSerial.isConnected();
		}
		else {
			return false;
		}
	}
	
	/**
	 * Both backends are closed first, whatever the current mode, so switching from USB to
	 * Bluetooth or back never leaves the old link open. Close failures are ignored.
	 */
	public void updateInfo() {
		// 全接続を終了
        try {usbSerial.end();
        } catch (Exception e1) {}
        try {btSerial.end();
        } catch (Exception e1) {}
		// デバイス再設定
		if (adress == null) {
			title 		= "Non Select";
			adress 		= null;
            openDevice = DEVICE_NON;
        }
		else if (adress.equals("USB")) {
			title 		= "USB ICS Adapter";
			adress 		= "USB";
            openDevice = DEVICE_USB;
		}
		else {
            // Any address other than null or "USB" selects Bluetooth. The title and address are
            // then reread from the adapter's device record, so the stored values follow what the
            // device reports.
            openDevice = DEVICE_BT;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	        BluetoothDevice device = adapter.getRemoteDevice(adress);
            if (device != null) {
            		// 名称とアドレスをデバイスから再度設定
            		title = device.getName();
            		adress = device.getAddress();
            		// BT設定パラメータを更新
            		btSerial.SetIcsDevice(device);
            } else {
            		// 設定されていない場合
            		title 	= "Non Select";
            		adress 	= null;
            		btSerial.SetIcsDevice(null);
            }
		}
	}
	
	/**
	 * Returns true only when the active backend opened. In Bluetooth mode, true means
	 * btSerial.begin returned without throwing. Bluetooth exceptions are logged and turned into
	 * false. With no device selected, the result is false.
	 */
	public boolean begin() throws Exception
	{
		boolean ret = false;
		
		// 設定情報をFixして再接続
		try {
	        if (openDevice == DEVICE_BT) {		
	            btSerial.begin();
	            ret = true;
	        }
	        else if (openDevice == DEVICE_USB) {		
		        try {
			        ret = usbSerial.begin();
		        }
		        catch(Exception e)
		        {
		        		// USB open failures are replaced by an ICSException that carries a
		        		// localized message.
		        		throw new ICSException(context.getString(R.string.FailedtoICSConnected));
	        		}
	        } else {
	    	    		ret = false;
			}
	        
		} catch (Exception e) {
			Log.e(LOGTAG, e.getMessage(), e);
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Returns the byte count reported by the backend. With no device selected, this throws instead
	 * of returning 0. USB errors are rewrapped as ICSException, while Bluetooth errors propagate
	 * unchanged.
	 */
	public int read(byte[] rbuf) throws Exception {
		int nReadSize = 0;
        
        if (openDevice == DEVICE_BT) {
        		nReadSize = btSerial.read(rbuf);
        }
        else if (openDevice == DEVICE_USB) {
	        try {
        			nReadSize = usbSerial.read(rbuf);
	        }
	        catch(Exception e)
	        {
				throw new ICSException(context.getString(R.string.FailedtoICSConnected));
	        }
        }
        else {
    	    	throw new ICSException(context.getString(R.string.FailedtoNonSelectBT));
		}

		return nReadSize;
	}
	
	public int write(byte[] wbuf) throws Exception {
		return write(wbuf, wbuf.length);
	}

	/**
	 * nWrLen is passed through to the backend unchecked, so it must not exceed wbuf.length.
	 */
	public int write(byte[] wbuf, int nWrLen) throws Exception {
		int nWriteSize = 0;
		
		if (openDevice == DEVICE_BT) {
			nWriteSize = btSerial.write(wbuf, nWrLen);
        }
        else if (openDevice == DEVICE_USB) {
	        try {
            		nWriteSize = usbSerial.write(wbuf, nWrLen);
	        }
	        catch(Exception e)
	        {
				throw new ICSException(context.getString(R.string.FailedtoICSConnected));
			}
		} 
        else {
        		throw new ICSException(context.getString(R.string.FailedtoNonSelectBT));
		}
		return nWriteSize;
	}
	
	/**
	 * Only the backend for the current mode is closed. Each close is guarded separately, and
	 * errors are dropped.
	 */
	public void end() {
    		try {if (openDevice == DEVICE_BT) {
        			btSerial.end();
			}
    		} catch (Exception e) {}
    		try {if (openDevice == DEVICE_USB) {
        			usbSerial.end();
			}
    		} catch (Exception e1) {}
	}
}
