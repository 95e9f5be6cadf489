/*
 * Exposes Xiaomi OAuth login to JavaScript. getAccessToken checks the appID, builds an
 * XiaomiOAuthorize with scopes 3 and 1, and starts either the fast or the normal token flow on the
 * current activity. waitAndShowFutureResult then waits for the future in an AsyncTask and routes
 * the outcome to handleXiaomiOAuthResults or handleError. Each of these paths ends in a
 * getAccessTokenResp event with errCode and errMsg, sent through emitNativeAppEvent on the UI
 * thread of the activity saved by the latest call. The callback argument is never invoked.
 */
package com.garvimex.modules.xiaomi;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.OperationCanceledException;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;
import java.util.Map;

public class XiaoMiModule extends ReactContextBaseJavaModule {

    public static final String TAG = XiaoMiModule.class.toString();

    public static final String MODULE_NAME = "XiaoMiAPI";

    /**
     * Local codes are zero or negative. handleError adds -51 to -55, and error codes from the SDK
     * results pass through unchanged.
     */
    public static final int ERR_CODE_SUCCESS = 0;
    public static final int ERR_CODE_NULL_ACTIVITY = -1;
    public static final int ERR_CODE_NULL_DATA = -2;
    public static final int ERR_CODE_APP_ID_NOT_FOUND = -3;

    public static final Map<Integer, String> errors = MapBuilder.<Integer, String>of(
            ERR_CODE_SUCCESS, "success",
            ERR_CODE_NULL_ACTIVITY, "activity in null!",
            ERR_CODE_NULL_DATA, "data is null!",
            ERR_CODE_APP_ID_NOT_FOUND, "appID not found!"
    );

    /**
     * Set on each getAccessToken call and read later by emitNativeAppEvent, so a newer call
     * changes which activity delivers an earlier request's event.
     */
    private Activity activity;
    AsyncTask waitResultTask = null;

    public XiaoMiModule(ReactApplicationContext reactContext){
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void getAccessToken(final ReadableMap data, final Callback callback) {
        activity = getCurrentActivity();
        // appID must be present and a JS string, since it is parsed with Long.parseLong, so a
        // numeric JS value fails this check. A non-numeric string such as "abc" passes here and
        // makes parseLong throw.
        if(!data.hasKey("appID") || data.getType("appID") != ReadableType.String){
            WritableMap args = Arguments.createMap();
            args.putInt("errCode",ERR_CODE_APP_ID_NOT_FOUND);
            args.putString("errMsg",errors.get(ERR_CODE_APP_ID_NOT_FOUND));
            emitNativeAppEvent("getAccessTokenResp", args);
            return;
        }
        if(activity!=null){
            XiaomiOAuthorize xiaomiOAuthorize = new XiaomiOAuthorize()
                    .setAppId(Long.parseLong(data.getString("appID")))
                    .setRedirectUrl(data.getString("redirectUrl"))
                    .setScope(new int[]{3, 1});
            XiaomiOAuthFuture<XiaomiOAuthResults> future;
            // The fast flow runs only when isFastOAuth is a boolean true. A missing key or the
            // string "true" selects startGetAccessToken.
            if(data.hasKey("isFastOAuth") && data.getType("isFastOAuth") == ReadableType.Boolean && data.getBoolean("isFastOAuth")){
                future = xiaomiOAuthorize.fastOAuth(activity, "token");
            }
            else{
                future = xiaomiOAuthorize.startGetAccessToken(activity);
            }
            this.waitAndShowFutureResult(future);
        }
        else{
            WritableMap args = Arguments.createMap();
            args.putInt("errCode",ERR_CODE_NULL_ACTIVITY);
            args.putString("errMsg",errors.get(ERR_CODE_NULL_ACTIVITY));
            emitNativeAppEvent("getAccessTokenResp", args);
        }
    }

    /**
     * doInBackground keeps either the result or the exception. onPostExecute runs on the UI thread
     * and forwards an XiaomiOAuthResults to handleXiaomiOAuthResults, or, when the result is null,
     * the saved exception to handleError. A null result with no exception, or a result of another
     * type, emits nothing.
     */
    private <V> void waitAndShowFutureResult(final XiaomiOAuthFuture<V> future) {
        this.waitResultTask = new AsyncTask<Void, Void, V>() {
            Exception e;

            protected void onPreExecute() {
            }

            protected V doInBackground(Void... params) {
                V result = null;
                try {
                    result = future.getResult();
                } catch (IOException | XMAuthericationException | OperationCanceledException |
                        android.accounts.OperationCanceledException e) {
                    this.e = e;
                }
                return result;
            }

            protected void onPostExecute(V result) {
                if (result != null) {
                    if (result instanceof XiaomiOAuthResults) {
                        XiaoMiModule.this.handleXiaomiOAuthResults((XiaomiOAuthResults)result);
                    }
                } else if (this.e != null) {
                    XiaoMiModule.this.handleError(this.e);
                }
            }
        }.execute();
    }

    private  void handleError(Exception e){
        WritableMap args = Arguments.createMap();
        // The two OperationCanceledException classes are distinct types, one from android.os and
        // one from android.accounts, and get -52 and -53. For example, an IOException gives -54
        // with errMsg set to its toString.
        if(e instanceof XMAuthericationException ){
            args.putInt("errCode",-51);
        }
        else if(e instanceof OperationCanceledException){
            args.putInt("errCode",-52);
        }
        else if(e instanceof android.accounts.OperationCanceledException){
            args.putInt("errCode",-53);
        }
        else if(e instanceof IOException){
            args.putInt("errCode",-54);
        }
        else{
            args.putInt("errCode",-55);
        }
        args.putString("errMsg",e.toString());
        emitNativeAppEvent("getAccessTokenResp", args);
    }

    public void handleXiaomiOAuthResults(XiaomiOAuthResults results) {
        WritableMap args = Arguments.createMap();
        // On error, only errCode and errMsg are sent. On success, every token field is added as a
        // string, including expiresIn.
        if (results.hasError()) {
            args.putInt("errCode",results.getErrorCode());
            args.putString("errMsg",results.getErrorMessage());
        } else {
            args.putInt("errCode",ERR_CODE_SUCCESS);
            args.putString("errMsg", "success");
            args.putString("accessToken", results.getAccessToken());
            args.putString("code", results.getCode());
            args.putString("expiresIn", results.getExpiresIn());
            args.putString("tokenType", results.getTokenType());
            args.putString("macKey", results.getMacKey());
            args.putString("macAlgorithm", results.getMacAlgorithm());
            args.putString("state", results.getState());
        }
        // Logs only errMsg, not the token fields.
        Log.d(TAG,"handleXiaomiOAuthResults: msg: "+args.getString("errMsg"));
        emitNativeAppEvent("getAccessTokenResp", args);
    }

    /**
     * Emit event to RN using Native Application Event stream
     * @param name
     * @param args
     */
    private void emitNativeAppEvent(final String name, final WritableMap args){
        // send stuff back
        final ReactApplicationContext context = getReactApplicationContext();
        final RCTNativeAppEventEmitter emitter = context.getJSModule(RCTNativeAppEventEmitter.class);
        // With an activity, the emit is posted to its UI thread and so happens after this method
        // returns. Without one, it is emitted directly on the caller's thread.
        if(activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG,"emitNativeAppEvent: emit event on UI Thread...");
                    emitter.emit(name, args);
                }
            });
        }
        else{
            Log.d(TAG,"emitNativeAppEvent: activity is null!");
            emitter.emit(name, args);
        }
    }
}
