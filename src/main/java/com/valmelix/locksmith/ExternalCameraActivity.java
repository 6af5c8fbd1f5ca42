/*
 * Camera variant that builds its ExternalImageActivity base with false.
 */
package com.valmelix.locksmith;

public class ExternalCameraActivity extends ExternalImageActivity {
    public ExternalCameraActivity() {
        super(false);
    }
}
