/*
 * Stand-in for React Native's bridge (the real one is native code that cannot run on this machine):
 * only the members this project calls, backed by plain Java.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An array for JavaScript values kept in a plain Java list; its text is JSON. */
public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  public static JavaOnlyArray of(Object... values) {
    JavaOnlyArray array = new JavaOnlyArray();
    array.values.addAll(Arrays.asList(values));
    return array;
  }

  @Override public int size() { return values.size(); }
  @Override public boolean isNull(int index) { return values.get(index) == null; }
  @Override public boolean getBoolean(int index) { return (Boolean) values.get(index); }
  @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
  @Override public int getInt(int index) { return ((Number) values.get(index)).intValue(); }
  @Override public String getString(int index) { return (String) values.get(index); }
  @Override public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
  @Override public ReadableType getType(int index) { return ReadableType.of(values.get(index)); }

  @Override public void pushNull() { values.add(null); }
  @Override public void pushBoolean(boolean value) { values.add(value); }
  @Override public void pushDouble(double value) { values.add(value); }
  @Override public void pushInt(int value) { values.add(value); }
  @Override public void pushString(String value) { values.add(value); }
  @Override public void pushArray(WritableArray array) { values.add(array); }
  @Override public void pushMap(WritableMap map) { values.add(map); }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder("[");
    for (Object value : values) {
      if (text.length() > 1) text.append(',');
      text.append(json(value));
    }
    return text.append(']').toString();
  }

  /** JSON text of one value; whole numbers print without a fraction, as in JavaScript. */
  static String json(Object value) {
    if (value instanceof String) {
      String s = (String) value;
      return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }
    if (value instanceof Double || value instanceof Float) {
      double d = ((Number) value).doubleValue();
      if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) return String.valueOf((long) d);
    }
    return String.valueOf(value);
  }
}
