/*
 * Downloads an APK over HTTP into the app's private files directory and installs it through a
 * PackageInstaller session. checkAndUpdate enqueues the request, and its response handler writes
 * the body to update.apk. install then copies that file into a new session and commits it, with a
 * broadcast PendingIntent that receives the installer's result. The callback reports false on a
 * transport error, a non-2xx code or any exception. It reports true once commit has been called,
 * which happens before the system has finished installing.
 */
package com.shop.doorlock.net;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * 应用更新：下载APK到应用私有目录，下载完整后用PackageInstaller安装
 */
public class AppUpdater {
    private static final String TAG = "AppUpdater";
    private static final String APK_NAME = "update.apk";

    private final Context context;

    /**
     * 更新结果回调，可能在任意线程回调
     */
    public interface UpdateCallback {
        void onResult(boolean success);
    }

    public AppUpdater(Context context) {
        this.context = context;
    }

    public void checkAndUpdate(String url, final UpdateCallback callback) {
        // The file name is always the same, so each download truncates and overwrites the previous
        // APK.
        final File apkFile = new File(context.getFilesDir(), APK_NAME);
        Request request = new Request.Builder().url(url).build();

        // A new client is built for each call. enqueue returns at once and both callbacks run on
        // an OkHttp worker thread, so UpdateCallback is not called on the main thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "下载APK失败: " + e.getMessage());
                callback.onResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response, and its body with it, on every path,
                // including the early return for a failed status.
                try (Response r = response) {
                    // isSuccessful is true only for codes 200 to 299; for example, a 404 ends here
                    // without touching the file.
                    if (!r.isSuccessful()) {
                        Log.e(TAG, "下载APK失败，响应码: " + r.code());
                        callback.onResult(false);
                        return;
                    }
                    try (BufferedSink sink = Okio.buffer(Okio.sink(apkFile))) {
                        sink.writeAll(r.body().source());
                    }
                    // Installed only once the whole body is on disk.
                    install(apkFile);
                    callback.onResult(true);
                } catch (Exception e) {
                    Log.e(TAG, "安装APK失败: " + e.getMessage());
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * 通过PackageInstaller会话安装APK
     */
    private void install(File apkFile) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // MODE_FULL_INSTALL asks for a complete package, not a split added to an installed app.
        int sessionId = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The file length is passed as the stream size, so the session knows the full APK size
            // before any bytes arrive.
            try (OutputStream out = session.openWrite(APK_NAME, 0, apkFile.length());
                 BufferedSink sink = Okio.buffer(Okio.sink(out))) {
                sink.writeAll(Okio.source(apkFile));
                sink.flush();
                // fsync makes sure the written bytes reach storage before the session is
                // committed.
                session.fsync(out);
            }
            // The installer fills in the result, so the intent is mutable and names this package.
            Intent resultIntent = new Intent(context.getPackageName() + ".INSTALL_RESULT")
                    .setPackage(context.getPackageName());
            // Using sessionId as the request code keeps the PendingIntents of different sessions
            // from replacing one another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, resultIntent,
                    PendingIntent.FLAG_MUTABLE);
            // commit hands the session to the system; the outcome comes later through the
            // broadcast above, not as a return value.
            session.commit(pendingIntent.getIntentSender());
        }
    }
}
