/*
 * Forwards each broadcast to CoreService only when Util.getMdmStatus reports SUCCESS, and drops it
 * otherwise.
 */
package com.valmelix.locksmith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valmelix.locksmith.util.Util;

public class GZBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Util.getMdmStatus(context) != Util.MdmStatus.SUCCESS) {
			return;
		}
		CoreService.sendToService(context, intent);
	}
}
