/*
 * Checks the wrapped chooser: a CHOOSER intent with the prefixed action and the target in
 * EXTRA_INTENT resolves to ResolverActivity. A target whose only handler is the package without
 * the wrapped prefix yields the "no applications" dialog. A single wrapped handler is started
 * directly, with no list. ResolverActivity2, started with a wrapped intent, lists both wrapped
 * editors and starts the one picked. For a wrapped web link, the chooser hands over to
 * SelectBrowserActivity.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Job 4: the wrapped chooser lists only trusted targets; LockSmith's own choosers take over directly. */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest {

    private static final String EDIT = "valmelix.android.intent.action.EDIT";

    /**
     * Wraps the target in the prefixed CHOOSER intent, asserts it resolves to ResolverActivity and
     * builds that screen with it.
     */
    private static Activity choose(Intent target) {
        Intent chooser = new Intent("valmelix.android.intent.action.CHOOSER").putExtra(Intent.EXTRA_INTENT, target);
        assertEquals(ResolverActivity.class.getName(),
                AppDriver.app().getPackageManager().resolveActivity(chooser, 0).activityInfo.name);
        return Robolectric.buildActivity(ResolverActivity.class, chooser).setup().get();
    }

    @Test
    public void listsTrustedTargetsStartsTheOnlyOneAndHandsOverToLockSmithsChoosers() throws Exception {
        AppDriver.createPassword();
        Intent edit = new Intent(EDIT).setType("text/plain");
        // This package is registered for the wrapped EDIT action but lacks the wrapped prefix, and
        // the test expects the chooser to list nothing.
        AppDriver.install("com.rogue", AppDriver.filter(EDIT, "text/*", null));
        choose(edit);
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppDriver.app().getString(R.string.noApplications), shadowOf(none).getMessage().toString());

        ComponentName editor = AppDriver.install("valmelix.com.editor", AppDriver.filter(EDIT, "text/*", null));
        // With one wrapped editor the chooser starts it at once, with no dialog to click.
        assertEquals(editor, shadowOf(choose(edit)).getNextStartedActivity().getComponent());

        // ResolverActivity2 chooses for the wrapped intent it was started with.
        ComponentName editor2 = AppDriver.install("valmelix.com.editor2", AppDriver.filter(EDIT, "text/*", null));
        // The copy of the edit intent keeps its action and type; only its target class is set to
        // ResolverActivity2.
        Activity own = Robolectric.buildActivity(ResolverActivity2.class,
                new Intent(edit).setClassName(AppDriver.app(), ResolverActivity2.class.getName())).setup().get();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Two rows: the two wrapped editors, not the other package.
        assertEquals(2, list.getListView().getAdapter().getCount());
        shadowOf(list).clickOnItem(1);
        Intent started = shadowOf(own).getNextStartedActivity();
        assertEquals(EDIT, started.getAction());
        // The list order is not fixed, so row 1 may be either editor.
        assertTrue(Arrays.asList(editor, editor2).contains(started.getComponent()));

        // A wrapped web link: LockSmith's browser chooser is among the targets and takes over.
        AppDriver.install("valmelix.com.browser", AppDriver.filter("valmelix.android.intent.action.VIEW", null, "https"));
        Activity web = choose(new Intent("valmelix.android.intent.action.VIEW", Uri.parse("https://example.com/")));
        // The started component is SelectBrowserActivity rather than the wrapped browser itself.
        assertEquals(SelectBrowserActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }
}
