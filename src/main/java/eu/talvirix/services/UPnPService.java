/*
 * Runs a jUPnP stack inside an Android service: onCreate builds the stack from the inherited
 * createConfiguration and starts it, and onDestroy logs around the parent's teardown.
 */
package eu.talvirix.services;

import android.util.Log;

import eu.talvirix.util.TalviRixUtils;

import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpServiceImpl;

public class UPnPService extends AndroidUpnpServiceImpl {

    @Override
    public void onCreate() {
        upnpService = new UpnpServiceImpl(createConfiguration()) {
        };
        // jUPnP's UpnpServiceImpl does not start in its constructor.
        upnpService.startup();
    }

    @Override
    public void onDestroy() {
        TalviRixUtils.log(Log.INFO, "Stopping UPnPService..");
        super.onDestroy();
        TalviRixUtils.log(Log.INFO, "Stopped UPnPService!");
    }
}
