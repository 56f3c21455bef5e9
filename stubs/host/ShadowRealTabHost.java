/*
 * Host adjustment for Robolectric: its own TabHost and TabSpec shadows keep tab specs in a list
 * and build no tab views. Registered in their place, these shadows let the framework's TabHost
 * build the tab indicators and show the tab content, as on a phone.
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
