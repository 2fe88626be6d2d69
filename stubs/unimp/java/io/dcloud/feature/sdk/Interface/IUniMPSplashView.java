// Stand-in for the DCloud uniMP runtime: the splash view a host hands the runtime (by class, in
// UniMPOpenConfiguration.splashClass); the runtime shows it while the mini-app starts.
package io.dcloud.feature.sdk.Interface;

import android.content.Context;
import android.view.View;

public interface IUniMPSplashView {
    View getSplashView(Context context, String appId);
}
