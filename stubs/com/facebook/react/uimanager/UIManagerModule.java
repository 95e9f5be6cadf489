/*
 * Stand-in for React Native's UIManagerModule: it creates, updates, lays out and drops the views that
 * JavaScript asks for, through the registered view managers. Style props "width" and "height" (px)
 * size a view; the view is laid out at that size and its shadow node collects its extra updates.
 */
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIManagerModule implements NativeModule {
  private static final int ROOT_VIEW_TAG = 1;

  private final ReactApplicationContext reactContext;
  private final EventDispatcher eventDispatcher;
  private final UIViewOperationQueue operationQueue = new UIViewOperationQueue(this);
  private final Map<String, ViewManager> managersByName = new HashMap<>();
  private final Map<Integer, View> views = new HashMap<>();
  private final Map<Integer, ViewManager> managers = new HashMap<>();
  private final Map<Integer, LayoutShadowNode> shadowNodes = new HashMap<>();

  public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
    this.reactContext = reactContext;
    this.eventDispatcher = new EventDispatcher(reactContext);
    for (ViewManager manager : viewManagers) {
      managersByName.put(manager.getName(), manager);
    }
  }

  @Override
  public String getName() {
    return "UIManager";
  }

  public EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }

  public ViewManager getViewManager(String className) {
    return managersByName.get(className);
  }

  /** The activity's root view; JavaScript's views are its children. */
  public void addRootView(ViewGroup rootView) {
    rootView.setId(ROOT_VIEW_TAG);
    views.put(ROOT_VIEW_TAG, rootView);
  }

  public View resolveView(int tag) {
    return views.get(tag);
  }

  public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
    ViewManager manager = managersByName.get(className);
    // Builds a new themed context for every view from the root view's context, whereas React
    // Native makes one themed context per root view, when the root view is added.
    ThemedReactContext themedContext = new ThemedReactContext(reactContext, views.get(rootViewTag).getContext());
    View view = manager.createViewInstance(themedContext);
    view.setId(tag);
    LayoutShadowNode node = manager.createShadowNodeInstance();
    node.setReactTag(tag);
    views.put(tag, view);
    managers.put(tag, manager);
    shadowNodes.put(tag, node);
    if (props != null) {
      updateView(tag, className, props);
    }
  }

  public void updateView(int tag, String className, ReadableMap props) {
    View view = views.get(tag);
    managers.get(tag).updateProperties(view, props);
    // A view is laid out only when the props carry both width and height. They are read as pixels,
    // and the view is placed at 0,0 in its parent. React Native instead computes each view's frame
    // with flexbox from all of its style props, in dp.
    if (props.hasKey("width") && props.hasKey("height")) {
      int width = props.getInt("width");
      int height = props.getInt("height");
      view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
      view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
      view.layout(0, 0, width, height);
      LayoutShadowNode node = shadowNodes.get(tag);
      node.setLayout((float) props.getDouble("width"), (float) props.getDouble("height"));
      node.onCollectExtraUpdates(operationQueue);
    }
  }

  public void setChildren(int viewTag, ReadableArray childrenTags) {
    ViewGroup parent = (ViewGroup) views.get(viewTag);
    for (int i = 0; i < childrenTags.size(); i++) {
      parent.addView(views.get(childrenTags.getInt(i)));
    }
  }

  public void dispatchViewManagerCommand(int reactTag, int commandId, ReadableArray commandArgs) {
    managers.get(reactTag).receiveCommand(views.get(reactTag), commandId, commandArgs);
  }

  /** Removes and drops every child of the container. */
  public void removeSubviewsFromContainerWithID(int containerTag) {
    ViewGroup container = (ViewGroup) views.get(containerTag);
    while (container.getChildCount() > 0) {
      View child = container.getChildAt(0);
      container.removeViewAt(0);
      managers.remove(child.getId()).onDropViewInstance(child);
      views.remove(child.getId());
      shadowNodes.remove(child.getId());
    }
  }

  void updateExtraData(int reactTag, Object extraData) {
    managers.get(reactTag).updateExtraData(views.get(reactTag), extraData);
  }
}
