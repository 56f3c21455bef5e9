/*
 * Stand-in shadow: the insecure RFCOMM socket of a device that an IcsUnit is attached to leads
 * to that unit. Robolectric shadows no insecure socket of its own.
 */
package icsunit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowUnitBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowUnitBluetoothSocket shadowSocket = Shadow.extract(socket);
        shadowSocket.unit = IcsUnit.ATTACHED.get(device.getAddress());
        return socket;
    }
}
