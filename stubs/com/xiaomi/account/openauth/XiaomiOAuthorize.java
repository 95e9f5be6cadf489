// Stand-in for the Xiaomi account SDK's XiaomiOAuthorize (sign-in service). No Xiaomi account can sign in on
// this machine: every sign-in, plain or fast, ends with an XMAuthericationException saying so.
package com.xiaomi.account.openauth;

import android.app.Activity;

public class XiaomiOAuthorize {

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
            public XiaomiOAuthResults getResult() throws XMAuthericationException {
                throw new XMAuthericationException("no Xiaomi account can sign in on this device (app "
                        + appId + ", " + responseType + " for " + redirectUrl + ")");
            }
        };
    }
}
