/*
 * Stand-in shadow: a Bluetooth socket whose streams carry bytes to and from an IcsUnit.
 */
package icsunit;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowUnitBluetoothSocket extends ShadowBluetoothSocket {

    IcsUnit unit;

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                byte[] b = new byte[1];
                return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
            }

            // With no reply pending, this read returns 0 and read() above returns -1 at once,
            // whereas a real Bluetooth socket stream blocks until a byte arrives.
            @Override
            public int read(byte[] b, int off, int len) {
                return unit.send(b, off, len);
            }

            @Override
            public int available() throws IOException {
                if (unit.dropped) {
                    throw new IOException("Connection reset by peer");
                }
                return unit.available();
            }
        };
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                unit.receive(b, off, len);
            }
        };
    }
}
