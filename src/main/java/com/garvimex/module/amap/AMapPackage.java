/*
 * Registers the map bridge with React Native: createNativeModules supplies one AMapModule bound to
 * the given context, and createViewManagers supplies one AMapViewManager, each built anew on every
 * call.
 */
package com.garvimex.module.amap;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * 注册高德地图的 AMapAPI 模块和 RCTAMap 视图.
 */
public class AMapPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new AMapModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(new AMapViewManager());
    }
}
