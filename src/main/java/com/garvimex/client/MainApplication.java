/*
 * Sets up the Android application process: it enables multidex first, then, in the main process
 * only, reads manifest metadata to pick a test or production channel and starts the storage,
 * analytics, messaging and crash-report SDKs with that choice. The nested ReactNativeHost tells
 * React Native which JS bundle to load and which native packages to register. It reads a CodePush
 * key from metadata and sets AMapModule.ICON just before building the package list.
 * getCurProcessName is the check that keeps SDK setup out of any extra processes the app runs in.
 */
package com.garvimex.client;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.Toast;

import cn.reactnative.modules.qq.QQPackage;
import cn.reactnative.modules.talkingdata.TalkingDataModule;
import cn.reactnative.modules.talkingdata.TalkingDataPackage;
import cn.reactnative.modules.weibo.WeiboPackage;
import cn.reactnative.modules.wx.WeChatPackage;

import com.bugtags.library.Bugtags;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.github.alinz.reactnativewebviewbridge.WebViewBridgePackage;
import com.garvimex.module.amap.AMapModule;
import com.garvimex.module.amap.AMapPackage;
import com.garvimex.modules.alioss.AliOSSModule;
import com.garvimex.modules.alioss.AliOSSPackage;
import com.garvimex.modules.alipay.AlipayPackage;
import com.garvimex.modules.qrcodescanner.QrcsPackage;
import com.garvimex.modules.xiaomi.XiaoMiPackage;
import com.garvimex.util.UtilPackage;
import com.imagepicker.ImagePickerPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.microsoft.codepush.react.CodePush;
import com.remobile.toast.RCTToastPackage;
import com.rnfs.RNFSPackage;
import com.rnziparchive.RNZipArchivePackage;

import io.rong.imkit.ImkitPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends MultiDexApplication implements ReactApplication {

    private boolean hasInitBugtags = false;

    /**
     * getReactNativeHost always returns this one instance, created with the application.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {

        @Override
        protected boolean getUseDeveloperSupport() {
            // With developer support off there is no dev server or dev menu, so JS always comes
            // from the bundle file below.
            return false;
        }

        @Override
        protected String getJSBundleFile() {
            // Lets CodePush choose which bundle file React Native loads.
            return CodePush.getJSBundleFile();
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // This default is used unless manifest metadata has a codePushKey entry; a failed
            // package lookup only prints the stack trace and keeps it.
            String codePushKey = "YOUR_CODEPUSH_DEPLOYMENT_KEY";
            try {
                PackageManager pm = getApplicationContext().getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData.containsKey("codePushKey")) {
                    codePushKey = appInfo.metaData.getString("codePushKey");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // 传入活力圈中前台服务使用的图标
            AMapModule.ICON = R.mipmap.ic_launcher;
            // CodePush receives the key chosen above and this application as its context.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new RNZipArchivePackage(),
                    new RCTToastPackage(),
                    new RNDeviceInfo(),
                    new TalkingDataPackage(),
                    new AliOSSPackage(),
                    new AlipayPackage(),
                    new WeChatPackage(),
                    new QQPackage(),
                    new WeiboPackage(),
                    new AMapPackage(),
                    new ImkitPackage(),
                    new UtilPackage(),
                    new WebViewBridgePackage(),
                    new ImagePickerPackage(),
                    new RNFSPackage(),
                    new QrcsPackage(),
                    new XiaoMiPackage(),
                    new CodePush(codePushKey, MainApplication.this, false)
            );
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Android runs onCreate in every process of the app, and only the process whose name
        // equals the package name does SDK setup. If the pid isn't listed, getCurProcessName
        // returns null, equals is false and setup is skipped.
        if (getApplicationInfo().packageName.equals(getCurProcessName(getApplicationContext()))) {
            AliOSSModule.onApplicationCreate(getApplicationContext());
            boolean isTestApp = false;
            String tdAppId = null;
            String channelID = "not Found";
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData.containsKey("channelID")) {
                    channelID = appInfo.metaData.getString("channelID");
                    // Channels s9999, s9997 and s0 count as a test build; any other value, or no
                    // channelID entry, counts as production.
                    if (channelID.equals("s9999") || channelID.equals("s9997") || channelID.equals("s0")) {
                        isTestApp = true;
                    }
                }
                // tdAppId stays null without a TD_APP_ID entry and is passed to TalkingData as
                // null.
                if (appInfo.metaData.containsKey("TD_APP_ID")) {
                    tdAppId = appInfo.metaData.getString("TD_APP_ID");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (isTestApp) {
                Toast.makeText(MainApplication.this, "TEST", Toast.LENGTH_LONG).show();
            }
            // channelID reaches TalkingData as "not Found" when the metadata has none.
            TalkingDataModule.onApplicationCreate(getApplicationContext(), tdAppId, channelID, false);
            // Test builds connect the messaging kit to "testing" and all others to "production".
            ImkitPackage.onApplicationCreate(MainApplication.this, isTestApp ? "testing" : "production");
            initBugtags();
        }
    }

    /**
     * Repeats the channel lookup from onCreate, then starts Bugtags with a key and a mode value
     * that both depend on the channel. The channel summary is shown as a toast in test builds and
     * only logged otherwise. Example: channelID s0 gives a toast reading "is test channel: true"
     * and "channel's id: s0".
     */
    private void initBugtags() {
        boolean isTestApp = false;
        String channelID = "not Found";
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData.containsKey("channelID")) {
                channelID = appInfo.metaData.getString("channelID");
                if (channelID.equals("s9999") || channelID.equals("s9997") || channelID.equals("s0")) {
                    isTestApp = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (isTestApp) {
            Bugtags.start("YOUR_BUGTAGS_TEST_APP_KEY", MainApplication.this, 2);
        } else {
            Bugtags.start("YOUR_BUGTAGS_APP_KEY", MainApplication.this, 0);
        }
        StringBuilder builder = new StringBuilder();
        builder.append("is test channel: ").append(isTestApp).append("\n");
        builder.append("channel's id: ").append(channelID).append("\n");
        if (isTestApp) {
            Toast.makeText(MainApplication.this, builder.toString(), Toast.LENGTH_LONG).show();
        } else {
            Log.d("initBugtags", builder.toString());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can load on devices whose runtime doesn't load them itself.
        MultiDex.install(this);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * Finds this process's name by matching its pid against the running app processes listed by
     * ActivityManager, and returns null when no entry matches.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }
}
