package jp.elverix.evo2.ics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import icsunit.IcsUnit;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens as a user does. */
final class Drive {

    static final String BT_NAME = "ICS Adapter";
    static final String BT_ADDRESS = "00:11:22:33:44:55";

    private Drive() {
    }

    /** A unit holding the blocks that data encodes. */
    static IcsUnit unit(IcsData data) {
        byte[] version = new byte[11];
        Arrays.fill(version, (byte) 10);
        return new IcsUnit(Arrays.copyOfRange(data.getIcsStData(null), 1, 21),
                Arrays.copyOfRange(data.getIcsThData(null), 1, 17), version);
    }

    static ICSEdit start() {
        return Robolectric.buildActivity(ICSEdit.class).setup().get();
    }

    /** Shows tab index and finds the view id in it. */
    @SuppressWarnings("unchecked")
    static <T extends android.view.View> T on(ICSEdit edit, int tab, int id) {
        edit.getTabHost().setCurrentTab(tab);
        return (T) edit.findViewById(id);
    }

    static void click(ICSEdit edit, int tab, int id) {
        on(edit, tab, id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tab titles of a screen, each followed by a space. */
    static String tabTitles(Activity screen) {
        TabWidget tabs = screen.findViewById(android.R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText()).append(' ');
        }
        return titles.toString();
    }

    static String text(ICSEdit edit, int tab, int id) {
        return ((TextView) on(edit, tab, id)).getText().toString();
    }

    static int bar(ICSEdit edit, int tab, int id) {
        return ((SeekBar) on(edit, tab, id)).getProgress();
    }

    /** The select button opens ICSMain; a tap on row hands its choice back to ICSEdit. */
    static ICSMain chooseAdapter(ICSEdit edit, int row) {
        click(edit, 0, R.id.btnSelectBT);
        ShadowActivity.IntentForResult started = shadowOf((Activity) edit).getNextStartedActivityForResult();
        ICSMain main = Robolectric.buildActivity(ICSMain.class, started.intent).setup().get();
        idle();
        main.getListView().performItemClick(main.getListView().getChildAt(row), row, row);
        Intent result = shadowOf(main).getResultIntent();
        shadowOf((Activity) edit).receiveResult(started.intent, shadowOf(main).getResultCode(), result);
        idle();
        return main;
    }

    /** Presses Load or Save on the ICS tab and waits until its task has ended. */
    static String press(ICSEdit edit, int id) throws InterruptedException {
        click(edit, 0, id);
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 1000 && progress.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (progress.isShowing()) {
            fail("the task did not end");
        }
        return text(edit, 0, R.id.lblStatus);
    }

    /** Types the keys on the Adv tab. */
    static void keys(ICSEdit edit, String keys) {
        for (char k : keys.toCharArray()) {
            int id = k == 'U' ? R.id.btnU : k == 'D' ? R.id.btnD : k == 'L' ? R.id.btnL
                    : k == 'R' ? R.id.btnR : k == 'B' ? R.id.btnB : R.id.btnA;
            click(edit, 4, id);
        }
    }
}
