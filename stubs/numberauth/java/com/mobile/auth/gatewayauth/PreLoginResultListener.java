// Stand-in for the carrier number-auth SDK (com.mobile.auth.gatewayauth), a sign-in service that is
// not rebuilt here: only the members the app calls.
package com.mobile.auth.gatewayauth;

/** Receives the outcome of accelerateLoginPage. */
public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String json);
}
