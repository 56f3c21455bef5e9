/*
 * Drives Load and Save through ICSEdit over Bluetooth and USB against an IcsUnit whose blocks come
 * from IcsData. Each link test attaches the unit, starts the screen and picks an adapter row. It
 * then presses a button and checks the status line, or the bars and radio groups after a load, or
 * the unit's own bytes after a save. Further tests use SerialCtrl alone over USB, a unit with no
 * version reply, the red failure states, and the ways the link gets ended.
 */
package jp.elverix.evo2.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import icsunit.IcsUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Load and Save over each link, as a user drives them, against the stand-in unit. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    /** Values that differ from the defaults on the ST, TH and Gy tabs. */
    private static IcsData changed() {
        // Reverse timer kind 3 at index 4; assertLoaded expects this to show as the ADV mode with
        // the fourth timer button checked.
        IcsData data = new IcsData();
        data.setStPowerL(40);
        data.setThPunch(8);
        data.setJrTh(50);
        data.setBaktimIndex(3, 4);
        return data;
    }

    private static void assertLoaded(ICSEdit edit, IcsUnit unit, String status) {
        // Drive.unit fills the version reply with 10s; a unit with an empty reply loads as Ver1
        // instead.
        assertTrue(status, status.startsWith("ReadOK Ver10 ["));
        // White marks success; the failure test expects red.
        assertEquals(Color.WHITE, ((TextView) Drive.on(edit, 0, R.id.lblStatus)).getCurrentTextColor());
        assertEquals(40, Drive.bar(edit, 1, R.id.seekStPowerL));
        assertEquals(8, Drive.bar(edit, 2, R.id.seekFPunch));
        assertEquals(50, Drive.bar(edit, 3, R.id.seekJrTHGain));
        // The reverse timer is shown in the table of the RF mode that its value belongs to.
        assertEquals(R.id.radoRFModeADV, ((DeepRadioGroup) Drive.on(edit, 2, R.id.radoRFModeGroup)).getCheckedRadioButtonId());
        assertEquals(R.id.radioBaktim4, ((DeepRadioGroup) Drive.on(edit, 2, R.id.radioBaktim)).getCheckedRadioButtonId());
        // In this mode the first timer button reads 0.99; under ASF it reads 8.
        assertEquals("0.99", Drive.text(edit, 2, R.id.radioBaktim1));
        // The echoed command, then the block as the unit sent it.
        assertEquals("197 40 " + (unit.st[1] & 0xff) + " ", Drive.text(edit, 4, R.id.txtData1).substring(0, 11));
        // The TH line starts with 198, followed by the unit's first TH byte.
        assertTrue(Drive.text(edit, 4, R.id.txtEscData1).startsWith("198 " + (unit.th[0] & 0xff) + " "));
    }

    /** Default blocks, but ST byte 9, which the screen does not edit, holds 7. */
    private static IcsUnit unitWithUneditedByte() {
        IcsUnit unit = Drive.unit(new IcsData());
        // unit.st is the encoded block without its byte 0, so st[8] is block byte 9 and st[19] is
        // checksum byte 20. Lowering the checksum by the 7 added to the sum keeps the block valid.
        unit.st[8] = 7;
        unit.st[19] -= 7;
        return unit;
    }

    /** Turns on write mode, moves the Gy ST bar up one and taps the full-punch preset 10. */
    private static String save(ICSEdit edit) throws InterruptedException {
        Drive.keys(edit, "UUDDLRLRBA");
        // From the default of 35, this makes the ST gyro 36.
        Drive.click(edit, 3, R.id.btnJrSTp);
        Drive.click(edit, 2, R.id.radioFPunch6);
        return Drive.press(edit, R.id.btnSave);
    }

    private static void assertSaved(ICSEdit edit, IcsUnit unit, String status) throws InterruptedException {
        assertTrue(status, status.startsWith("WriteOK["));
        // ST gyro 36 goes out as 128 - 36 * 128 / 100 = 128 - 46 = 82, using integer division;
        // gyro 0 would go out as 128.
        assertEquals(128 - 36 * 128 / 100, unit.st[10] & 0xff);
        // Punch 10 is stored in TH byte 6 as 10 * 10 + 10 = 110.
        assertEquals(10 * 10 + 10, unit.th[6] & 0xff);
        // Bytes the screen does not edit keep the unit's own values.
        assertEquals(7, unit.st[8]);
        // Init first moves the screen to other values, so the 36 and 10 read after Load must come
        // from the unit.
        Drive.click(edit, 0, R.id.btnInit);
        Drive.press(edit, R.id.btnLoad);
        assertEquals(36, Drive.bar(edit, 3, R.id.seekJrStGain));
        assertEquals(10, Drive.bar(edit, 2, R.id.seekFPunch));
    }

    private static ICSEdit onBluetooth(IcsUnit unit) {
        unit.attachBluetooth(Drive.BT_NAME, Drive.BT_ADDRESS);
        ICSEdit edit = Drive.start();
        // Row 1 is the Bluetooth adapter; row 0 is the USB entry.
        Drive.chooseAdapter(edit, 1);
        return edit;
    }

    private static ICSEdit onUsb(IcsUnit unit) {
        unit.attachUsb(RuntimeEnvironment.getApplication());
        ICSEdit edit = Drive.start();
        Drive.chooseAdapter(edit, 0);
        assertEquals("Adapter:USB ICS Adapter", Drive.text(edit, 0, R.id.lblSelectBt));
        return edit;
    }

    @Test
    public void loadOverBluetooth() throws Exception {
        IcsUnit unit = Drive.unit(changed());
        ICSEdit edit = onBluetooth(unit);
        assertLoaded(edit, unit, Drive.press(edit, R.id.btnLoad));
    }

    @Test
    public void saveOverBluetooth() throws Exception {
        IcsUnit unit = unitWithUneditedByte();
        ICSEdit edit = onBluetooth(unit);
        // A cleared limit field keeps the limit that the screen holds.
        ((TextView) Drive.on(edit, 1, R.id.txtServoUpperLimit)).setText("");
        assertSaved(edit, unit, save(edit));
        // The limit is stored high byte first in ST bytes 14 and 15 of the unit's block, and must
        // equal the IcsData default rather than an empty or zero value.
        assertEquals(new IcsData().getStParamU(), (unit.st[14] & 0xff) * 256 + (unit.st[15] & 0xff));
    }

    @Test
    public void loadOverUsb() throws Exception {
        IcsUnit unit = Drive.unit(changed());
        ICSEdit edit = onUsb(unit);
        assertLoaded(edit, unit, Drive.press(edit, R.id.btnLoad));
    }

    @Test
    public void saveOverUsb() throws Exception {
        IcsUnit unit = unitWithUneditedByte();
        ICSEdit edit = onUsb(unit);
        assertSaved(edit, unit, save(edit));
    }

    @Test
    public void usbReadsDropStatusBytesAndKeepWhatDoesNotFit() throws Exception {
        IcsUnit unit = Drive.unit(new IcsData());
        UsbDevice device = unit.attachUsb(RuntimeEnvironment.getApplication());
        // SerialCtrl is driven without a screen, using USB as its address, the same address the
        // adapter list shows for the USB row.
        SerialCtrl link = new SerialCtrl(RuntimeEnvironment.getApplication());
        link.setAdress("USB");
        link.updateInfo();
        assertTrue(link.begin());
        link.write(new byte[] {(byte) 0xc5});
        byte[] head = new byte[5];
        // The unit answers the written byte with 21 bytes: the echo and 20 block bytes. A 5-byte
        // read takes the echo and st[0..3]. The other 16 are kept, and the next read returns them,
        // ending with st[19].
        assertEquals(5, link.read(head));
        byte[] rest = new byte[64];
        assertEquals(16, link.read(rest));
        assertEquals((byte) 0xc5, head[0]);
        assertEquals(unit.st[3], head[4]);
        assertEquals(unit.st[19], rest[15]);
        link.end();

        // Without permission the driver asks for it and the link does not open; once it is
        // given, the next begin opens the driver.
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usb).revokePermission(device, RuntimeEnvironment.getApplication().getPackageName());
        assertFalse(link.begin());
        // Passing true here grants the permission.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        assertTrue(link.begin());
        link.write(new byte[] {(byte) 0xc5});
        // The reopened link gets the same 5-byte start of the reply.
        assertEquals(5, link.read(head));
    }

    @Test
    public void unitWithoutVersionReplyLoadsAsVersion1() throws Exception {
        IcsData data = new IcsData();
        data.setEvoVersion(1);
        data.setThMaxRevolution(29);
        IcsUnit blocks = Drive.unit(data);
        // An empty third array gives a unit that sends no version reply.
        IcsUnit unit = new IcsUnit(blocks.st, blocks.th, new byte[0]);
        ICSEdit edit = onBluetooth(unit);
        String status = Drive.press(edit, R.id.btnLoad);
        assertTrue(status, status.startsWith("ReadOK Ver1 ["));
        // Version 1 shows the max-speed row with its bar and preset group, and hides the
        // motor-type row.
        assertEquals(29, Drive.bar(edit, 2, R.id.seekMaxSP));
        assertEquals(R.id.radioMaxSpeedLowB,
                ((DeepRadioGroup) Drive.on(edit, 2, R.id.radioMaxSpeed)).getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, Drive.on(edit, 2, R.id.LinearMaxSpeed).getVisibility());
        assertEquals(View.GONE, Drive.on(edit, 2, R.id.LinearMotorType).getVisibility());
    }

    @Test
    public void failuresTurnTheStatusRedWithTheReason() throws Exception {
        IcsUnit unit = Drive.unit(new IcsData());
        unit.attachBluetooth(Drive.BT_NAME, Drive.BT_ADDRESS);
        ICSEdit edit = Drive.start();
        // Load before any adapter is chosen fails with the connect message.
        assertEquals("ReadError:" + edit.getString(R.string.FailedtoICSConnected), Drive.press(edit, R.id.btnLoad));
        assertEquals(Color.RED, ((TextView) Drive.on(edit, 0, R.id.lblStatus)).getCurrentTextColor());

        Drive.chooseAdapter(edit, 1);
        unit.silent = true;
        // A silent unit makes Load fail, and also Save once write mode is on, both with the same
        // no-EVO message.
        assertEquals("ReadError:" + edit.getString(R.string.readErrorTHNoEVO), Drive.press(edit, R.id.btnLoad));
        Drive.keys(edit, "UUDDLRLRBA");
        assertEquals("WriteError:" + edit.getString(R.string.readErrorTHNoEVO), Drive.press(edit, R.id.btnSave));

        unit.silent = false;
        // A block with a wrong checksum is refused with that message too.
        unit.wrongChecksum = true;
        assertEquals("ReadError:" + edit.getString(R.string.readErrorTHNoEVO), Drive.press(edit, R.id.btnLoad));
        assertEquals(Color.RED, ((TextView) Drive.on(edit, 0, R.id.lblStatus)).getCurrentTextColor());
    }

    @Test
    public void bluetoothDisconnectOrLeavingTheScreenEndsTheLink() throws Exception {
        IcsUnit unit = Drive.unit(new IcsData());
        unit.attachBluetooth(Drive.BT_NAME, Drive.BT_ADDRESS);
        ActivityController<ICSEdit> screen = Robolectric.buildActivity(ICSEdit.class).setup();
        ICSEdit edit = screen.get();
        Drive.chooseAdapter(edit, 1);
        Drive.press(edit, R.id.btnLoad);
        // The first tab's icon shows the link state: ma while connected, and ma2 once the
        // disconnect broadcast is handled.
        ImageView icon = edit.getTabHost().getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.icon);
        assertEquals(R.drawable.ma, shadowOf(icon.getDrawable()).getCreatedFromResId());

        edit.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        Drive.idle();
        assertEquals(R.drawable.ma2, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The screen's link is read from its private mSerial field.
        SerialCtrl link = ReflectionHelpers.getField(edit, "mSerial");
        assertFalse(link.isConnected());

        // A read that finds the link dropped ends it too, so the next Load connects again.
        Drive.press(edit, R.id.btnLoad);
        // The Load just before ran on a reconnected link; from here the unit drops it.
        unit.dropped = true;
        assertTrue(Drive.press(edit, R.id.btnLoad).startsWith("ReadError:"));
        assertFalse(link.isConnected());
        unit.dropped = false;
        Drive.press(edit, R.id.btnLoad);
        assertTrue(link.isConnected());
        // Pausing the screen ends the link as well.
        screen.pause();
        assertFalse(link.isConnected());
    }
}
