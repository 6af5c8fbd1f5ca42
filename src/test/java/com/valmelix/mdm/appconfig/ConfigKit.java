package com.valmelix.mdm.appconfig;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.valmelix.locksmith.AppDriver;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the app-config tests: wrapped apps' service calls, the configs and broadcasts they get, the stored policies. */
final class ConfigKit {
    static final String NOTES = "valmelix.com.example.notes";

    private ConfigKit() {
    }

    /** A wrapped app's startService: Android resolves the intent by LockSmith's manifest filters. */
    static void startFromApp(Intent intent) {
        // Android rejects implicit service intents, so the intent is resolved first and then made
        // explicit. If no filter matches, resolveService gives null and this throws
        // NullPointerException.
        ServiceInfo service = AppDriver.app().getPackageManager().resolveService(intent, 0).serviceInfo;
        AppDriver.app().startService(new Intent(intent).setClassName(service.packageName, service.name));
        // Runs LockSmith's queued work so that callers can assert on the result at once.
        AppDriver.run();
    }

    /** The last HANDLE_CONFIG sent to the app, or null. */
    static Intent lastConfig(String pkg) {
        // Scans every recorded start and keeps the last match, so earlier configs are skipped.
        Intent last = null;
        for (Intent intent : AppDriver.otherAppStarts) {
            if ("valmelix.com.elrero.HANDLE_CONFIG".equals(intent.getAction()) && pkg.equals(intent.getPackage())) {
                last = intent;
            }
        }
        return last;
    }

    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Returns every broadcast since the last clearBroadcastIntents, in the order sent.
        for (Intent intent : shadowOf(AppDriver.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    static AppConfig stored(String pkg, AppConfig.PolicyType type) {
        // Keyed by package and policy type code. The package must match the stored name exactly.
        return DatabaseHelper.INSTANCE.load(AppDriver.app(), new NameCodePair(pkg, type.getCode()));
    }
}
