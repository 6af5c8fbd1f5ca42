/*
 * Checks how a wrapped web link is resolved and chosen, and how the web policy turns that off. The
 * wrapped VIEW action resolves to SelectBrowserActivity before any browser is installed. Once a
 * platform browser on the plain ACTION_VIEW and a wrapped browser on the prefixed action are
 * installed, the chooser lists both. Picking the platform one starts it with the plain action and
 * the link's data. After the launcher is opened, a lockdown policy with WEBPOLICY false leaves the
 * wrapped action with no handler.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: a wrapped web link is offered to the platform browsers and the wrapped ones; the web policy turns it off. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Test
    public void webLinkOffersTheBrowsersUntilTheWebPolicyIsOff() throws Exception {
        AppDriver.run();
        PackageManager pm = AppDriver.app().getPackageManager();
        Intent view = new Intent("valmelix.android.intent.action.VIEW", Uri.parse("https://example.com/news"));
        // The chooser answers the wrapped action even before any browser is installed.
        assertEquals(SelectBrowserActivity.class.getName(), pm.resolveActivity(view, 0).activityInfo.name);
        // The platform browser registers the plain ACTION_VIEW for the https scheme; the wrapped
        // one registers the prefixed action read from the intent itself.
        ComponentName browser = AppDriver.install("com.browser", AppDriver.filter(Intent.ACTION_VIEW, null, "https"));
        ComponentName wrapped = AppDriver.install("valmelix.com.browser", AppDriver.filter(view.getAction(), null, "https"));

        SelectBrowserActivity chooser = Robolectric.buildActivity(SelectBrowserActivity.class, view).setup().get();
        assertEquals(2, chooser.adapter.getCount());
        // The test does not fix the adapter's order, so it locates the platform entry: if position
        // 0 holds the browser, platform is 0 and the wrapped entry is at 1 - 0 = 1; otherwise the
        // reverse.
        int platform = browser.equals(chooser.adapter.intentForPosition(0).getComponent()) ? 0 : 1;
        assertEquals(wrapped, chooser.adapter.intentForPosition(1 - platform).getComponent());
        // The wrapped target keeps the prefixed action, while the started platform browser gets
        // the plain ACTION_VIEW.
        assertEquals(view.getAction(), chooser.adapter.intentForPosition(1 - platform).getAction());
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the list row at the platform entry's index.
        shadowOf(list).clickOnItem(platform);
        Intent started = shadowOf(chooser).getNextStartedActivity();
        assertEquals(browser, started.getComponent());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());

        // The MDM client's lockdown policy without the web (the container is up: the launcher was opened) turns the
        // chooser off.
        Robolectric.buildActivity(Launcher.class).setup();
        AppDriver.sendPolicy("set_lockdown_policy", "WEBPOLICY", false);
        // A null resolve means nothing answers the wrapped VIEW action any more.
        assertNull(pm.resolveActivity(view, 0));
    }
}
