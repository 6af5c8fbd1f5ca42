package com.valmelix.locksmith;

public interface SessionListener {
   void onPause();
}
