package com.valmelix.locksmith;

/**
 * AppConnectContainer registers itself as this listener with PasswordKeyManager.
 */
public interface SessionListener {
   void onPause();

   /** Called after a policy changes. */
   void notifyChanged();
}
