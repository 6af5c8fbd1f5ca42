/*
 * Drives the terms-of-service screen through the provider that takes the MDM client's policies.
 * Each case inserts a policy row as some caller package and opens TermsOfServiceActivity as the
 * MDM client. It then reads the HTML the screen loaded into its WebView and, after a button click,
 * checks the stored acceptance state and the newest report sent to the MDM client. The cases run
 * in order inside one test, so each expected report and each shown text depends on the policies
 * inserted before it.
 */
package com.valmelix.locksmith.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.webkit.WebView;

import com.elrero.MdmClient;
import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** Job 5: the MDM client sets a terms-of-service policy; the screen shows it and reports the answer. */
@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {

    @Test
    public void acceptDeclineAndEmptyTextAreStoredAndReported() {
        TermsOfServiceActivity screen = show("<p>Use secure apps for work only.</p>");
        assertEquals("<p>Use secure apps for work only.</p>", shownText(screen));
        screen.findViewById(R.id.tos_accept_button).performClick();
        // assertAnswer runs pending work first, so the state and the report are read only after
        // the click has been fully handled.
        assertAnswer(screen, "ACCEPTED", "1");

        screen = show("<p>Version 2.</p>");
        screen.findViewById(R.id.tos_decline_button).performClick();
        assertAnswer(screen, "DECLINED", "2");

        // An empty policy text is still a policy: the screen shows the error string instead, has
        // no decline button, and accepting is still stored and reported.
        screen = show("");
        assertEquals(screen.getString(R.string.tos_text_error), shownText(screen));
        assertNull(screen.findViewById(R.id.tos_decline_button));
        screen.findViewById(R.id.tos_accept_button).performClick();
        assertAnswer(screen, "ACCEPTED", "2");

        // Only the MDM client sets the policy: another app's insert changes nothing.
        AppDriver.install("com.example.other");
        insert("com.example.other", "<p>Other terms.</p>");
        screen = Screens.open(TermsOfServiceActivity.class, null, MdmClient.PACKAGE).get();
        // The expected text is the error string left by the empty policy before; the other app's
        // insert did not replace it.
        assertEquals(screen.getString(R.string.tos_text_error), shownText(screen));
    }

    private static TermsOfServiceActivity show(String text) {
        insert(MdmClient.PACKAGE, text);
        return Screens.open(TermsOfServiceActivity.class, null, MdmClient.PACKAGE).get();
    }

    private static void insert(String caller, String text) {
        ContentValues policy = new ContentValues();
        // STATE and PROMPT_TYPE are the same in every case here; only the caller and TEXT vary.
        policy.put("STATE", 2);
        policy.put("PROMPT_TYPE", 1);
        policy.put("TEXT", text);
        Uri uri = Uri.parse(AppDriver.DM + "set_terms_of_service_policy");
        AppDriver.as(caller, uri).insert(uri, policy);
        // Resets Robolectric's binder calling identity after the insert made as caller, so later
        // calls do not carry that caller.
        ShadowBinder.reset();
    }

    private static String shownText(TermsOfServiceActivity screen) {
        // The text is the data of the last loadDataWithBaseURL call on the WebView, as recorded by
        // Robolectric's shadow; it is what the screen handed over, not a rendered page.
        return shadowOf((WebView) screen.findViewById(R.id.web_view_term_of_services)).getLastLoadDataWithBaseURL().data;
    }

    private static void assertAnswer(TermsOfServiceActivity screen, String state, String report) {
        // AppDriver.run comes first so that work queued by the click has finished before anything
        // is read.
        AppDriver.run();
        assertTrue(screen.isFinishing());
        assertEquals(state, TermsOfServiceActivity.getAcceptanceState(screen).toString());
        // Reports from earlier cases stay in the list, so only the first field of the most recent
        // one is compared.
        assertEquals(report, MdmClient.tosReports.get(MdmClient.tosReports.size() - 1)[0]);
    }
}
