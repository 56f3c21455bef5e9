/*
 * Stand-in shadow: the connection to an FTDI device that an IcsUnit is attached to. Bulk OUT
 * bytes go to the unit; a bulk IN read gets the chip's two modem-status bytes and then the
 * unit's pending reply. Robolectric's own shadow writes IN transfers to its outgoing pipe.
 */
package icsunit;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUnitUsbConnection extends ShadowUsbDeviceConnection {

    @RealObject private UsbDeviceConnection connection;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
        IcsUnit unit = IcsUnit.ATTACHED.get(device.getDeviceName());
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            unit.receive(buffer, 0, length);
            return length;
        }
        buffer[0] = 0x01;
        buffer[1] = 0x60;
        return 2 + unit.send(buffer, 2, length - 2);
    }
}
