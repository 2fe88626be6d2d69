// Stand-in for the DCloud uniMP runtime: a mini-app opened by DCUniMPSDK.openUniMP.
package io.dcloud.feature.sdk.Interface;

public interface IUniMP {
    String getAppid();

    /** Brings the running mini-app's screen to the front; false when it is not running. */
    boolean showUniMP();

    /** Closes the mini-app's screen; false when it is not running. */
    boolean closeUniMP();

    boolean isRunning();
}
