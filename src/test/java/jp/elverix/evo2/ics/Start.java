package jp.elverix.evo2.ics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import icsunit.IcsUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric opens the launcher activity as a phone's launcher would, with the
 * stand-in unit attached on both links, and prints what the ICS tab shows.
 * Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IcsUnit unit = Drive.unit(new IcsData());
        unit.attachBluetooth(Drive.BT_NAME, Drive.BT_ADDRESS);
        unit.attachUsb(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        System.out.println(launcher.getSimpleName() + " tabs: " + Drive.tabTitles(activity).trim());
        System.out.println(((TextView) activity.findViewById(R.id.lblSelectBt)).getText());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.lblStatus)).getText());
    }
}
