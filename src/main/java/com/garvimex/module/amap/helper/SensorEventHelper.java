/*
 * Turns orientation-sensor readings into a heading that follows the screen rotation, and applies
 * that heading to a map marker's rotation and to an optional listener. Once registerSensorListener
 * is called, onSensorChanged throttles the readings. It then corrects the azimuth with
 * getScreenRotationOnPhone, folds it into -180..180 and keeps it in mAngle. updateCameraBearing
 * reapplies the stored angle when only the map bearing has changed. The marker, the listener and
 * the last angle are shared between these calls.
 */
package com.garvimex.module.amap.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

public class SensorEventHelper implements SensorEventListener {

    private Context mContext;
    private SensorManager sManager;
    private Sensor oSensor;
    /**
     * Time of the last applied reading. It only advances when an angle is applied, so an ignored
     * small change does not delay the next check.
     */
    private long lastTime = 0;
    /**
     * Last applied heading in degrees, starting at 0.
     */
    private float mAngle;
    private Marker mMarker ;
    private final AMap mAMap;
    public SensorEventHelper(Context context,AMap amap) {
        mAMap = amap;
        mContext = context;
        sManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        oSensor = sManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }
    /**
     * 注册传感器
     */
    public void registerSensorListener() {
        sManager.registerListener(this, oSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    /**
     * 注销传感器
     */
    public void unRegisterSensorListener() {
        sManager.unregisterListener(this,oSensor);
    }

    public void setCurrentMarker(Marker marker) {
        mMarker = marker;
    }

    private OrientationListener orientationListener ;
    public interface OrientationListener {
        public void onOrientationChange(float angle) ;
    }
    public void setOrientationListener(OrientationListener listener) {
        orientationListener = listener ;
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int arg1) { }
    @Override
    public void onSensorChanged(SensorEvent event) {
        int TIME_SENSOR = 100;
        // Readings that arrive within 100 ms of the last applied one are dropped.
        if (System.currentTimeMillis() - lastTime < TIME_SENSOR) return;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                float x = event.values[0];
                // Example: azimuth 200 in portrait gives 200, which the next step turns into -160.
                // Azimuth 350 with rotation 90 gives 440 % 360 = 80.
                x = (x + getScreenRotationOnPhone(mContext)) % 360;
                if (x > 180) {
                    x -= 360;
                } else if (x < -180) {
                    x += 360;
                }
                // Changes smaller than 3 degrees leave mAngle, the marker and the listener
                // untouched.
                if (Math.abs(mAngle - x) < 3.0f) {
                    break;
                }
                if (Float.isNaN(x)) {
                    x = 0;
                }
                mAngle = x;
                if (mMarker != null) {
                    // With mAngle -160 and camera bearing 0, the marker angle becomes 520.
                    mMarker.setRotateAngle(360 - mAngle  + mAMap.getCameraPosition().bearing);//设置点方向
                }
                if ( orientationListener!= null) {
                    orientationListener.onOrientationChange(mAngle);
                }

                lastTime = System.currentTimeMillis();
                break;
            default:
                break;
        }

    }

    public void updateCameraBearing() {
        if (mMarker != null) {
            mMarker.setRotateAngle(360 - mAngle  + mAMap.getCameraPosition().bearing);//设置点方向
        }
    }
    /**
     * 获取当前屏幕旋转角度
     *
     * @param context
     * @return 0表示是竖屏; 90表示是左横屏; 180表示是反向竖屏; -90表示是右横屏
     */
    public static int getScreenRotationOnPhone(Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                // ROTATION_270 maps to -90, not 270, so the sum in onSensorChanged can be negative
                // before it is folded.
                return -90;
            default:
                return 0;
        }
    }
}
