/*
 * Records app sessions through the analytics provider, then reads them as the MDM client through
 * the app_sessions_info query. A session that a report has already returned is removed by the next
 * appconfig bulk insert. A session added after that report stays.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elrero.MdmClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App sessions recorded through the analytics authority are reported to the MDM client, then cleared. */
@RunWith(RobolectricTestRunner.class)
public class DmSessionsTest {

    /**
     * Only the package and duration vary; start time, offset and traffic are the same for every
     * session, and AppDriver.run follows each insert.
     */
    private static void addSession(String pkg, int seconds) {
        ContentValues session = new ContentValues();
        session.put("packageName", pkg);
        session.put("sessionDurationSecs", seconds);
        session.put("sessionStartTimeStr", "2024-05-01 10:00:00");
        session.put("timezoneOffsetMins", 60);
        session.put("httpTrafficBytes", 2048);
        AppDriver.app().getContentResolver().insert(Uri.parse("content://com.valmelix.mdm.appanalytics/session"), session);
        AppDriver.run();
    }

    /** The reported sessions as "package seconds start offset bytes". */
    private static String report() {
        StringBuilder rows = new StringBuilder();
        Cursor cursor = AppDriver.query("app_sessions_info");
        while (cursor.moveToNext()) {
            // Reads the columns by position, 0 to 4, and writes each row as one bracketed group,
            // so two rows give two groups back to back.
            rows.append(String.format("[%s %d %s %d %d]", cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4)));
        }
        cursor.close();
        return rows.toString();
    }

    @Test
    public void sessionsAreReportedThenCleared() throws Exception {
        AppDriver.createPassword();
        AppDriver.as(MdmClient.PACKAGE, Uri.parse(AppDriver.DM));
        addSession("valmelix.com.example.mail", 120);
        assertEquals("[valmelix.com.example.mail 120 2024-05-01 10:00:00 60 2048]", report());

        // The next config change clears the reported session but keeps one not yet reported.
        addSession("valmelix.com.example.browser", 30);
        // An empty array is enough to count as the config change.
        AppDriver.app().getContentResolver().bulkInsert(Uri.parse("content://com.valmelix.mdm.appconfig"), new ContentValues[0]);
        AppDriver.run();
        assertEquals("[valmelix.com.example.browser 30 2024-05-01 10:00:00 60 2048]", report());
    }
}
