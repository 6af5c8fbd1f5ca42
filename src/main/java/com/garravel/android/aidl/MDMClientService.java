/*
 * Proxy service built with the same two packages as the agent service, in the reverse order: MDM
 * package first, nitroid package second.
 */
package com.garravel.android.aidl;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.ProxyService;
import com.valmelix.locksmith.util.Util;

public class
MDMClientService extends ProxyService
{

   public
   MDMClientService()
   {
        super(Util.getMdmPackageName(LockSmithWrapper.getAppContext() ), "valmelix.com.nitrodesk.droid20.nitroid");
   }
}
