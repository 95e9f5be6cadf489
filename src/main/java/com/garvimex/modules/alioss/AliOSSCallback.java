/*
 * Receives per-object-key upload and download outcomes as string maps.
 */
package com.garvimex.modules.alioss;

import java.util.Map;

public interface AliOSSCallback {
  void onUploadComplete(Map<String, String> groupResult);
  void onDownloadComplete(Map<String, String> groupResult);
}
