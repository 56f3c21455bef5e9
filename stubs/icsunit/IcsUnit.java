/*
 * Stand-in for the steering and speed-control unit behind the ICS adapter: a device, not rebuilt.
 * It keeps the ST, TH and version blocks it is given, answers the reads 0xc5, 0xc6 and 0xc7 with
 * the echoed command and then the block, takes the writes 0xd5 and 0xd6 into its blocks and
 * acknowledges them with 0x06. attachBluetooth and attachUsb put it behind Robolectric's Bluetooth
 * adapter and UsbManager, through the shadows beside this file.
 */
package icsunit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IcsUnit {

    /** The unit behind each Bluetooth address and each USB device name. */
    static final Map<String, IcsUnit> ATTACHED = new HashMap<>();

    /** 19 values and a checksum. */
    public final byte[] st;
    /** 15 values and a checksum. */
    public final byte[] th;
    /** The 11-byte version reply. */
    public final byte[] version;
    /** No unit on the line: nothing comes back. */
    public boolean silent;
    /** The ST and TH replies carry a checksum that does not match. */
    public boolean wrongChecksum;
    /** The link has dropped: what the adapter sends is lost, and polling for a reply fails. */
    public boolean dropped;

    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();

    public IcsUnit(byte[] st, byte[] th, byte[] version) {
        this.st = st.clone();
        this.th = th.clone();
        this.version = version.clone();
    }

    /** Bytes from the adapter. The line is half duplex, so each one comes back as an echo. */
    synchronized void receive(byte[] buf, int off, int len) {
        if (silent || dropped) {
            return;
        }
        reply.write(buf, off, len);
        command.write(buf, off, len);
        byte[] c = command.toByteArray();
        switch (c[0] & 0xff) {
            case 0xc5: answer(st, wrongChecksum); break;
            case 0xc6: answer(th, wrongChecksum); break;
            case 0xc7: answer(version, false); break;
            case 0xd5: if (c.length == st.length + 1) store(c, st); break;
            case 0xd6: if (c.length == th.length + 1) store(c, th); break;
            default: command.reset();
        }
    }

    private void answer(byte[] block, boolean spoilChecksum) {
        byte[] out = block.clone();
        if (spoilChecksum) {
            out[out.length - 1] ^= 0xff;
        }
        reply.write(out, 0, out.length);
        command.reset();
    }

    private void store(byte[] c, byte[] block) {
        System.arraycopy(c, 1, block, 0, block.length);
        reply.write(0x06);
        command.reset();
    }

    /** Hands at most len pending bytes to the adapter; the count handed. */
    synchronized int send(byte[] buf, int off, int len) {
        byte[] all = reply.toByteArray();
        int n = Math.min(len, all.length);
        System.arraycopy(all, 0, buf, off, n);
        reply.reset();
        reply.write(all, n, all.length - n);
        return n;
    }

    synchronized int available() {
        return reply.size();
    }

    /** A bonded device on the default adapter, whose RFCOMM socket leads to this unit. */
    public BluetoothDevice attachBluetooth(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.Major.UNCATEGORIZED)));
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        shadowAdapter.setEnabled(true);
        ATTACHED.put(address, this);
        return device;
    }

    /** An FTDI FT232R adapter on the UsbManager, permission given, that leads to this unit. */
    public UsbDevice attachUsb(Context context) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "FT232R", 0xff, 0xff, 0xff);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "ICS", 0x80, 45);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0,
                "FTDI", "ICS USB Adapter", "6.00", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
        ShadowUsbManager shadowManager = Shadow.extract(context.getSystemService(UsbManager.class));
        shadowManager.addOrUpdateUsbDevice(device, true);
        ATTACHED.put(device.getDeviceName(), this);
        return device;
    }
}
