// Stand-in for the DCloud uniMP runtime: result of DCUniMPSDK.releaseWgtToRunPath, code 1 with the
// run path on success, -1 with the error text on failure.
package io.dcloud.feature.unimp.config;

public interface IUniMPReleaseCallBack {
    void onCallBack(int code, Object argument);
}
