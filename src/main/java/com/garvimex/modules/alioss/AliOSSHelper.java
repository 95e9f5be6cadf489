/*
 * Wraps the OSS client to upload queued local files and to download objects to local storage,
 * reporting each object key's outcome through AliOSSCallback. A caller first passes temporary
 * credentials to readyForUpload or readyForDownload, which builds the client from the module's
 * current activity. For uploads, the caller queues groups with addUploadObject and then calls
 * startUpload, which turns each group into metadata and an asynchronous put. SDK callbacks remove
 * finished keys from the pending map under the helper's lock and fire onUploadComplete once the
 * map is empty. getObject writes one object to a file and fires onDownloadComplete when it ends.
 */
package com.garvimex.modules.alioss;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AliOSSHelper {
  private static final String TAG = "AliOSSHelper";
  /**
   * These markers are stored in both the upload and the download results maps; they are public and
   * not final.
   */
  static public String UPLOAD_RESULT_SUCCESS = "success";
  static public String UPLOAD_RESULT_FAILURE = "failure";

  /**
   * Temporary credential parts, compared by the ready methods to decide whether the client must be
   * rebuilt; they start empty, so non-empty first credentials always differ.
   */
  private String _accessKeySecret = "";
  private String _accessKeyId = "";
  private String _securityToken = "";
  private String _expiration = "";

  private String _endpoint = "https://oss-cn-hangzhou.aliyuncs.com";
  /**
   * Stays null until newOss runs with a live activity; putObject and getObject dereference it, so
   * a ready call must have built it first.
   */
  private OSS _oss = null;
  private String _bucketName ="garvimex-res";

  /**
   * Uploads still in flight, keyed by object key; each SDK callback removes its key, and an empty
   * map signals that the batch is finished.
   */
  private Map<String, Map<String, Object>> _uploadGroups = new HashMap<String, Map<String, Object>>();
  private Map<String, String> _uploadResults = new HashMap<String, String>();
  private Map<String, String> _downloadResults = new HashMap<String, String>();

  private final AliOSSModule _module;
  private AliOSSCallback _callback;
  /**
   * Filled lazily by getFileContentType on first use.
   */
  Map<String, String> fileContentTypes;

  AliOSSHelper(AliOSSModule module) {
    this._module = module;
  }

  /**
   * Only logs and returns this so calls can be chained; the context is not used.
   */
  public AliOSSHelper onCreate(Context activity) {
    Log.d(TAG, "onCreate");
    return this;
  }

  public AliOSSHelper setCallback(AliOSSCallback callback) {
    Log.d(TAG, "setCallback");
    _callback = callback;
    return this;
  }

  /**
   * Builds a fresh token from the current fields on each call; the provider in newOss calls it
   * whenever the SDK asks for credentials.
   */
  OSSFederationToken getFederationToken() {
    OSSFederationToken auth =
        new OSSFederationToken(this._accessKeyId, this._accessKeySecret, this._securityToken, this._expiration);
    return auth;
  }

  void setFederationTokenInfo(String accessKeyId, String accessKeySecret, String securityToken, String expiration,
                              String oss_bucket) {
    this._accessKeyId = accessKeyId;
    this._accessKeySecret = accessKeySecret;
    this._securityToken = securityToken;
    this._expiration = expiration;
    this._bucketName = oss_bucket;
  }

  /**
   * Without an activity, no client is built and _oss keeps its previous value, which may be null.
   */
  void newOss() {
    Activity curActivity = this._module.getCurActivity();
    if (curActivity != null) {
      // The provider forwards to the helper instead of capturing values, so it reads whatever
      // credentials are stored when the SDK requests them.
      OSSCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
        @Override
        public OSSFederationToken getFederationToken() {
          return AliOSSHelper.this.getFederationToken();
        }
      };

      this._oss = new OSSClient(curActivity, _endpoint, credentialProvider);
    }
  }

  /**
   * Rebuilds the client only when one of the four credential values differs from the stored one,
   * for example a new security token; a change to the bucket alone just updates the bucket name
   * below.
   */
  public void readyForDownload(String accessKeyId, String accessKeySecret, String securityToken, String expiration, String oss_bucket) {
    Log.d(TAG, "readyForUpload");
    if (!this._accessKeyId.equals(accessKeyId) ||
        !this._accessKeySecret.equals(accessKeySecret) ||
        !this._securityToken.equals(securityToken) ||
        !this._expiration.equals(expiration)) {
      this.setFederationTokenInfo(accessKeyId, accessKeySecret, securityToken, expiration, oss_bucket);
      this.newOss();
    }
    // Set on every call, because the branch above runs only when a credential changes.
    this._bucketName = oss_bucket;
  }

  /**
   * Same logic as readyForDownload; one of them must run before startUpload or getObject so that
   * _oss exists.
   */
  public void readyForUpload(String accessKeyId, String accessKeySecret, String securityToken, String expiration, String oss_bucket) {
    Log.d(TAG, "readyForUpload");
    if (!this._accessKeyId.equals(accessKeyId) ||
        !this._accessKeySecret.equals(accessKeySecret) ||
        !this._securityToken.equals(securityToken) ||
        !this._expiration.equals(expiration)) {
      this.setFederationTokenInfo(accessKeyId, accessKeySecret, securityToken, expiration, oss_bucket);
      this.newOss();
    }
    this._bucketName = oss_bucket;
  }

  /**
   * A repeated key replaces the earlier group. The key must equal the group's "name" value,
   * because upload callbacks remove entries by the request's object key, which comes from "name".
   */
  public void addUploadObject(String objectKey, Map<String, Object> uploadObject) {
    this._uploadGroups.put(objectKey, uploadObject);
  }

  /**
   * Maps the suffix from the last dot to a MIME type, case-sensitively: "a/b.png" gives image/png,
   * "b.PNG" gives null, and ".png" gives null because a dot at index 0 is not treated as a suffix.
   */
  private String getFileContentType(String file) {
    if (this.fileContentTypes == null) {
      this.fileContentTypes = new HashMap<String, String>();
      this.fileContentTypes.put(".jpg", "image/jpeg");
      this.fileContentTypes.put(".jpe", "image/jpeg");
      this.fileContentTypes.put(".jfif", "image/jpeg");
      this.fileContentTypes.put(".jpeg", "image/jpeg");
      this.fileContentTypes.put(".png", "image/png");
      this.fileContentTypes.put(".gif", "image/gif");
    }
    int lastDot = file.lastIndexOf(".");
    if (lastDot > 0) {
      String fileType = file.substring(lastDot);
      if (this.fileContentTypes.containsKey(fileType)) {
        return this.fileContentTypes.get(fileType);
      }
    }
    return null;
  }

  /**
   * Synchronized so that SDK callbacks, which lock the same helper, cannot remove entries or
   * report completion while this loop is still iterating. Returns false only when nothing is
   * queued; otherwise it returns true once all requests are issued, before any finishes.
   */
  public synchronized boolean startUpload() {
    Log.d(TAG, "startUpload");

    if (this._uploadGroups.size() <= 0) {
      return false;
    }

    for (Map.Entry<String, Map<String, Object>> entry: this._uploadGroups.entrySet()) {
      Map<String, Object> uploadGroup = entry.getValue();

      // "name" is the remote object key and "path" is the local file; both are cast without
      // checks, so a non-string value throws ClassCastException.
      String key = (String)uploadGroup.get("name");
      String path = (String)uploadGroup.get("path");
      ObjectMetadata meta = new ObjectMetadata();
      // Each optional metadata entry is applied only when its value is a String; values of other
      // types are ignored.
      if (uploadGroup.containsKey("contentDisposition")) {
        Object obj = uploadGroup.get("contentDisposition");
        if (obj instanceof String) {
          meta.setContentDisposition((String)obj);
        }
      }

      if (uploadGroup.containsKey("contentType")) {
        Object obj = uploadGroup.get("contentType");
        if (obj instanceof String) {
          meta.setContentType((String)obj);
        }
      } else {
        String contentType = this.getFileContentType(key);
        if (contentType != null) {
          Log.d(TAG, "contentType: " + contentType);
          meta.setContentType(contentType);
        } else {
          Log.d(TAG, "unknown content-type,file's name: " + key);
        }
      }

      if (uploadGroup.containsKey("cacheControl")) {
        Object obj = uploadGroup.get("cacheControl");
        if (obj instanceof String) {
          meta.setCacheControl((String)obj);
        }
      }

      if (uploadGroup.containsKey("contentEncoding")) {
        Object obj = uploadGroup.get("contentEncoding");
        if (obj instanceof String) {
          meta.setContentEncoding((String)obj);
        }
      }

      if (uploadGroup.containsKey("contentMD5")) {
        Object obj = uploadGroup.get("contentMD5");
        if (obj instanceof String) {
          meta.setContentMD5((String)obj);
        }
      }

      // Accepts numeric millisecond timestamps in four boxed types, and fractions are truncated,
      // so 1500.9 becomes 1500 ms. Any other type leaves date null, and that null is still passed
      // to the metadata.
      if (uploadGroup.containsKey("expirationTime")) {
        Object obj = uploadGroup.get("expirationTime");
        Date date = null;
        if (obj instanceof Long) {
          date = new Date((Long)obj);
        } else if (obj instanceof Double) {
          date = new Date(((Double)obj).longValue());
        } else if (obj instanceof Float) {
          date = new Date(((Float)obj).longValue());
        } else if (obj instanceof Integer) {
          date = new Date(((Integer)obj).longValue());
        }
        meta.setExpirationTime(date);
      }

      // Converted the same way as expirationTime.
      if (uploadGroup.containsKey("lastModified")) {
        Object obj = uploadGroup.get("lastModified");
        Date date = null;
        if (obj instanceof Long) {
          date = new Date((Long)obj);
        } else if (obj instanceof Double) {
          date = new Date(((Double)obj).longValue());
        } else if (obj instanceof Float) {
          date = new Date(((Float)obj).longValue());
        } else if (obj instanceof Integer) {
          date = new Date(((Integer)obj).longValue());
        }
        meta.setLastModified(date);
      }

      if (uploadGroup.containsKey("serverSideEncryption")) {
        Object obj = uploadGroup.get("serverSideEncryption");
        if (obj instanceof String) {
          meta.setServerSideEncryption((String)obj);
        }
      }

      // Issued asynchronously; completion is tracked only through the callbacks in putObject.
      this.putObject(key, path, meta);
    }

    return true;
  }

  /**
   * Hands over the helper's own results map rather than a copy, and the next upload batch clears
   * it.
   */
  void uploadComplete() {
    if (this._callback != null) {
      this._callback.onUploadComplete(this._uploadResults);
    }
  }

  /**
   * Attaches the metadata and a progress logger, then sends the request asynchronously; the
   * outcome is recorded in _uploadResults from the SDK callback.
   */
  private void putObject(String objectKey, String uploadFilePath, ObjectMetadata metaData) {
    PutObjectRequest put = new PutObjectRequest(this._bucketName, objectKey, uploadFilePath);
    if (metaData != null) {
      put.setMetadata(metaData);
    }

    // 异步上传时可以设置进度回调
    put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
      @Override
      public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
        Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
      }
    });

    // Runs for every object in a batch, but startUpload holds the lock, so no callback can have
    // written a result yet; only the previous batch's results are discarded.
    this._uploadResults.clear();

    OSSCompletedCallback<PutObjectRequest, PutObjectResult> ossccb = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
      @Override
      public void onSuccess(PutObjectRequest request, PutObjectResult result) {
        // The SDK calls back on its own threads: wait until startUpload has issued every upload.
        synchronized (AliOSSHelper.this) {
          AliOSSHelper.this._uploadGroups.remove(request.getObjectKey());
          AliOSSHelper.this._uploadResults.put(request.getObjectKey(), AliOSSHelper.UPLOAD_RESULT_SUCCESS);
          if (AliOSSHelper.this._uploadGroups.size() <= 0) {
            AliOSSHelper.this.uploadComplete();
          }
        }
      }

      // A failure also counts as finished, so a failed object still lets the batch complete and is
      // reported as failure.
      @Override
      public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
        // 请求异常
        if (clientException != null) {
          // 本地异常，如网络异常等
          clientException.printStackTrace();
        }
        if (serviceException != null) {
          // 服务异常
          Log.e("ErrorCode", serviceException.getErrorCode());
          Log.e("RequestId", serviceException.getRequestId());
          Log.e("HostId", serviceException.getHostId());
          Log.e("RawMessage", serviceException.getRawMessage());
        }

        // Same bookkeeping as onSuccess, under the same lock.
        synchronized (AliOSSHelper.this) {
          AliOSSHelper.this._uploadGroups.remove(request.getObjectKey());
          AliOSSHelper.this._uploadResults.put(request.getObjectKey(), AliOSSHelper.UPLOAD_RESULT_FAILURE);
          if (AliOSSHelper.this._uploadGroups.size() <= 0) {
            AliOSSHelper.this.uploadComplete();
          }
        }
      }
    };

    this._oss.asyncPutObject(put, ossccb);
  }

  /**
   * Starts one asynchronous download. The results map is cleared on each call, so the callback
   * sees only the outcomes recorded since the latest getObject.
   */
  public void getObject(String objectKey) {
    Log.d(TAG, "getObject");
    // 构造下载文件请求
    GetObjectRequest get = new GetObjectRequest(this._bucketName, objectKey);
    this._downloadResults.clear();

    // 异步下载
    this._oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
      @Override
      public void onSuccess(GetObjectRequest request, GetObjectResult result) {

        // The whole object is read into memory before anything is written to disk.
        InputStream objContent = result.getObjectContent();
        int length;
        try {
          // available() counts only bytes already buffered; the object's length comes from the response.
          length = (int) Math.max(objContent.available(), result.getContentLength());
        } catch (IOException e) {
          Log.w(TAG, "onSuccess: 文件大小获取失败！");
          e.printStackTrace();
          return;
        }

        // The buffer is sized from the larger of the two length estimates above.
        byte [] buffer = new byte[length];
        // 读取下载内容
        try {
          int offset = 0;
          // Loops because a single read may return fewer bytes than requested; it stops early if
          // the stream ends.
          while (offset < length) {
            int read = objContent.read(buffer, offset, length - offset);
            if (read < 0) {
              break;
            }
            offset += read;
          }
        } catch (IOException e) {
          e.printStackTrace();
          return;
        } finally {
          try {
            objContent.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        // Resolves the key under a fixed base directory and rejects any key whose canonical path
        // leaves it. Both "../x" and an empty key fail the prefix test, because the appended
        // separator excludes the base directory itself.
        File baseDir = new File("/sdcard/");
        File file = new File(baseDir, request.getObjectKey());
        try {
          String basePath = baseDir.getCanonicalPath();
          String filePath = file.getCanonicalPath();
          if (!filePath.startsWith(basePath + File.separator)) {
            Log.w(TAG, "onSuccess: 文件路径无效！");
            return;
          }
        } catch (IOException e) {
          Log.w(TAG, "onSuccess: 文件路径解析失败！");
          e.printStackTrace();
          return;
        }
        // Creates missing parent directories, so a key with slashes such as "img/a.png" lands in a
        // subfolder.
        file.getParentFile().mkdirs();
        if (file.exists()) {
          try {
            file.createNewFile();
          } catch (IOException e) {
            Log.w(TAG, "onSuccess: 文件创建失败！");
            e.printStackTrace();
            return;
          }
        }
        // 创建输出流
        OutputStream outstream;
        // FileOutputStream truncates an existing file, so a repeated download overwrites it.
        try {
          outstream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          return;
        }

        // 将输入流写入文件
        try {
          // After a write or close failure, close is tried once more.
          outstream.write(buffer);
          outstream.close();
        } catch (IOException e) {
          Log.w(TAG, "onSuccess: 输出流写入或关闭失败！");
          e.printStackTrace();
          try {
            outstream.close();
          } catch (IOException ignored) {
            // already reported above
          }
          return;
        }

        // Only a fully written file is recorded as success; each earlier return records no result
        // and does not call downloadComplete.
        AliOSSHelper.this._downloadResults.put(request.getObjectKey(), AliOSSHelper.UPLOAD_RESULT_SUCCESS);
        AliOSSHelper.this.downloadComplete();
        Log.d(TAG, "onSuccess: 下载成功！");
      }

      // Recorded as failure with the upload marker, and the callback still fires.
      @Override
      public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
        if (clientException != null) {
          clientException.printStackTrace();
        }
        if (serviceException != null) {
          Log.e("ErrorCode", serviceException.getErrorCode());
        }
        AliOSSHelper.this._downloadResults.put(request.getObjectKey(), AliOSSHelper.UPLOAD_RESULT_FAILURE);
        AliOSSHelper.this.downloadComplete();
      }
    });
  }

  /**
   * Fires once per finished download and passes the shared results map.
   */
  void downloadComplete() {
    if (this._callback != null) {
      this._callback.onDownloadComplete(this._downloadResults);
    }
  }
}
