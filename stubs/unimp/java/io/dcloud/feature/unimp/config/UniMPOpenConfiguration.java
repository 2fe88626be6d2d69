// Stand-in for the DCloud uniMP runtime: options of DCUniMPSDK.openUniMP.
package io.dcloud.feature.unimp.config;

import io.dcloud.feature.sdk.Interface.IUniMPSplashView;

import org.json.JSONObject;

public class UniMPOpenConfiguration {
    /** Page to open; null opens the package's entry page. */
    public String path;
    public String redirectPath;
    /** Launch data for the mini-app's script, which the stand-in does not run. */
    public JSONObject extraData;
    public JSONObject arguments;
    public Class<? extends IUniMPSplashView> splashClass;
}
