/*
 * Stand-in for React Native's EventDispatcher: each event is dispatched at once to the JS emitter.
 */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactContext;

public class EventDispatcher {
  private final ReactContext reactContext;

  public EventDispatcher(ReactContext reactContext) {
    this.reactContext = reactContext;
  }

  public void dispatchEvent(Event event) {
    event.dispatch(reactContext.getJSModule(RCTEventEmitter.class));
  }
}
