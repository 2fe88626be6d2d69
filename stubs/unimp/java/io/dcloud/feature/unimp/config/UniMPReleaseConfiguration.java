// Stand-in for the DCloud uniMP runtime: options of DCUniMPSDK.releaseWgtToRunPath.
package io.dcloud.feature.unimp.config;

public class UniMPReleaseConfiguration {
    public String wgtPath;
    /** Password of a protected wgt; the stand-in unpacks plain zips only and does not use it. */
    public String password;
}
