package com.garvimex.client;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.garvimex.module.amap.AMapViewManager;
import com.garvimex.modules.alioss.AliOSSModule;

import io.rong.imkit.ImkitModule;

/**
 * The activity Android launches. It hands its lifecycle to the modules that need it: push reads the
 * launch extras, the IM kit keeps the activity, and every map view follows the host's lifecycle.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "Garvimex";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AliOSSModule.onActivityCreate(this);
        ImkitModule.onActivityCreate(this);
        AMapViewManager.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AliOSSModule.onActivityResume();
        AMapViewManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AliOSSModule.onActivityPause();
        AMapViewManager.onPause();
    }

    @Override
    protected void onDestroy() {
        AMapViewManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AMapViewManager.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AMapViewManager.onSaveInstanceState(outState);
    }
}
