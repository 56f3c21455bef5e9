package jp.elverix.evo2.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import icsunit.IcsUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @Test
    public void loadOverBluetooth() throws Exception {
        IcsData data = new IcsData();
        data.setStPowerL(40);
        data.setThPunch(8);
        IcsUnit unit = Drive.unit(data);
        unit.attachBluetooth(Drive.BT_NAME, Drive.BT_ADDRESS);
        ICSEdit edit = Drive.start();
        Drive.chooseAdapter(edit, 1);
        assertEquals("Adapter:" + Drive.BT_NAME, Drive.text(edit, 0, R.id.lblSelectBt));
        String status = Drive.press(edit, R.id.btnLoad);
        assertTrue(status, status.startsWith("ReadOK Ver10 ["));
        assertEquals(40, Drive.bar(edit, 1, R.id.seekStPowerL));
        assertEquals(8, Drive.bar(edit, 2, R.id.seekFPunch));
    }
}
