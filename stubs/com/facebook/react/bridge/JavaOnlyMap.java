/*
 * Stand-in for React Native's bridge (the real one is native code that cannot run on this machine):
 * only the members this project calls, backed by plain Java.
 */
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** A map for JavaScript values kept in a plain Java map; its text is JSON with the keys sorted. */
public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> values = new TreeMap<>();

  /** Builds a map from key, value, key, value... as JavaScript would send it. */
  public static JavaOnlyMap of(Object... keysAndValues) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.values.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  private Object value(String name) {
    if (!values.containsKey(name)) throw new NoSuchKeyException(name);
    return values.get(name);
  }

  @Override public boolean hasKey(String name) { return values.containsKey(name); }
  @Override public boolean isNull(String name) { return values.get(name) == null; }
  @Override public boolean getBoolean(String name) { return (Boolean) value(name); }
  @Override public double getDouble(String name) { return ((Number) value(name)).doubleValue(); }
  @Override public int getInt(String name) { return ((Number) value(name)).intValue(); }
  @Override public String getString(String name) { return (String) value(name); }
  @Override public ReadableArray getArray(String name) { return (ReadableArray) value(name); }
  @Override public ReadableMap getMap(String name) { return (ReadableMap) value(name); }
  @Override public ReadableType getType(String name) { return ReadableType.of(value(name)); }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override public boolean hasNextKey() { return keys.hasNext(); }
      @Override public String nextKey() { return keys.next(); }
    };
  }

  @Override public void putNull(String key) { values.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
  @Override public void putDouble(String key, double value) { values.put(key, value); }
  @Override public void putInt(String key, int value) { values.put(key, value); }
  @Override public void putString(String key, String value) { values.put(key, value); }
  @Override public void putArray(String key, WritableArray value) { values.put(key, value); }
  @Override public void putMap(String key, WritableMap value) { values.put(key, value); }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder("{");
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      if (text.length() > 1) text.append(',');
      text.append(JavaOnlyArray.json(entry.getKey())).append(':').append(JavaOnlyArray.json(entry.getValue()));
    }
    return text.append('}').toString();
  }
}
