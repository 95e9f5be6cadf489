/*
 * Keeps one process-wide location client. It passes each fix to an optional raw listener, to a map
 * location-source listener and to AMapModule, and keeps the latest fix in a static field.
 * getInstance must first be called with a non-null context, because later calls with null only
 * return the existing instance. startLocation replaces any running client with one built from the
 * current mode and interval. stopLocation destroys the client and forgets the last fix. Listeners
 * are swapped independently of the client, so they can be set before or after starting.
 */
package com.garvimex.module.amap.keeper;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.LocationSource;
import com.garvimex.module.amap.AMapModule;

import java.util.List;

/**
 * 地图定位管家
 */
public class AMapLocationKeeper implements AMapLocationListener {

    static final String TAG = AMapLocationKeeper.class.getName();
    /**
     * Latest fix seen by onLocationChanged, including fixes with a non-zero error code;
     * stopLocation sets it back to null.
     */
    private static AMapLocation lastLocation;

    /**
     * 实例对象
     */
    private static AMapLocationKeeper _instance;

    /**
     * 上下文对象
     */
    private Context _context;

    /**
     * 定位间隔，单位为毫秒
     */
    private int _interval;

    /**
     * 定位状态管理模式
     */
    private AMapLocationClientOption.AMapLocationMode _mode;

    /**
     * 定位对象
     */
    private AMapLocationClient _client;

    /**
     * 定位回调对象
     */
    private AMapLocationListener _listener = null;

    /**
     * 定位监听器
     */
    private LocationSource.OnLocationChangedListener _lsListener = null;

    private AMapLocationKeeper(Context context) {
        _context = context;
        // Default request interval of 250 ms, which getOption reads each time a client is built.
        _interval = 250;
        _mode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;
    }

    /**
     * 获取实例对象
     */
    public static AMapLocationKeeper getInstance(Context context) {
        // With a null context and no existing instance, this returns null.
        if (_instance == null && context != null) {
            // The application context is stored so that the static instance does not hold an
            // Activity.
            _instance = new AMapLocationKeeper(context.getApplicationContext());
        }
        return _instance;
    }

    public static AMapLocation getLastLocation() {
        return lastLocation;
    }

    /**
     * 获取配置参数
     */
    private AMapLocationClientOption getOption() {
        // The mode and interval are read only here, so setMode affects only clients that a later
        // startLocation creates.
        return new AMapLocationClientOption().setInterval(_interval).setLocationMode(_mode)
                .setGpsFirst(false);
    }

    /**
     * 移除定位回调
     *
     * @return
     */
    public AMapLocationKeeper removeLocationListener() {
        _listener = null;
        _lsListener = null;
        return this;
    }

    /**
     * 设置定位回调
     *
     * @param listener
     * @return
     */
    public AMapLocationKeeper setLocationListener(AMapLocationListener listener) {
        _listener = listener;
        return this;
    }

    /**
     * 设置定位监听器
     *
     * @param listener
     * @return
     */
    public AMapLocationKeeper setLocationListener(LocationSource.OnLocationChangedListener listener) {
        _lsListener = listener;
        return this;
    }

    /**
     * 接收定位更新
     */
    @Override
    public void onLocationChanged(final AMapLocation location) {
        if (location != null) {
            Log.d(TAG, "onLocationChanged: " + location);
            // The raw listener gets every fix, including failed ones. The location-source listener
            // below gets only fixes whose error code is 0.
            if (_listener != null) {
                _listener.onLocationChanged(location);
            }
            if (_lsListener != null && location.getErrorCode() == 0) {
                _lsListener.onLocationChanged(location);
            }
            lastLocation = location;
            AMapModule.onLocationChanged(location);
        }

    }

    /**
     * 开启定位 先删除掉之前的监听
     *
     * @return
     */
    public AMapLocationKeeper startLocation(boolean once) {
        // Any running client is stopped, destroyed and replaced, so a changed once flag, mode or
        // interval takes effect on each call.
        if (_client != null) {
            _client.stopLocation();
            _client.onDestroy();
            _client = null;
        }
        if (_client == null) {
            _client = new AMapLocationClient(_context);
            // This keeper is the client's listener, so every fix goes through onLocationChanged
            // before reaching the other listeners.
            _client.setLocationListener(this);
            _client.setLocationOption(getOption().setOnceLocation(once));
        }
        if (!_client.isStarted()) {
            _client.startLocation();
        }
        return this;
    }

    /**
     * 判断service是否启动
     *
     * @return
     */
    public boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager)
                _context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 40 running services are checked. The first exact class-name match returns true,
        // and an empty list returns false.
        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(40);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName();
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    /**
     * 停止定位
     *
     * @return
     */
    public AMapLocationKeeper stopLocation() {
        if (_client != null) {
            _client.stopLocation();
            _client.onDestroy();
            _client = null;
        }
        lastLocation = null;
        return this;
    }

    /**
     * 设置定位模式
     *
     * @param mode
     */
    public void setMode(AMapLocationClientOption.AMapLocationMode mode) {
        _mode = mode;
    }

}
