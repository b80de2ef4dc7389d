// Stand-in for the Pgyer SDK's update manager (an update service, not served): register() asks the update
// endpoint named by the app's meta-data PGYER_UPDATE_URL (on this machine) for the latest build of the
// app id, answering {"buildVersionNo", "buildVersion", "downloadURL", "needForceUpdate"}, and compares it
// with the app's versionCode. Without a listener an available update is downloaded and installed.
// downLoadApk downloads into the app's external Download folder and opens the install screen through the
// app's FileProvider.
package com.pgyersdk.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.pgyersdk.Pgyer;
import com.pgyersdk.update.javabean.AppBean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A failed apk download, or an answer to it that is not 2xx, only reaches the log, and no listener
 * here hears of it.
 */
public class PgyUpdateManager {
    private static final String TAG = "PgyUpdateManager";
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String APK_NAME = "pgyer-update.apk";

    private static File apkFile(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
    }

    public static class Builder {
        private boolean forced;
        private boolean userCanRetry;
        private boolean deleteHistroyApk;
        private UpdateManagerListener listener;

        /** Options of the SDK's own update dialog, which this stand-in doesn't show. */
        public Builder setForced(boolean forced) {
            this.forced = forced;
            return this;
        }

        public Builder setUserCanRetry(boolean userCanRetry) {
            this.userCanRetry = userCanRetry;
            return this;
        }

        public Builder setDeleteHistroyApk(boolean deleteHistroyApk) {
            this.deleteHistroyApk = deleteHistroyApk;
            return this;
        }

        public Builder setUpdateManagerListener(UpdateManagerListener listener) {
            this.listener = listener;
            return this;
        }

        public void register() {
            Context context = Pgyer.getContext();
            if (deleteHistroyApk) apkFile(context).delete();
            final UpdateManagerListener listener = this.listener;
            final int currentVersion;
            final HttpUrl url;
            try {
                PackageManager pm = context.getPackageManager();
                String endPoint = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("PGYER_UPDATE_URL");
                currentVersion = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
                url = HttpUrl.get(endPoint).newBuilder().addQueryParameter("appId", Pgyer.getAppId()).build();
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                failed(listener, e);
                return;
            }
            CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    failed(listener, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    final AppBean bean;
                    try (Response r = response) {
                        if (!r.isSuccessful()) throw new IOException("update check answered HTTP " + r.code());
                        JSONObject json = new JSONObject(r.body().string());
                        bean = new AppBean(json.getInt("buildVersionNo"), json.getString("buildVersion"),
                                json.getString("downloadURL"), json.optBoolean("needForceUpdate"));
                    } catch (IOException | JSONException e) {
                        failed(listener, e);
                        return;
                    }
                    MAIN.post(() -> {
                        boolean newer = bean.getVersionCode() > currentVersion;
                        if (listener == null) {
                            Log.d(TAG, "update available: " + newer);
                            if (newer) downLoadApk(bean.getDownloadURL());
                        } else if (newer) {
                            listener.onUpdateAvailable(bean);
                        } else {
                            listener.onNoUpdateAvailable();
                        }
                    });
                }
            });
        }
    }

    private static void failed(UpdateManagerListener listener, Exception e) {
        Log.e(TAG, "update check failed", e);
        if (listener != null) MAIN.post(() -> listener.checkUpdateFailed(e));
    }

    public static void downLoadApk(String url) {
        final Context context = Pgyer.getContext();
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "apk download failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                File file = apkFile(context);
                try (Response r = response; InputStream in = r.body().byteStream();
                     OutputStream out = new FileOutputStream(file)) {
                    if (!r.isSuccessful()) throw new IOException("apk download answered HTTP " + r.code());
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".dc.fileprovider", file),
                        "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                MAIN.post(() -> context.startActivity(intent));
            }
        });
    }
}
