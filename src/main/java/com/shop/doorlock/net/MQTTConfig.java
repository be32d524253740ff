/*
 * Holds the fixed MQTT connection settings, topic prefixes and payload constants for the door
 * device, and builds per-device names by appending a device id to a prefix. The topic and
 * client-id helpers only concatenate strings, so an empty id yields the bare prefix and a null id
 * yields the prefix followed by "null". getAppVersion reads the installed package's version name
 * and falls back to "0.0.0" when the package lookup fails.
 */
package com.shop.doorlock.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class MQTTConfig {
    // MQTT服务器配置
    public static final String BROKER = "wss://mq.broker.example:8084/mqtt";    // MQTT服务器地址
    public static final String CLIENT_ID_PREFIX = "ys_device_"; // 客户端ID前缀
    public static final String USERNAME = "ys_app";            // 用户名
    public static final String PASSWORD = "YOUR_MQTT_PASSWORD";          // 密码
    /**
     * The units differ: keep-alive is in seconds and the heartbeat below is in milliseconds, so 15
     * and 5000 mean 15 s and 5 s.
     */
    public static final int KEEP_ALIVE_INTERVAL = 15;          // 保活间隔（秒）
    public static final int HEARTBEAT_INTERVAL = 5000;         // 心跳间隔（毫秒）

    // 主题前缀
    public static final String DEVICE_ONLINE_TOPIC = "device_online/";    // 设备在线状态主题
    public static final String DEVICE_SETTING_TOPIC = "device_setting/";  // 设备参数主题
    public static final String DEVICE_DIRECT_TOPIC = "device_direct/";    // 下发指令主题

    // 常量定义
    public static final String STATUS_YES = "Y";       // 开启状态
    public static final String STATUS_NO = "N";        // 关闭状态
    public static final String MODE = "ARTIFICIAL";    // 模式
    public static final String SOURCE_TYPE = "door_control";  // 数据类型
    public static final String UNLOCKING_MODE = "INDUCTIVE"; // 开门方式
    public static final String CONFIG_VERSION = "1.0.0";     // 配置文件版本号

    // 主题获取方法
    public static String getDeviceOnlineTopic(String deviceId) {
        return DEVICE_ONLINE_TOPIC + deviceId;
    }

    public static String getDeviceSettingTopic(String deviceId) {
        return DEVICE_SETTING_TOPIC + deviceId;
    }

    public static String getDeviceDirectTopic(String deviceId) {
        return DEVICE_DIRECT_TOPIC + deviceId;
    }

    // 获取客户端ID
    public static String getClientId(String deviceId) {
        // Example: device id 42 gives the client-id prefix followed by 42.
        return CLIENT_ID_PREFIX + deviceId;
    }

    // 获取当前APP版本号
    public static String getAppVersion(Context context) {
        try {
            // Flags 0 requests no extra package details, since only versionName is read.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MQTTConfig", "获取版本号失败", e);
            return "0.0.0";
        }
    }
    public static final String APP_VERSION = "1.0.0";
}
