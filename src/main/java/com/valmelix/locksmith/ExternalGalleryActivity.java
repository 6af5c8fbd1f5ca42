/*
 * Gallery variant that builds its ExternalImageActivity base with true.
 */
package com.valmelix.locksmith;

public class ExternalGalleryActivity extends ExternalImageActivity {
    public ExternalGalleryActivity() {
        super(true);
    }
}
