package com.valmelix.locksmith;

import android.content.Intent;
import android.os.Bundle;

/**
 * The same as {@link ResolverActivity}, but uses a copy of its own Intent,
 * without the component, as the target to choose for.
 */
public class ResolverActivity2 extends ResolverActivity {
	@Override
	public void onCreateInternal(Bundle savedInstanceState) {
        final Intent originalTarget = getIntent();
        Intent target = (Intent) originalTarget.clone();
        target.setComponent(null);
        // Written into this activity's own intent so that super reads it as EXTRA_INTENT. With the
        // component cleared, candidates are found by action and data.
        originalTarget.putExtra(Intent.EXTRA_INTENT, target);
		super.onCreateInternal(savedInstanceState);
	}
}
