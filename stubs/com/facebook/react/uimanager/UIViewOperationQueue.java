/*
 * Stand-in for React Native's UI operation queue: operations run at once on the calling thread.
 */
package com.facebook.react.uimanager;

public class UIViewOperationQueue {
  private final UIManagerModule uiManager;

  UIViewOperationQueue(UIManagerModule uiManager) {
    this.uiManager = uiManager;
  }

  public void enqueueUpdateExtraData(int reactTag, Object extraData) {
    uiManager.updateExtraData(reactTag, extraData);
  }
}
