package jp.dorlavel.driver.serial;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

/**
 * FTDI USB-serial driver on android.hardware.usb: opens the first attached FTDI chip (vendor
 * 0x0403), sets its baud rate and 8N1, and moves bytes over its bulk endpoints.
 */
public class FTDriver {

	private static final int FTDI_VID = 0x0403;
	private static final int TIMEOUT = 100;

	// FTDI vendor control requests, host to device.
	private static final int REQTYPE_HOST_TO_DEVICE = 0x40;
	private static final int SIO_RESET = 0;
	private static final int SIO_SET_BAUD_RATE = 3;
	private static final int SIO_SET_DATA = 4;
	private static final int DATA_8N1 = 8;
	// Fraction of the baud divisor in eighths, as the chip encodes it in bits 14 to 16.
	private static final int[] DIVISOR_FRACTION = {0, 3, 2, 4, 1, 5, 6, 7};
	// Every bulk IN packet starts with two modem-status bytes.
	private static final int STATUS_BYTES = 2;

	private final UsbManager usbManager;
	private PendingIntent permissionIntent;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint endpointIn;
	private UsbEndpoint endpointOut;
	private byte[] packet;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public FTDriver(UsbManager manager) {
		usbManager = manager;
	}

	public void setPermissionIntent(PendingIntent intent) {
		permissionIntent = intent;
	}

	public boolean begin(int baudrate) {
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			FTDICHIPTYPE chipType = getChipType(device);
			if (chipType == null) {
				continue;
			}
			if (!usbManager.hasPermission(device)) {
				usbManager.requestPermission(device, permissionIntent);
				return false;
			}
			return open(device, chipType, baudrate);
		}
		return false;
	}

	private static FTDICHIPTYPE getChipType(UsbDevice device) {
		if (device.getVendorId() != FTDI_VID) {
			return null;
		}
		switch (device.getProductId()) {
		case 0x6001:
			return FTDICHIPTYPE.FT232RL;
		case 0x6010:
			return FTDICHIPTYPE.FT2232C;
		case 0x6011:
			return FTDICHIPTYPE.FT4232HL;
		case 0x6014:
			return FTDICHIPTYPE.FT232H;
		case 0x6015:
			return FTDICHIPTYPE.FT230X;
		default:
			return null;
		}
	}

	private boolean open(UsbDevice device, FTDICHIPTYPE chipType, int baudrate) {
		connection = usbManager.openDevice(device);
		if (connection == null) {
			return false;
		}
		usbInterface = device.getInterface(0);
		if (!connection.claimInterface(usbInterface, true)) {
			end();
			return false;
		}
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
				continue;
			}
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				endpointIn = endpoint;
			} else {
				endpointOut = endpoint;
			}
		}
		if (endpointIn == null || endpointOut == null) {
			end();
			return false;
		}
		packet = new byte[endpointIn.getMaxPacketSize()];
		pending.reset();

		// Chips with more than one port take the port (1 for the first) in the low byte of index.
		boolean multiPort = chipType == FTDICHIPTYPE.FT2232C || chipType == FTDICHIPTYPE.FT4232HL;
		int port = multiPort ? 1 : 0;
		int divisor8 = (3000000 * 8 + baudrate / 2) / baudrate;
		int divisor = (divisor8 >> 3) | (DIVISOR_FRACTION[divisor8 & 7] << 14);
		int baudIndex = multiPort ? ((divisor >> 8) & 0xff00) | port : divisor >> 16;
		if (connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, SIO_RESET, 0, port, null, 0, TIMEOUT) < 0
				|| connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, SIO_SET_BAUD_RATE, divisor & 0xffff, baudIndex, null, 0, TIMEOUT) < 0
				|| connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, SIO_SET_DATA, DATA_8N1, port, null, 0, TIMEOUT) < 0) {
			end();
			return false;
		}
		return true;
	}

	/**
	 * One bulk IN transfer of one packet. Its two status bytes are dropped; data that does not
	 * fit in buf is kept for the next call.
	 */
	public int read(byte[] buf) {
		if (pending.size() < buf.length) {
			int n = connection.bulkTransfer(endpointIn, packet, packet.length, TIMEOUT);
			if (n > STATUS_BYTES) {
				pending.write(packet, STATUS_BYTES, n - STATUS_BYTES);
			}
		}
		byte[] data = pending.toByteArray();
		int count = Math.min(data.length, buf.length);
		System.arraycopy(data, 0, buf, 0, count);
		pending.reset();
		pending.write(data, count, data.length - count);
		return count;
	}

	public int write(byte[] buf, int length) {
		return connection.bulkTransfer(endpointOut, buf, length, TIMEOUT);
	}

	public void end() {
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
		}
		connection = null;
		usbInterface = null;
		endpointIn = null;
		endpointOut = null;
	}
}
