/*
 * Hooks into React Native's layout commit: after the base class collects its own updates, a new
 * size map is queued on each pass under this node's React tag, so the matching native view gets
 * its laid-out size after every layout.
 */
package com.garvimex.module.amap.other;

import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.UIViewOperationQueue;

import java.util.HashMap;

/**
 * 每次布局后把视图的宽高 (Float, 键 width 和 height) 作为 extra data 交给 AMapViewManager.updateExtraData.
 */
public class SizeReportingShadowNode extends LayoutShadowNode {

    @Override
    public void onCollectExtraUpdates(UIViewOperationQueue uiViewOperationQueue) {
        super.onCollectExtraUpdates(uiViewOperationQueue);
        HashMap<String, Float> data = new HashMap<>();
        data.put("width", getLayoutWidth());
        data.put("height", getLayoutHeight());
        uiViewOperationQueue.enqueueUpdateExtraData(getReactTag(), data);
    }
}
