/*
 * Host adjustment for Robolectric: its own TabActivity shadow hands out a TabHost of its own,
 * apart from the layout. Registered in its place, this shadow lets the framework's TabActivity
 * find the layout's @android:id/tabhost, as on a phone.
 */
package host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

@Implements(TabActivity.class)
public class ShadowRealTabActivity extends ShadowActivityGroup {
}
