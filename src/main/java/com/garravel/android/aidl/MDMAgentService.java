/*
 * Proxy service built with the fixed nitroid package first and the MDM package, looked up from the
 * app context, second.
 */
package com.garravel.android.aidl;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.ProxyService;
import com.valmelix.locksmith.util.Util;

public class
MDMAgentService extends ProxyService
{

   public
   MDMAgentService()
   {
       super("valmelix.com.nitrodesk.droid20.nitroid", Util.getMdmPackageName(LockSmithWrapper.getAppContext() ) );
   }
};
