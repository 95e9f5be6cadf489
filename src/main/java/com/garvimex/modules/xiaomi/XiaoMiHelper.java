/*
 * Holds Xiaomi OAuth settings in a lazily created process-wide instance. initialize builds an
 * XiaomiOAuthorize from the fixed scopes and flags plus the given app ID and redirect URI, then
 * starts the access-token flow on the activity. waitAndShowFutureResult waits on an OAuth future
 * in an AsyncTask and stores a successful XiaomiOAuthResults in the shared results field.
 */
package com.garvimex.modules.xiaomi;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.OperationCanceledException;

import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;

public class XiaoMiHelper {

    private static XiaoMiHelper _instance = null;
    static private final String TAG="XiaoMiHelper";
    /**
     * initialize uses its own redirectUri parameter, which shadows this field.
     */
    private String redirectUri = "http://m.sample-app.example";
    private XiaomiOAuthorize xiaomiOAuthorize;
    XiaomiOAuthResults results;
    private boolean isSkipConfirm = false;
    private boolean isKeepCookies = false;
    private boolean isNoMiui = false;
    private int[] scopes = {3, 1};
    private AsyncTask waitResultTask;

    /**
     * Each call replaces the stored XiaomiOAuthorize.
     */
    public void initialize(Activity activity, Long appID, String redirectUri) {
        this.xiaomiOAuthorize = new XiaomiOAuthorize();
        this.xiaomiOAuthorize.setAppId(appID)
                .setRedirectUrl(redirectUri)
                .setScope(this.scopes)
                .setSkipConfirm(this.isSkipConfirm)
                .setNoMiui(this.isNoMiui)
                .setKeepCookies(this.isKeepCookies)
                .startGetAccessToken(activity);
    }

    private <V> void waitAndShowFutureResult(final XiaomiOAuthFuture<V> future) {
        this.waitResultTask = new AsyncTask<Void, Void, V>() {
            Exception e;

            protected void onPreExecute() {
            }

            // getResult runs off the UI thread. A failure of the three listed types is saved in e,
            // while the android.accounts cancellation is only printed, and in both cases null is
            // returned.
            protected V doInBackground(Void... params) {
                V result = null;

                try {
                    result = future.getResult();
                } catch (IOException | OperationCanceledException |
                        XMAuthericationException e) {
                    this.e = e;
                } catch (android.accounts.OperationCanceledException e1) {
                    e1.printStackTrace();
                }

                return result;
            }

            // Runs on the UI thread. Null results and any saved exception are dropped, and only an
            // XiaomiOAuthResults replaces the results field.
            protected void onPostExecute(V result) {
                if (result != null) {
                    if (result instanceof XiaomiOAuthResults) {
                        results = (XiaomiOAuthResults)result;
                    }
                }
            }
        }.execute();
    }

    private XiaoMiHelper() {
    }

    /**
     * The null check is unsynchronized, so the single-instance rule holds only when every call
     * comes from one thread.
     */
    public static XiaoMiHelper getInstance() {
        if (_instance == null) {
            _instance = new XiaoMiHelper();
        }
        return _instance;
    }
}
