// Stand-in for the carrier number-auth SDK (com.mobile.auth.gatewayauth), a sign-in service that is
// not rebuilt here: only the members the app calls.
package com.mobile.auth.gatewayauth;

/** Receives the helper's answers as JSON text with a "code" field. */
public interface TokenResultListener {
    void onTokenSuccess(String json);

    void onTokenFailed(String json);
}
