/*
 * Stand-in for React Native's layout shadow node: it holds the size the host lays its view out at.
 */
package com.facebook.react.uimanager;

public class LayoutShadowNode {
  private int reactTag;
  private float layoutWidth;
  private float layoutHeight;

  public int getReactTag() {
    return reactTag;
  }

  void setReactTag(int reactTag) {
    this.reactTag = reactTag;
  }

  public float getLayoutWidth() {
    return layoutWidth;
  }

  public float getLayoutHeight() {
    return layoutHeight;
  }

  void setLayout(float width, float height) {
    layoutWidth = width;
    layoutHeight = height;
  }

  /** Called after each layout, so a node may send extra data to its view. */
  public void onCollectExtraUpdates(UIViewOperationQueue uiViewOperationQueue) {
  }
}
