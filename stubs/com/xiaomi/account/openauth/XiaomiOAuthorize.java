// Stand-in for the Xiaomi account SDK's XiaomiOAuthorize (sign-in service). One stand-in account is signed in
// on this machine and its consent is taken as given: each sign-in hands back a new MAC access token issued for
// the request's app id (or an authorization code, for the response type "code"). As the service would, it
// refuses a request without a redirect URL with an error in the results.
package com.xiaomi.account.openauth;

import android.app.Activity;

import java.util.UUID;

public class XiaomiOAuthorize {

    static final int ERROR_INVALID_REQUEST = 400;
    static final String TOKEN_LIFETIME_SECONDS = "7776000";

    private long appId;
    private String redirectUrl;

    public XiaomiOAuthorize setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public XiaomiOAuthorize setScope(int[] scope) {
        return this;
    }

    public XiaomiOAuthorize setSkipConfirm(boolean skipConfirm) {
        return this;
    }

    public XiaomiOAuthorize setNoMiui(boolean noMiui) {
        return this;
    }

    public XiaomiOAuthorize setKeepCookies(boolean keepCookies) {
        return this;
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetAccessToken(Activity activity) {
        return signIn("token");
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> fastOAuth(Activity activity, String responseType) {
        return signIn(responseType);
    }

    private XiaomiOAuthFuture<XiaomiOAuthResults> signIn(final String responseType) {
        return new XiaomiOAuthFuture<XiaomiOAuthResults>() {
            @Override
            public XiaomiOAuthResults getResult() {
                XiaomiOAuthResults results = new XiaomiOAuthResults();
                if (redirectUrl == null || redirectUrl.isEmpty()) {
                    results.errorCode = ERROR_INVALID_REQUEST;
                    results.errorMessage = "invalid_request: app " + appId + " gave no redirect URL";
                } else if (responseType.equals("code")) {
                    results.code = randomHex();
                } else {
                    results.accessToken = appId + "." + randomHex();
                    results.expiresIn = TOKEN_LIFETIME_SECONDS;
                    results.tokenType = "mac";
                    results.macKey = randomHex();
                    results.macAlgorithm = "HmacSha1";
                }
                return results;
            }
        };
    }

    private static String randomHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
