/*
 * Uploads a local file to an object storage bucket and streams its progress to JavaScript.
 * uploadFile picks a credential provider and builds an OSSClient with fixed timeouts and retries.
 * It then resolves the path through the URI adapter and starts an asynchronous put. It returns
 * success at once, which only means the upload was started. The same callback then receives
 * progress events, kept alive for reuse, and finally one success or error event that ends it.
 */
package com.lanlevan.uni.module.ali;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import io.dcloud.common.util.FileUtil;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;

public class DTAliOSSModule extends UniSDKEngine.DestroyableUniModule {

    private static final String TAG = "DTAliOSSModule";

    @UniJSMethod(uiThread = false)
    public JSONObject uploadFile(JSONObject options, final UniJSCallback callback) {
        // 日志中不输出密钥与令牌
        JSONObject logOptions = new JSONObject(new HashMap<String, Object>(options));
        logOptions.remove("AccessKeySecret");
        logOptions.remove("SecurityToken");
        Log.d(TAG, "startUpload()options:-->" + logOptions.toString());
        // A default endpoint is used unless options has endpoint; when the key is present, its
        // value is used even if null.
        String endpoint = "http://oss-cn-hangzhou.aliyuncs.com";
        if (options.containsKey("endpoint")) {
            endpoint = options.getString("endpoint");
        }
        String accessKeyId = options.getString("AccessKeyId");
        String accessKeySecret = options.getString("AccessKeySecret");
        String securityToken = options.getString("SecurityToken");
        String authServerUrl = options.getString("AuthServerUrl");
        options.getString("Expiration");
        OSSCredentialProvider credentialProvider;
        // An empty or missing AuthServerUrl selects the STS token passed in; otherwise credentials
        // are fetched from that server and the three key values are ignored.
        if (TextUtils.isEmpty(authServerUrl)) {
            //直接使用传入的STS临时凭证
            credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        } else {
            //通过鉴权服务器获取STS凭证
            credentialProvider = new OSSAuthCredentialsProvider(authServerUrl);

        }
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试2次

        // A new client is built for every upload, with the credentials chosen above.
        OSS oss = new OSSClient(mUniSDKInstance.getContext(), endpoint, credentialProvider, conf);

        String bucketName = options.getString("bucketName");
        String objectKey = options.getString("objectName");
        // path is the app-side path; it is turned into a file path before the request is built.
        String filePath = options.getString("path");
        String type = options.getString("type");

        // type names the resource kind given to the URI adapter, as ThumbnailModule passes video
        // or image.
        Uri uri = mUniSDKInstance.getURIAdapter().rewrite(mWXSDKInstance, type, Uri.parse(filePath));
        String realFilePath = FileUtil.getPathFromUri(mUniSDKInstance.getContext(), uri);
        // 构造上传请求
        final PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, realFilePath);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {

            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                int progress;
                // A zero total gives 0 instead of dividing by zero. Example: 512 of 2048 bytes
                // gives 512 * 1.0 / 2048 * 100 = 25, and the int cast drops any fraction.
                if (totalSize == 0) {
                    progress = 0;
                } else {
                    progress = (int) (currentSize * 1.0 / totalSize * 100);
                }
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize + "Progress:" + progress + "%");

                JSONObject object = new JSONObject();
                object.put("progress", progress);
                object.put("event", "progress");
                object.put("filePath", request.getUploadFilePath());
                // invokeAndKeepAlive keeps the callback usable, so later progress events and the
                // final result still reach JavaScript.
                callback.invokeAndKeepAlive(object);
            }
        });
        // 异步上传时可以设置返回结果回调
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");
                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                JSONObject object = new JSONObject();
                // Success is reported as progress 100, with the ETag and request id from the
                // result.
                object.put("progress", 100);
                object.put("event", "success");
                object.put("ETag", result.getETag());
                object.put("RequestId", result.getRequestId());
                object.put("filePath", request.getUploadFilePath());
                // A plain invoke, here and in onFailure, is the last message for this upload.
                callback.invoke(object);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                JSONObject object = new JSONObject();
                object.put("event", "error");
                object.put("filePath", request.getUploadFilePath());
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    object.put("type", "native");
                    object.put("message", clientExcepion.getMessage());
                }
                // Both exceptions may be set; then the service values overwrite the type and
                // message taken from the client exception.
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                    object.put("type", "service");
                    object.put("message", serviceException.getRawMessage());
                    object.put("HostId", serviceException.getHostId());
                    object.put("ErrorCode", serviceException.getErrorCode());
                    object.put("RequestId", serviceException.getRequestId());
                }
                callback.invoke(object);
            }
        });
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }

    @Override
    public void destroy() {

    }
}
