package com.valmelix.locksmith;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;

/**
 * This observer fires when the USB Debug preference for the Android Developer Options is changed, and then
 * calls {@link Util#startLogInService}.
 */
public class UsbDebugObserver extends ContentObserver {

  public static final Uri ADB_ENABLED_URI = Settings.Secure.getUriFor(Settings.Global.ADB_ENABLED);

  private final Context context;
  
  public UsbDebugObserver(Context context) {
    // With no Handler, onChange runs on a binder thread, not on the main thread.
    super(null);
    this.context = context;
  }

  @Override
  public void onChange(boolean selfChange) {
    LogHelper.discard("USBDebugObserver", "USB Debug settings changed");
    // Runs on every change to the setting, whether debugging was turned on or off.
    Util.startLogInService(this.context, true);
  }

}
