/*
 * Adds nothing to CreatePasswordActivity; it only gives that class a setup-package name.
 */
package com.valmelix.locksmith.setup;

import com.valmelix.locksmith.login.password.userinterface.CreatePasswordActivity;

public class CreatePassword extends CreatePasswordActivity {
}
