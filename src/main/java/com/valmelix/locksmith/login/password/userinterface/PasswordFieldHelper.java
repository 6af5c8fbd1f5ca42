/*
 * Static helpers that turn the PasswordSettings singleton and per-call choices into
 * password-screen UI state. getRequirementText builds the rule prompt from the configured
 * complexity and lengths. configureInputType sets the keyboard class and then calls the visibility
 * methods, which swap the transformation method and can move the cursor. showErrorMessage and
 * updateStrengthIndicator recolor the views passed in; updateStrengthIndicator does nothing while
 * the strength meter is disabled. No state is kept between calls, so each result depends only on
 * the settings read at call time and the arguments given.
 */
package com.valmelix.locksmith.login.password.userinterface;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.PorterDuff;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valmelix.locksmith.R;
import com.valmelix.locksmith.login.password.PasswordSettings;

/**
 * Helper class for working with password fields.
 */
public final class PasswordFieldHelper {

    /**
     * Gets a string describing the password requirements that the user must satisfy.
     */
    public static String getRequirementText(Context context) {
        // Both values are read from the singleton on each call, so the text reflects the current
        // settings. For every case but COMPLEX, minLength is both the plural quantity and the
        // format argument; for example, minLength 6 picks the plural form for 6 and fills in 6.
        PasswordSettings.ComplexityRule rule = PasswordSettings.getInstance().getComplexity();
        int minLength = PasswordSettings.getInstance().getMinLength();

        switch (rule) {
            case SIMPLE:
                return context.getResources().getQuantityString(R.plurals.password_simple_min_length,
                        minLength, minLength);

            case SIMPLE_NUMERIC:
                return context.getResources()
                        .getQuantityString(R.plurals.password_simple_numeric_min_length,
                                minLength, minLength);

            case ALPHANUMERIC:
                return context.getResources().getQuantityString(
                        R.plurals.password_simple_alphanumeric_min_length,
                        minLength, minLength);

            case COMPLEX:
                // Here the plural form follows minSymbols rather than minLength, while both
                // numbers go into the format. For example, minLength 8 with minSymbols 1 picks the
                // singular form and formats with (8, 1).
                int minSymbols = PasswordSettings.getInstance().getMinSymbols();

                return context.getResources().getQuantityString(
                        R.plurals.password_simple_alphanumeric_complex_min_length,
                        minSymbols,
                        minLength, minSymbols);

            case DONTCARE:
                // No prompt when the minimum length is at most 1.
                if ((minLength <= 1)) {
                    return "";
                } else {
                    return context.getResources()
                            .getQuantityString(R.plurals.password_dont_care_min_length,
                                    minLength, minLength);
                }

            // Any other rule gets no requirement text, the same as the short DONTCARE case.
            default:
                return "";
        }
    }

    /**
     * Reads the settings value that controls whether the password should be displayed as cleartext
     * (true) or obscured (false).
     */
    public static boolean readShowPasswordSetting(ContentResolver resolver) {
        // Only a stored value of exactly 1 means show; 0 or any other number hides the password.
        boolean showPassword;

        try {
            showPassword = Settings.System.getInt(resolver, Settings.System.TEXT_SHOW_PASSWORD) == 1;
        } catch (Settings.SettingNotFoundException e) {
            // Without the setting, the password is shown.
            showPassword = true;
        }

        return showPassword;
    }

    public static void configureInputType(EditText passwordField,
                                          PasswordSettings.ComplexityRule complexity,
                                          boolean visible) {
        int type;

        // Only SIMPLE_NUMERIC gets the number keyboard; every other complexity, including COMPLEX
        // and DONTCARE, uses the text class.
        if (complexity == PasswordSettings.ComplexityRule.SIMPLE_NUMERIC) {
            type = InputType.TYPE_CLASS_NUMBER;
        } else {
            type = InputType.TYPE_CLASS_TEXT;
        }

        // The no-suggestions and password-variation flags are ORed onto whichever class was chosen
        // above.
        type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        passwordField.setInputType(type);

        // Visibility is applied after setInputType, so the requested visible state is the last
        // transformation set on the field.
        setPasswordVisible(passwordField, visible);
    }

    /**
     * This always moves the cursor to the end; call setPasswordVisibleAndMoveCursor with false to
     * keep the current selection.
     */
    public static void setPasswordVisible(EditText view, boolean visible) {
        setPasswordVisibleAndMoveCursor(view, visible, true);
    }

    public static void setPasswordVisibleAndMoveCursor(EditText view,
                                                       boolean visible,
                                                       boolean moveCursor) {
        if (visible) {
            // Removing the transformation lets the password show up as cleartext.
            view.setTransformationMethod(null);
        } else {
            // To obscure the password, a transform maps each character to a dot.
            view.setTransformationMethod(new PasswordTransformationMethod());
        }

        // When moveCursor is false the selection stays where it was. Otherwise the cursor is set
        // to the text length, for example index 5 for a five-character password.
        if (moveCursor) {
            // Put the cursor at the end of the text.
            view.setSelection(view.getText().length());
        }
    }

    /**
     * Displays an error or specification message on a currently-visible label.
     */
    public static void showErrorMessage(Context context,
                                        TextView messageView,
                                        boolean error,
                                        String message) {
        // An invisible label still reserves the space where the message will display.
        if (message == null) {
            // Hiding the label leaves its previous text in place; that text is replaced the next
            // time a non-null message arrives.
            messageView.setVisibility(View.INVISIBLE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }

        // The color is set whether or not a message is shown, so a hidden label keeps the color
        // from the last call.
        if (error) {
            // Display the message in the error color.
            messageView.setTextColor(
                    ContextCompat.getColor(context, R.color.mi_zone_password_error_color));
        } else {
            // Display the message in the specification color.
            messageView.setTextColor(
                    ContextCompat.getColor(context, R.color.mi_zone_password_spec_color));
        }
    }

    /**
     * Updates UI elements for the password strength indicator.
     */
    public static void updateStrengthIndicator(Context context,
                                               ProgressBar strengthIndicatorSection1,
                                               ProgressBar strengthIndicatorSection2,
                                               ProgressBar strengthIndicatorSection3,
                                               TextView strengthLabel,
                                               PasswordSettings.PasswordStrength strength) {

        // When the meter is disabled, the views keep whatever colors and text they had before.
        if (!PasswordSettings.getInstance().isStrengthMeterEnabled()) {
            // If the strength meter is not enabled, don't run the code inside this function.
            return;
        }

        // Color for unfilled portions of the indicator.
        int emptyColor = ContextCompat.getColor(context, R.color.mi_zone_password_strength_none);

        // Sections fill cumulatively from the first: POOR colors one of three, GOOD two, and
        // STRONG all three, while the rest stay in the empty color. For example, GOOD paints
        // sections 1 and 2 in the good color and section 3 in the empty color.
        switch (strength) {
            case POOR:
                int poorColor = ContextCompat.getColor(context, R.color.mi_zone_password_strength_poor);
                // SRC_IN replaces the drawable's color with the filter color while keeping its
                // alpha. The background is set to the same color, so each bar shows as one solid
                // section whatever its progress value.
                strengthIndicatorSection1.getProgressDrawable().setColorFilter(poorColor, PorterDuff.Mode.SRC_IN);
                strengthIndicatorSection2.getProgressDrawable().setColorFilter(emptyColor, PorterDuff.Mode.SRC_IN);
                strengthIndicatorSection3.getProgressDrawable().setColorFilter(emptyColor, PorterDuff.Mode.SRC_IN);
                strengthIndicatorSection1.setBackgroundColor(poorColor);
                strengthIndicatorSection2.setBackgroundColor(emptyColor);
                strengthIndicatorSection3.setBackgroundColor(emptyColor);
                strengthLabel.setTextColor(poorColor);
                strengthLabel.setText(context.getString(R.string.password_strength_poor));
                break;

            case GOOD:
                int goodColor = ContextCompat.getColor(context, R.color.mi_zone_password_strength_good);
                strengthIndicatorSection1.getProgressDrawable().setColorFilter(goodColor, PorterDuff.Mode.SRC_IN);
                strengthIndicatorSection2.getProgressDrawable().setColorFilter(goodColor, PorterDuff.Mode.SRC_IN);
                strengthIndicatorSection3.getProgressDrawable().setColorFilter(emptyColor, PorterDuff.Mode.SRC_IN);
                strengthIndicatorSection1.setBackgroundColor(goodColor);
                strengthIndicatorSection2.setBackgroundColor(goodColor);
                strengthIndicatorSection3.setBackgroundColor(emptyColor);
                strengthLabel.setTextColor(goodColor);
                strengthLabel.setText(context.getString(R.string.password_strength_good));
                break;

            case STRONG:
                int strongColor = ContextCompat.getColor(context, R.color.mi_zone_password_strength_strong);
                strengthIndicatorSection1.getProgressDrawable().setColorFilter(strongColor, PorterDuff.Mode.SRC_IN);
                strengthIndicatorSection2.getProgressDrawable().setColorFilter(strongColor, PorterDuff.Mode.SRC_IN);
                strengthIndicatorSection3.getProgressDrawable().setColorFilter(strongColor, PorterDuff.Mode.SRC_IN);
                strengthIndicatorSection1.setBackgroundColor(strongColor);
                strengthIndicatorSection2.setBackgroundColor(strongColor);
                strengthIndicatorSection3.setBackgroundColor(strongColor);
                strengthLabel.setTextColor(strongColor);
                strengthLabel.setText(context.getString(R.string.password_strength_strong));
                break;

            // Any strength other than POOR, GOOD or STRONG empties all three sections. The label
            // then uses the specification color, the same color showErrorMessage uses for
            // non-error text.
            default:
                strengthIndicatorSection1.getProgressDrawable().setColorFilter(emptyColor, PorterDuff.Mode.SRC_IN);
                strengthIndicatorSection2.getProgressDrawable().setColorFilter(emptyColor, PorterDuff.Mode.SRC_IN);
                strengthIndicatorSection3.getProgressDrawable().setColorFilter(emptyColor, PorterDuff.Mode.SRC_IN);
                strengthIndicatorSection1.setBackgroundColor(emptyColor);
                strengthIndicatorSection2.setBackgroundColor(emptyColor);
                strengthIndicatorSection3.setBackgroundColor(emptyColor);
                strengthLabel.setTextColor(
                        ContextCompat.getColor(context, R.color.mi_zone_password_spec_color));
                strengthLabel.setText(context.getString(R.string.password_strength_none));
                break;
        }
    }
}
