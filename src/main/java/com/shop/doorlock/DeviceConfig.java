/*
 * Keeps the door device's settings in one shared instance backed by a private SharedPreferences
 * file, and reads every value into fields once when the instance is built. updateConfig takes a
 * JSON object, copies each key it finds into both the field and the preferences, applies the
 * volume through ZtlManager, and starts a new download for any voice URL it carries. Voice files
 * are fetched with OkHttp on background threads into the app's voices folder. A finished download
 * records its local path only if that URL is still the configured one. Getters return the fields
 * directly, and the local paths are written from OkHttp's callback thread.
 */
package com.shop.doorlock;

import ZtlApi.ZtlManager;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DeviceConfig {
    private static final String TAG = "DeviceConfig";
    private static final String PREF_NAME = "device_config";
    /**
     * The field is volatile so the double-checked lock in getInstance sees a fully built instance;
     * only the first caller's context is ever used.
     */
    private static volatile DeviceConfig instance;
    /**
     * The application context is kept, so the single instance never holds an Activity or Service
     * alive; it supplies the files folder for voices and the permission check for the serial.
     */
    private final Context context;
    private final SharedPreferences preferences;

    // 配置项键名
    private static final String KEY_CONFIG_VERSION = "configVersion";
    private static final String KEY_DEVICE_SERIAL = "deviceSerial";
    private static final String KEY_MODE = "mode";
    private static final String KEY_VOLUME = "volume";
    private static final String KEY_RESTART = "restart";
    private static final String KEY_RESTART_TIME = "restartTime";
    private static final String KEY_OFFLINE_RESTART_TIME = "offlineRestartTime"; // 离线恢复在线后的重启时间间隔
    private static final String KEY_UNLOCKING_MODE = "unlockingMode";
    private static final String KEY_INDUCTIVE_VOICE = "inductiveVoiceUrl";
    private static final String KEY_ENTER_VOICE = "enterVoiceUrl";
    private static final String KEY_LEAVE_VOICE = "leaveVoiceUrl";
    private static final String KEY_MSG_ID = "msgId";

    // 本地音频路径键名
    private static final String KEY_LOCAL_INDUCTIVE_VOICE = "local_inductive_voice_path";
    private static final String KEY_LOCAL_ENTER_VOICE = "local_enter_voice_path";
    private static final String KEY_LOCAL_LEAVE_VOICE = "local_leave_voice_path";

    // 默认值
    private static final String DEFAULT_CONFIG_VERSION = "1.0.0";
    private static final String DEFAULT_MODE = "CLOUD_DUTY";
    private static final int DEFAULT_VOLUME = 60;
    private static final String DEFAULT_RESTART = "N";
    private static final String DEFAULT_RESTART_TIME = "05:30";
    private static final int DEFAULT_OFFLINE_RESTART_TIME = 60; // 默认离线恢复在线后的重启时间间隔
    private static final String DEFAULT_UNLOCKING_MODE = "SCAN_QRCODE";
    /**
     * These fallback URLs are used until updateConfig stores others, and loadConfig downloads from
     * them when no local file is recorded.
     */
    private static final String DEFAULT_INDUCTIVE_VOICE = "https://cdn.voice-service.example/text-to-voice/voice_1748234044397.mp3";
    private static final String DEFAULT_ENTER_VOICE = "https://cdn.voice-service.example/text-to-voice/voice_1748234048690.mp3";
    private static final String DEFAULT_LEAVE_VOICE = "https://cdn.voice-service.example/text-to-voice/voice_1748234049911.mp3";

    // 模式常量
    public static final String MODE_CLOUD_DUTY = "CLOUD_DUTY";
    public static final String MODE_ARTIFICIAL = "ARTIFICIAL";

    // 开门方式常量
    public static final String UNLOCKING_MODE_SCAN_QRCODE = "SCAN_QRCODE";
    public static final String UNLOCKING_MODE_INDUCTIVE = "INDUCTIVE";

    // 开门方向常量
    public static final String DIRECTION_IN = "IN";   // 进
    public static final String DIRECTION_OUT = "OUT"; // 出

    // 成员变量
    private String configVersion;
    private String deviceSerial;
    private String mode;
    private int volume;
    private String restart;
    private String restartTime;
    private int offlineRestartTime; // 离线恢复在线后的重启时间间隔
    private String unlockingMode;
    private String inductiveVoice;
    private String enterVoice;
    private String leaveVoice;
    private String msgId;

    // 本地音频路径
    private String localInductiveVoicePath;
    private String localEnterVoicePath;
    private String localLeaveVoicePath;

    /**
     * The constructor runs loadConfig at once, so building the instance can start up to three
     * network downloads.
     */
    private DeviceConfig(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        loadConfig();
    }

    /**
     * 获取 DeviceConfig 单例实例
     * @param context 上下文
     * @return DeviceConfig 实例
     */
    public static DeviceConfig getInstance(Context context) {
        // The first check without a lock keeps later calls cheap; the second check inside the lock
        // stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (DeviceConfig.class) {
                if (instance == null) {
                    instance = new DeviceConfig(context);
                }
            }
        }
        return instance;
    }

    /**
     * 从 SharedPreferences 加载配置
     */
    private void loadConfig() {
        // Each missing key falls back to its default, so a first start on a new device runs with
        // CLOUD_DUTY, volume 60, restart N at 05:30 and SCAN_QRCODE unlocking.
        configVersion = preferences.getString(KEY_CONFIG_VERSION, DEFAULT_CONFIG_VERSION);
        mode = preferences.getString(KEY_MODE, DEFAULT_MODE);
        volume = preferences.getInt(KEY_VOLUME, DEFAULT_VOLUME);
        restart = preferences.getString(KEY_RESTART, DEFAULT_RESTART);
        restartTime = preferences.getString(KEY_RESTART_TIME, DEFAULT_RESTART_TIME);
        offlineRestartTime = preferences.getInt(KEY_OFFLINE_RESTART_TIME, DEFAULT_OFFLINE_RESTART_TIME);
        unlockingMode = preferences.getString(KEY_UNLOCKING_MODE, DEFAULT_UNLOCKING_MODE);

        // 加载实际要使用的语音URL
        inductiveVoice = preferences.getString(KEY_INDUCTIVE_VOICE, DEFAULT_INDUCTIVE_VOICE);
        enterVoice = preferences.getString(KEY_ENTER_VOICE, DEFAULT_ENTER_VOICE);
        leaveVoice = preferences.getString(KEY_LEAVE_VOICE, DEFAULT_LEAVE_VOICE);

        // An empty value here makes getDeviceSerial read the serial from the system on its first
        // call.
        deviceSerial = preferences.getString(KEY_DEVICE_SERIAL, "");

        // 加载本地音频路径
        localInductiveVoicePath = preferences.getString(KEY_LOCAL_INDUCTIVE_VOICE, "");
        localEnterVoicePath = preferences.getString(KEY_LOCAL_ENTER_VOICE, "");
        localLeaveVoicePath = preferences.getString(KEY_LOCAL_LEAVE_VOICE, "");

        // 检查并下载不存在的本地音频
        checkAndDownloadVoice(inductiveVoice, localInductiveVoicePath, "inductive");
        checkAndDownloadVoice(enterVoice, localEnterVoicePath, "enter");
        checkAndDownloadVoice(leaveVoice, localLeaveVoicePath, "leave");

        Log.d(TAG, "配置已加载: configVersion=" + configVersion);
    }

    /**
     * 检查本地音频是否存在，如果不存在则从服务器下载
     * @param url 音频URL
     * @param localPath 本地音频路径
     * @param type 语音类型
     */
    private void checkAndDownloadVoice(String url, String localPath, String type) {
        // 检查本地文件是否存在
        File localFile = null;
        // An empty path or a zero-byte file counts as absent, so a file with no content is fetched
        // again on the next load.
        boolean fileExists = false;
        
        if (!localPath.isEmpty()) {
            localFile = new File(localPath);
            fileExists = localFile.exists() && localFile.length() > 0;
        }
        
        // 如果本地文件不存在或为空，则从服务器下载
        if (!fileExists) {
            // 从服务器下载音频
            downloadVoice(url, type);
            // The download has only been queued, so this line is logged before the file arrives;
            // if the download fails, the stored path is unchanged and the next load tries again.
            Log.d(TAG, "本地音频不存在，从云端下载: type=" + type);
        } else {
            Log.d(TAG, "本地音频已存在: type=" + type);
        }
    }

    /**
     * 设置媒体音量
     * @param volume 音量值（0-100）
     */
    public void setMediaVolume(int volume) {
        // Values outside 0 to 100 are dropped silently and the system volume is not changed.
        if (volume < 0 || volume > 100) {
            return;
        }

        // 获取系统最大音量
        int maxVolume = ZtlManager.GetInstance().getSystemMaxVolume();

        Log.d(TAG, "系统最大音量：" + maxVolume);
        // 按百分比换算为系统音量
        int volumeIndex = volume * maxVolume / 100;

        // With volume 5 and maximum 15, 75 / 100 is 0, so any nonzero percentage is raised to
        // index 1, while 0 stays silent.
        if (volume > 0 && volumeIndex == 0) {
            volumeIndex = 1; // 保证有声音
        }

        ZtlManager.GetInstance().setSystemVolumeIndex(volumeIndex);
        Log.d(TAG, "设置音量：" + volumeIndex);
    }

    /**
     * 从 JSON 对象更新配置
     * @param config 配置 JSON 对象
     */
    public void updateConfig(JSONObject config) {
        try {
            // Fields change as each key is read, but the editor is applied only at the end. A
            // JSONException partway through, such as a non-numeric volume, leaves the earlier
            // fields changed in memory and nothing written to preferences.
            SharedPreferences.Editor editor = preferences.edit();

            // 更新配置版本
            if (config.has(KEY_CONFIG_VERSION)) {
                configVersion = config.getString(KEY_CONFIG_VERSION);
                editor.putString(KEY_CONFIG_VERSION, configVersion);
            }

            // 更新模式
            if (config.has(KEY_MODE)) {
                mode = config.getString(KEY_MODE);
                editor.putString(KEY_MODE, mode);
            }

            // 更新音量
            if (config.has(KEY_VOLUME)) {
                // The raw value is stored even outside 0 to 100; setMediaVolume then ignores it,
                // so the stored volume and the system volume can differ.
                volume = config.getInt(KEY_VOLUME);
                editor.putInt(KEY_VOLUME, volume);
                setMediaVolume(volume);
            }

            // 更新重启配置
            if (config.has(KEY_RESTART)) {
                restart = config.getString(KEY_RESTART);
                editor.putString(KEY_RESTART, restart);
            }

            // 更新重启时间
            if (config.has(KEY_RESTART_TIME)) {
                restartTime = config.getString(KEY_RESTART_TIME);
                editor.putString(KEY_RESTART_TIME, restartTime);
            }

            // 更新离线恢复在线后的重启配置
            if (config.has(KEY_OFFLINE_RESTART_TIME)) {
                offlineRestartTime = config.getInt(KEY_OFFLINE_RESTART_TIME);
                editor.putInt(KEY_OFFLINE_RESTART_TIME, offlineRestartTime);
            }

            // 更新开门方式
            if (config.has(KEY_UNLOCKING_MODE)) {
                unlockingMode = config.getString(KEY_UNLOCKING_MODE);
                editor.putString(KEY_UNLOCKING_MODE, unlockingMode);
            }

            // 检查并更新是否需要重新下载语音
            if (config.has(KEY_INDUCTIVE_VOICE)) {
                // A download starts whenever this key is present, even if the URL equals the
                // current one, and each call writes a new timestamped file.
                inductiveVoice = config.getString(KEY_INDUCTIVE_VOICE);
                editor.putString(KEY_INDUCTIVE_VOICE, inductiveVoice);
                downloadVoice(inductiveVoice, "inductive");
            }

            // 同样处理其他语音的URL
            if (config.has(KEY_ENTER_VOICE)) {
                enterVoice = config.getString(KEY_ENTER_VOICE);
                editor.putString(KEY_ENTER_VOICE, enterVoice);
                downloadVoice(enterVoice, "enter");
            }

            if (config.has(KEY_LEAVE_VOICE)) {
                leaveVoice = config.getString(KEY_LEAVE_VOICE);
                editor.putString(KEY_LEAVE_VOICE, leaveVoice);
                downloadVoice(leaveVoice, "leave");
            }

            // apply writes in the background, but the fields already hold the new values, so
            // getters return them at once.
            editor.apply();
            Log.i(TAG, "配置已更新: configVersion=" + configVersion);
        } catch (Exception e) {
            Log.e(TAG, "更新配置失败: " + e.getMessage(), e);
        }
    }

    /**
     * 获取设备序列号
     * @return 设备序列号，如果权限不足或者获取失败，返回空字符串
     */
    public String getDeviceSerial() {
        // The lookup is retried on each call while the serial is empty, so a permission granted
        // later is picked up on the next call.
        if (deviceSerial == null || deviceSerial.isEmpty()) {
            try {
                // 检查是否有权限
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // 在Android 8及以上版本使用Build.getSerial()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Build.getSerial needs READ_PHONE_STATE and can throw SecurityException,
                        // which is caught below.
                        deviceSerial = Build.getSerial();
                    } else {
                        // 在Android 8以下版本使用Build.SERIAL (已废弃，但仍可用)
                        deviceSerial = Build.SERIAL;
                    }
                    // 保存到SharedPreferences
                    preferences.edit().putString(KEY_DEVICE_SERIAL, deviceSerial).apply();
                }
            } catch (SecurityException e) {
                // On failure the field is reset to empty and nothing is saved, so the next call
                // tries again.
                Log.e(TAG, "获取设备序列号失败：" + e.getMessage());
                deviceSerial = "";
            } catch (Exception e) {
                Log.e(TAG, "获取设备序列号时发生错误：" + e.getMessage());
                deviceSerial = "";
            }
        }
        return deviceSerial;
    }

    /**
     * 从服务器下载语音文件并保存到本地
     * @param url 语音文件URL
     * @param type 语音类型：inductive, enter, leave
     */
    public void downloadVoice(String url, String type) {
        // For a null or empty URL nothing is fetched and no stored path changes.
        if (url == null || url.isEmpty()) {
            return;
        }

        // 创建保存音频文件的目录
        File voiceDir = new File(context.getFilesDir(), "voices");
        if (!voiceDir.exists()) {
            voiceDir.mkdirs();
        }

        // 生成本地文件名
        String fileName = type + "_" + System.currentTimeMillis() + ".mp3";
        final File localFile = new File(voiceDir, fileName);
        final String localPath = localFile.getAbsolutePath();

        // A new client is made for each call; enqueue runs the request on OkHttp's background
        // threads and returns at once.
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "下载语音文件失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply is closed and dropped, with no file written and no path stored.
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }

                try (InputStream is = response.body().byteStream();
                     FileOutputStream fos = new FileOutputStream(localFile)) {

                    // The body is copied in 2048-byte chunks until read returns -1; an IOException
                    // during the copy leaves the stored path untouched.
                    byte[] buffer = new byte[2048];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();

                    // 保存本地路径到配置
                    SharedPreferences.Editor editor = preferences.edit();
                    // The path is recorded only after the whole body has been copied and flushed,
                    // and only while the URL is still the configured one, so a download for a
                    // replaced URL that ends later does not bring its file back. A type outside these
                    // three leaves the file on disk with no path stored.
                    switch (type) {
                        case "inductive":
                            if (!url.equals(inductiveVoice)) {
                                break;
                            }
                            editor.putString(KEY_LOCAL_INDUCTIVE_VOICE, localPath);
                            localInductiveVoicePath = localPath;
                            break;
                        case "enter":
                            if (!url.equals(enterVoice)) {
                                break;
                            }
                            editor.putString(KEY_LOCAL_ENTER_VOICE, localPath);
                            localEnterVoicePath = localPath;
                            break;
                        case "leave":
                            if (!url.equals(leaveVoice)) {
                                break;
                            }
                            editor.putString(KEY_LOCAL_LEAVE_VOICE, localPath);
                            localLeaveVoicePath = localPath;
                            break;
                    }
                    editor.apply();
                }
            }
        });
    }

    /**
     * 获取配置版本
     */
    public String getConfigVersion() { return configVersion; }

    /**
     * 获取工作模式
     */
    public String getMode() { return mode; }

    /**
     * 获取音量设置(0-100)
     */
    public int getVolume() { return volume; }

    /**
     * 获取是否启用定时重启
     */
    public String getRestart() { return restart; }

    /**
     * 获取重启时间(HH:mm格式)
     */
    public String getRestartTime() { return restartTime; }

    /**
     * 获取离线恢复在线后的重启时间间隔
     */
    public int getOfflineRestartTime() { return offlineRestartTime; }

    /**
     * 获取开门方式
     */
    public String getUnlockingMode() { return unlockingMode; }

    /**
     * 获取感应语音URL
     */
    public String getInductiveVoice() { return inductiveVoice; }

    /**
     * 获取进门语音URL
     */
    public String getEnterVoice() { return enterVoice; }

    /**
     * 获取出门语音URL
     */
    public String getLeaveVoice() { return leaveVoice; }

    /**
     * 获取感应语音本地路径
     */
    public String getLocalInductiveVoicePath() { return localInductiveVoicePath; }

    /**
     * 获取进门语音本地路径
     */
    public String getLocalEnterVoicePath() { return localEnterVoicePath; }

    /**
     * 获取出门语音本地路径
     */
    public String getLocalLeaveVoicePath() { return localLeaveVoicePath; }
}
