// Stand-in for the Alibaba OneSDK init callback.
package com.alibaba.sdk.android.callback;

public interface InitResultCallback {
  void onSuccess();

  void onFailure(int errorCode, String message);
}
