/*
 * Applies the password rules from PasswordSettings: lockout timing after failed attempts, block
 * and retire thresholds, maximum password age, history reuse, character complexity and a zxcvbn
 * strength rating. Failure counts and times come from PasswordPrefs, and age and reuse questions
 * go to the PasswordHistory store. One lazily created instance holds the settings and history
 * references.
 */
package com.valmelix.locksmith.login.password;

import android.content.Context;
import android.os.SystemClock;

import com.nulabinc.zxcvbn.Zxcvbn;

import java.util.HashMap;

public class PasswordPolicy {

    private static PasswordPolicy instance = null;
    private static Zxcvbn strengthEstimator = new Zxcvbn();
    /**
     * Filled by the constructor, so getInstance must have run before getLockoutRemainingMillis is
     * called with 5 to 7 failed attempts.
     */
    private static final HashMap<Integer, Long> lockoutDelays = new HashMap<>();
    private PasswordSettings settings;
    private PasswordHistoryStore history;

    private PasswordPolicy() {
        history = PasswordHistory.INSTANCE;
        settings = PasswordSettings.getInstance();
        initLockoutDelays();
    }

    // Lockout delays in milliseconds, keyed by the number of failed attempts.
    private void initLockoutDelays() {
        lockoutDelays.put(5, 60000L);
        lockoutDelays.put(6, 300000L);
        lockoutDelays.put(7, 900000L);
    }

    /**
     * Below 5 failures there is no delay; 5, 6 and 7 failures wait 1, 5 and 15 minutes and 8 or
     * more wait an hour, measured from the last failure on the elapsedRealtime clock. Example: 6
     * failures with the last one 120000 ms ago leave 300000 - 120000 = 180000 ms. A negative
     * remainder is clamped to 0.
     */
    public static long getLockoutRemainingMillis()
    {
        int currentAttempts = PasswordPrefs.getFailedAttempts();
        if (currentAttempts >= 5) {
            long lockoutDuration;
            if (currentAttempts >= 8)
            {
                lockoutDuration = 3600000L;
            }
            else
            {
                lockoutDuration = lockoutDelays.get(currentAttempts);
            }
            long elapsedSinceLastFail = SystemClock.elapsedRealtime() - PasswordPrefs.getLastFailedAttemptTime();
            long remainingMillisToUnlock = lockoutDuration - elapsedSinceLastFail;
            if (remainingMillisToUnlock < 0) {
                return 0;
            } else
            {
                return remainingMillisToUnlock;
            }
        }
        return 0;
    }

    public static PasswordPolicy getInstance() {
        if (instance == null) {
            instance = new PasswordPolicy();
        }
        return instance;
    }

    public boolean isLocked()
    {
        return getLockoutRemainingMillis() > 0;
    }

    /**
     * True only when a failure threshold is set, the configured action equals the requested one
     * and the failed attempts have reached the threshold. Example: threshold 10, action RETIRE and
     * 10 failures make isRetired true and isBlocked false; a threshold of 0 turns both off.
     */
    private boolean isLockoutAction(PasswordSettings.LockoutAction action)
    {
        int limit = settings.getFailureThreshold();
        if (limit == 0) {
            return false;
        }
        PasswordSettings.LockoutAction lockoutAction = settings.getLockoutAction();
        if (action == lockoutAction)
        {
            return PasswordPrefs.getFailedAttempts() >= limit;
        }
        return false;
    }

    public boolean isBlocked()
    {
        return isLockoutAction(PasswordSettings.LockoutAction.BLOCK);
    }

    public boolean isRetired()
    {
        return isLockoutAction(PasswordSettings.LockoutAction.RETIRE);
    }

    public boolean isChangeAgeAllowed(Context context)
    {
        int maxAge = settings.getMaxAgeDays();
        int age = history.getLatestPasswordAgeInDays(context);
        // Allowed when no maximum age is set or the latest password is younger than the maximum.
        return (maxAge <= 0) || (age < maxAge);
    }

    public boolean meetsComplexity(char[] password)
    {
        if (!settings.isComplexityEnabled()) {
            // With complexity off, every password passes.
            return true;
        }
        int digitCount = 0;
        int letterCount = 0;
        int symbolCount = 0;

        // Only ASCII digits and letters count as such; every other character, including accented
        // letters and spaces, counts as a symbol.
        for (int i = 0; i < password.length; i++) {
            char c = password[i];
            if ((c >= '0') && (c <= '9')) {
                digitCount++;
            } else if (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'))) {
                letterCount++;
            } else {
                symbolCount++;
            }
        }
        int minLength = settings.getMinLength();
        PasswordSettings.ComplexityRule rule = settings.getComplexity();
        // Each rule checks the minimum length; SIMPLE adds a letter, ALPHANUMERIC a letter and a
        // digit, and COMPLEX also the minimum symbol count. Example: "abc1" with minimum length 4
        // passes ALPHANUMERIC but fails COMPLEX when two symbols are required.
        switch (rule)
        {
            case DONTCARE:
            case SIMPLE_NUMERIC:
                return password.length >= minLength;
            case SIMPLE:
                return (password.length >= minLength) && (letterCount > 0);
            case ALPHANUMERIC:
                return (password.length >= minLength) && (letterCount > 0) && (digitCount > 0);
            case COMPLEX:
                int minComplexSymbols = settings.getMinSymbols();
                return (password.length >= minLength) && (letterCount > 0) && (digitCount > 0) && (symbolCount >= minComplexSymbols);
            // UNKNOWN accepts every password.
            case UNKNOWN:
                return true;
            default:
                return false;
        }
    }

    public boolean isPasswordAgeAllowed(Context context, char[] password)
    {
        int maxAge = settings.getMaxAgeDays();
        // The age comes from the history entry matching this password, so looking up a password
        // never recorded stores it and yields 0.
        int age = history.getPasswordAgeInDays(context, password);
        return (maxAge <= 0) || (age < maxAge);
    }

    public boolean hasNoHistoryConflict(Context context, char[] password, char[] unwrappingPassword)
    {
        boolean hasConflict = history.hasHistoryConflict(context, password, unwrappingPassword);
        return !hasConflict;
    }

    public PasswordSettings.PasswordStrength estimateStrength(String candidatePassword)
    {
        if (!settings.isStrengthMeterEnabled()) {
            return PasswordSettings.PasswordStrength.NONE;
        }
        // zxcvbn scores run from 0 to 4. Example with the default good score of 1: 0 is POOR, 1 is
        // GOOD and 2 to 4 are STRONG.
        int score = strengthEstimator.measure(candidatePassword).getScore();
        int goodScore = settings.getGoodStrengthScore();
        if (score < goodScore) {
            return PasswordSettings.PasswordStrength.POOR;
        }
        if (score == goodScore) {
            return PasswordSettings.PasswordStrength.GOOD;
        }
        return PasswordSettings.PasswordStrength.STRONG;
    }
}
