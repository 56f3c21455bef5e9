/*
 * Checks the screen behaviour of ICSEdit and ICSMain, each test starting a fresh ICSEdit through
 * Drive. It covers the tab titles and defaults, and choosing an adapter in ICSMain and having it
 * remembered. It also covers the two Init buttons, stepping, typing and presets on bars, and
 * DeepRadioGroups that follow their bars. The hidden key sequences on the Adv tab, their stored
 * state and the mail that Send starts close it out.
 */
package jp.elverix.evo2.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import icsunit.IcsUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen jobs of ICSEdit and ICSMain, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void startShowsFiveTabsAndTheDefaults() {
        ICSEdit edit = Drive.start();
        // Drive.tabTitles puts a space after each title, which explains the trailing space.
        assertEquals("ICS ST TH Gy Adv ", Drive.tabTitles(edit));
        assertEquals("Adapter:Non Select", Drive.text(edit, 0, R.id.lblSelectBt));
        // Each row holds the tab, the bar id and the bar's expected progress at start.
        int[][] bars = {
            {1, R.id.seekStPowerL, 30}, {1, R.id.seekStPowerH, 200}, {1, R.id.seekStSpeed, 255},
            {1, R.id.seekPnch, 10}, {1, R.id.seekStNeutralBand, 3}, {1, R.id.seekStNeutralOffset, 128},
            {1, R.id.seekDumping, 50}, {1, R.id.seekStServoConst, 6}, {2, R.id.seekFPunch, 4},
            {2, R.id.seekMaxSP, 14}, {2, R.id.seekThNeutral, 128}, {2, R.id.seekHipoint, 200},
            {2, R.id.seekBackpoint, 87}, {2, R.id.seekMotorConst, 20}, {2, R.id.seekNeutralBrake, 20},
            {2, R.id.seekThNutralRange, 4}, {2, R.id.seekMotorTiming, 0}, {2, R.id.seekBrekeRaito, 10},
            {3, R.id.seekJrStGain, 35}, {3, R.id.seekJrTHGain, 30}};
        for (int[] bar : bars) {
            // The bar's resource name serves as the failure message, so a failing row names
            // itself.
            assertEquals(edit.getResources().getResourceEntryName(bar[1]), bar[2], Drive.bar(edit, bar[0], bar[1]));
        }
        assertEquals("57670", Drive.text(edit, 1, R.id.txtServoUpperLimit));
        assertTrue(((RadioButton) Drive.on(edit, 1, R.id.radioGainL3)).isChecked());
        assertTrue(((RadioButton) Drive.on(edit, 2, R.id.radioBaktim2)).isChecked());
    }

    @Test
    public void chosenAdapterIsShownAndRemembered() {
        // Empty blocks are enough here, since only the adapter list is used and no Load runs.
        new IcsUnit(new byte[20], new byte[16], new byte[11]).attachBluetooth(Drive.BT_NAME, Drive.BT_ADDRESS);
        ICSEdit edit = Drive.start();
        ICSMain main = Drive.chooseAdapter(edit, 1);
        assertEquals("ON", ((TextView) main.findViewById(R.id.txtStatus)).getText().toString());
        // There are two rows: the USB entry first, then the attached Bluetooth adapter with its
        // address.
        assertEquals(2, main.getListView().getCount());
        String[][] rows = {{"USB ICS Adapter", "USB"}, {Drive.BT_NAME, Drive.BT_ADDRESS}};
        for (int i = 0; i < rows.length; i++) {
            View row = main.getListView().getChildAt(i);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.textTitle)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.textAdress)).getText().toString());
        }
        // The tap hands the choice back and finishes ICSMain.
        assertTrue(main.isFinishing());
        assertEquals("Adapter:" + Drive.BT_NAME, Drive.text(edit, 0, R.id.lblSelectBt));
        // A second ICSEdit shows the same adapter, so the choice outlives the screen.
        assertEquals("Adapter:" + Drive.BT_NAME, Drive.text(Drive.start(), 0, R.id.lblSelectBt));
    }

    @Test
    public void initButtonsRedrawFromTheirDefaults() {
        ICSEdit edit = Drive.start();
        Drive.click(edit, 2, R.id.radioFPunch6);
        Drive.click(edit, 3, R.id.btnJrSTp);
        // Init sets punch to 2, checks the sixth timer button and returns ST gyro to 35, undoing
        // the +1. InitMA gives punch 4 and the second timer button, matching the start defaults.
        Drive.click(edit, 0, R.id.btnInit);
        assertEquals(2, Drive.bar(edit, 2, R.id.seekFPunch));
        assertTrue(((RadioButton) Drive.on(edit, 2, R.id.radioBaktim6)).isChecked());
        assertEquals(35, Drive.bar(edit, 3, R.id.seekJrStGain));
        Drive.click(edit, 0, R.id.btnInitMA);
        assertEquals(4, Drive.bar(edit, 2, R.id.seekFPunch));
        assertTrue(((RadioButton) Drive.on(edit, 2, R.id.radioBaktim2)).isChecked());
        assertFalse(((RadioButton) Drive.on(edit, 2, R.id.radioBaktim6)).isChecked());
    }

    @Test
    public void barsStepTakeTypedValuesAndFollowPresets() {
        ICSEdit edit = Drive.start();
        // Plus raises power L from 30 to 31; 31 matches no preset, so the plain RadioGroup clears.
        Drive.click(edit, 1, R.id.btnStPowerLp);
        assertEquals(31, Drive.bar(edit, 1, R.id.seekStPowerL));
        assertEquals(-1, ((android.widget.RadioGroup) Drive.on(edit, 1, R.id.radioGainL)).getCheckedRadioButtonId());
        // Minus at the motor-timing lower end of 0 leaves the value at 0.
        Drive.click(edit, 2, R.id.btnMotorTimingn);
        assertEquals(0, Drive.bar(edit, 2, R.id.seekMotorTiming));

        EditText typed = Drive.on(edit, 1, R.id.txtStPowerL);
        // The entries run in order: 45 is taken, 300 is capped at 255, and text that is not a
        // number leaves the previous 255.
        String[][] entries = {{"45", "45"}, {"300", "255"}, {"abc", "255"}};
        for (String[] entry : entries) {
            typed.setText(entry[0]);
            typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(entry[0], Integer.parseInt(entry[1]), Drive.bar(edit, 1, R.id.seekStPowerL));
        }
        // Preset L2 sets the bar to 20 and writes 20 back into the typed field.
        Drive.click(edit, 1, R.id.radioGainL2);
        assertEquals(20, Drive.bar(edit, 1, R.id.seekStPowerL));
        assertEquals("20", typed.getText().toString());
    }

    @Test
    public void deepRadioGroupsKeepOneCheckedAndFollowTheirBars() {
        ICSEdit edit = Drive.start();
        // Each row holds the group, the button to tap, the bar and its value after the tap, then a
        // button and the bar value that checks it. For punch, tapping the fifth button gives 8,
        // setting 2 checks the second button, and 3 matches none.
        int[][] groups = {
            {R.id.radioFPunch, R.id.radioFPunch5, R.id.seekFPunch, 8, R.id.radioFPunch2, 2},
            {R.id.radioMaxSpeed, R.id.radioMaxSpeedLowA, R.id.seekMaxSP, 34, R.id.radioMaxSpeed3, 11},
            {R.id.radioMotorConst, R.id.radioMotorConst5, R.id.seekMotorConst, 30, R.id.radioMotorConst1, 10},
            {R.id.radioNBrake, R.id.radioNBrake1, R.id.seekNeutralBrake, 0, R.id.radioNBrake4, 40}};
        for (int[] g : groups) {
            DeepRadioGroup group = Drive.on(edit, 2, g[0]);
            Drive.click(edit, 2, g[1]);
            assertEquals(g[3], Drive.bar(edit, 2, g[2]));
            assertOneChecked(group, g[1]);
            ((android.widget.SeekBar) Drive.on(edit, 2, g[2])).setProgress(g[5]);
            assertOneChecked(group, g[4]);
            ((android.widget.SeekBar) Drive.on(edit, 2, g[2])).setProgress(g[5] + 1);
            // One above a preset value checks no button, so the group reports -1.
            assertOneChecked(group, -1);
        }
        // Choosing ASF relabels the first reverse-timer button to 8.
        Drive.click(edit, 2, R.id.radoRFModeASF);
        assertOneChecked(Drive.on(edit, 2, R.id.radoRFModeGroup), R.id.radoRFModeASF);
        assertEquals("8", Drive.text(edit, 2, R.id.radioBaktim1));
        Drive.click(edit, 2, R.id.radioBaktim9);
        assertOneChecked(Drive.on(edit, 2, R.id.radioBaktim), R.id.radioBaktim9);
    }

    /**
     * Checks both the group's own record and the buttons: exactly one touchable RadioButton is
     * checked and it carries id, or none is checked when id is -1.
     */
    private static void assertOneChecked(DeepRadioGroup group, int id) {
        assertEquals(id, group.getCheckedRadioButtonId());
        int checked = 0;
        for (View v : group.getTouchables()) {
            if (v instanceof RadioButton && ((RadioButton) v).isChecked()) {
                checked++;
                assertEquals(id, v.getId());
            }
        }
        assertEquals(id == -1 ? 0 : 1, checked);
    }

    @Test
    public void hiddenSequencesOpenAndCloseAndAreRemembered() {
        ICSEdit edit = Drive.start();
        assertEquals(View.INVISIBLE, Drive.on(edit, 0, R.id.btnSave).getVisibility());
        // Typed keys are echoed into the command field.
        Drive.keys(edit, "LUUD");
        assertEquals("LUUD", Drive.text(edit, 4, R.id.txtAdvCommand));
        // Together the two calls type LUUDDLRLRBA; the stray L in front does not stop UUDDLRLRBA
        // from opening Save.
        Drive.keys(edit, "DLRLRBA");
        assertEquals(View.VISIBLE, Drive.on(edit, 0, R.id.btnSave).getVisibility());
        // BABAABBABA shows the hidden power-L row, and LLRRDUDUBA sets the MaxSpeedEx preference.
        Drive.keys(edit, "BABAABBABA");
        assertEquals(View.VISIBLE, Drive.on(edit, 1, R.id.LL_StPowerL).getVisibility());
        Drive.keys(edit, "LLRRDUDUBA");
        // A fresh screen keeps all three states.
        ICSEdit again = Drive.start();
        assertEquals(View.VISIBLE, Drive.on(again, 0, R.id.btnSave).getVisibility());
        assertEquals(View.VISIBLE, Drive.on(again, 1, R.id.LL_StPowerL).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(again).getBoolean("MaxSpeedEx", false));

        // The same sequences ending in AB rather than BA turn each state off, and a third screen
        // keeps them off.
        Drive.keys(again, "UUDDLRLRAB");
        Drive.keys(again, "BABAABBAAB");
        Drive.keys(again, "LLRRDUDUAB");
        assertEquals(View.INVISIBLE, Drive.on(again, 0, R.id.btnSave).getVisibility());
        assertEquals(View.GONE, Drive.on(again, 1, R.id.LL_StPowerL).getVisibility());
        ICSEdit third = Drive.start();
        assertEquals(View.INVISIBLE, Drive.on(third, 0, R.id.btnSave).getVisibility());
        assertEquals(View.GONE, Drive.on(third, 1, R.id.LL_StPowerL).getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(third).getBoolean("MaxSpeedEx", true));
    }

    @Test
    public void sendMailsTheRawBytes() throws Exception {
        Drive.unit(new IcsData()).attachBluetooth(Drive.BT_NAME, Drive.BT_ADDRESS);
        ICSEdit edit = Drive.start();
        Drive.chooseAdapter(edit, 1);
        // A Load fills the Adv tab's data fields before Send.
        Drive.press(edit, R.id.btnLoad);
        Drive.click(edit, 4, R.id.btnSend);
        Intent mail = shadowOf((Activity) edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body holds both ST lines and both TH lines, each pair joined as shown.
        assertTrue(text, text.contains(Drive.text(edit, 4, R.id.txtData1) + Drive.text(edit, 4, R.id.txtData2)));
        assertTrue(text, text.contains(Drive.text(edit, 4, R.id.txtEscData1) + Drive.text(edit, 4, R.id.txtEscData2)));
        assertTrue(text, Drive.text(edit, 4, R.id.txtData1).startsWith("197 "));
    }
}
