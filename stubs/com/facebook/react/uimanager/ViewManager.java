/*
 * Stand-in for React Native's ViewManager: only the members this project calls, and the prop setting
 * through @ReactProp that the host does.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View, C extends LayoutShadowNode> {

  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public abstract C createShadowNodeInstance();

  public void onDropViewInstance(T view) {
  }

  public void receiveCommand(T root, int commandId, ReadableArray args) {
  }

  public Map<String, Integer> getCommandsMap() {
    return null;
  }

  public Map getExportedCustomDirectEventTypeConstants() {
    return null;
  }

  public void updateExtraData(T root, Object extraData) {
  }

  /** Calls the @ReactProp setter of each prop; a null value gives the setter its default. */
  void updateProperties(T view, ReadableMap props) {
    for (ReadableMapKeySetIterator keys = props.keySetIterator(); keys.hasNextKey(); ) {
      String key = keys.nextKey();
      for (Method method : getClass().getMethods()) {
        ReactProp prop = method.getAnnotation(ReactProp.class);
        if (prop == null || !prop.name().equals(key)) continue;
        // Only primitive, String and ReadableArray setter types are told apart, and every other
        // parameter type gets the prop as a map. React Native also has setters for boxed numbers
        // and booleans, and @ReactPropGroup setters.
        Class<?> type = method.getParameterTypes()[1];
        boolean isNull = props.isNull(key);
        Object value;
        if (type == boolean.class) value = isNull ? prop.defaultBoolean() : props.getBoolean(key);
        else if (type == double.class) value = isNull ? prop.defaultDouble() : props.getDouble(key);
        else if (type == float.class) value = isNull ? prop.defaultFloat() : (float) props.getDouble(key);
        else if (type == int.class) value = isNull ? prop.defaultInt() : props.getInt(key);
        else if (type == String.class) value = isNull ? null : props.getString(key);
        else if (type == ReadableArray.class) value = isNull ? null : props.getArray(key);
        else value = isNull ? null : props.getMap(key);
        try {
          method.invoke(this, view, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
          throw new RuntimeException("Error setting prop " + key, e);
        }
      }
    }
  }
}
