/*
 * Keeps the device's connection to the cloud MQTT broker. connect blocks until the first connect
 * ends; each completed connect subscribes to the device's setting and direct topics and starts a
 * heartbeat that publishes an online status. Setting messages update the device config and lock
 * mode, and direct messages open the lock for the in or out time and play the matching voice. The
 * last will and disconnect publish the same status JSON with STATUS_NO. connect sets client and
 * deviceId, which the callbacks, the heartbeat and disconnect all read, so connect must run first.
 */
package com.shop.doorlock.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.shop.doorlock.DeviceConfig;
import com.shop.doorlock.LogUtil;
import com.shop.doorlock.hardware.HardwareManager;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端MQTT客户端
 * 上报在线状态和心跳，接收参数设置和开门指令
 */
public class MQTTClient {
    private static final String TAG = "MQTTClient";

    private final Context context;
    /**
     * The heartbeat runs on the main looper, like the service's restart check.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MqttAsyncClient client;
    private String deviceId;

    // 每HEARTBEAT_INTERVAL毫秒上报一次在线状态
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            publishStatus(MQTTConfig.STATUS_YES);
            handler.postDelayed(this, MQTTConfig.HEARTBEAT_INTERVAL);
        }
    };

    public MQTTClient(Context context) {
        this.context = context;
    }

    /**
     * 连接MQTT服务器，阻塞直到连接完成或失败
     */
    public void connect() {
        // Read before the client and the will are built, because the client id and every topic are
        // derived from it.
        deviceId = DeviceConfig.getInstance(context).getDeviceSerial();
        // The system property mqtt.broker points runs and tests at a broker on this machine.
        String broker = System.getProperty("mqtt.broker", MQTTConfig.BROKER);
        try {
            // MemoryPersistence keeps in-flight QoS 1 messages only in memory, so they are lost if
            // the process ends.
            client = new MqttAsyncClient(broker, MQTTConfig.getClientId(deviceId), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(MQTTConfig.USERNAME);
            options.setPassword(MQTTConfig.PASSWORD.toCharArray());
            options.setKeepAliveInterval(MQTTConfig.KEEP_ALIVE_INTERVAL);
            // With automatic reconnect, paho retries after a lost connection and calls
            // connectComplete again, which resubscribes and restarts the heartbeat.
            options.setAutomaticReconnect(true);
            // The broker publishes this offline status at QoS 1, not retained, if the connection
            // drops without a clean disconnect. Its fields are fixed at connect time, so later
            // config changes are not in it.
            options.setWill(MQTTConfig.getDeviceOnlineTopic(deviceId), status(MQTTConfig.STATUS_NO).getBytes(), 1, false);

            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // Called after the first connect and after each reconnect.
                    Log.i(TAG, "MQTT连接成功: " + serverURI);
                    try {
                        // Subscribing on every connect restores the topics after a reconnect,
                        // because the default clean session drops subscriptions.
                        client.subscribe(MQTTConfig.getDeviceSettingTopic(deviceId), 1);
                        client.subscribe(MQTTConfig.getDeviceDirectTopic(deviceId), 1);
                    } catch (Exception e) {
                        Log.e(TAG, "订阅主题失败", e);
                    }
                    // Removing the runnable first keeps a reconnect from starting a second
                    // heartbeat chain beside the first.
                    handler.removeCallbacks(heartbeatRunnable);
                    handler.post(heartbeatRunnable);
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Log.w(TAG, "MQTT连接断开", cause);
                    handler.removeCallbacks(heartbeatRunnable);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // The payload bytes are decoded with the platform's default charset.
                    handleMessage(topic, new String(message.getPayload()));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            // Blocks the calling thread until the first connect succeeds or fails. A failure is
            // only logged, so the caller cannot tell from this method whether the device is
            // online.
            client.connect(options).waitForCompletion();
        } catch (Exception e) {
            Log.e(TAG, "MQTT连接失败: " + e.getMessage(), e);
        }
    }

    /**
     * 处理云端下发的消息
     */
    private void handleMessage(String topic, String payload) {
        Log.i(TAG, "收到消息: " + topic + " " + payload);
        try {
            // The payload is parsed before the topic is checked, so non-JSON on either topic only
            // produces the format-error log. A topic other than these two is ignored after
            // parsing.
            JSONObject json = new JSONObject(payload);
            if (topic.equals(MQTTConfig.getDeviceSettingTopic(deviceId))) {
                LogUtil.Companion.getInstance().appendLog("收到参数设置：" + payload);
                // The whole object goes to updateConfig. The lock controller is only told about a
                // mode when the key is present.
                DeviceConfig.getInstance(context).updateConfig(json);
                if (json.has("mode")) {
                    HardwareManager.getInstance(context).LockControllerMode(json.getString("mode"));
                }
            } else if (topic.equals(MQTTConfig.getDeviceDirectTopic(deviceId))) {
                // optString gives an empty string when direction is missing, which falls through
                // to the unknown-direction branch.
                String direction = json.optString("direction");
                HardwareManager hardwareManager = HardwareManager.getInstance(context);
                // The lock closes by itself once the opening time is up.
                if (DeviceConfig.DIRECTION_IN.equals(direction)) {
                    LogUtil.Companion.getInstance().appendLog("收到进门指令，开锁");
                    hardwareManager.openLock(HardwareManager.OPEN_LOCK_IN_TIME_MS);
                    hardwareManager.playEnter();
                } else if (DeviceConfig.DIRECTION_OUT.equals(direction)) {
                    LogUtil.Companion.getInstance().appendLog("收到出门指令，开锁");
                    hardwareManager.openLock(HardwareManager.OPEN_LOCK_OUT_TIME_MS);
                    hardwareManager.playLeave();
                } else {
                    LogUtil.Companion.getInstance().appendLog("未知开门方向：" + direction);
                }
            }
        } catch (JSONException e) {
            LogUtil.Companion.getInstance().appendLog("消息格式错误：" + payload);
        }
    }

    /**
     * 设备状态JSON，在线为STATUS_YES，离线（含遗嘱消息）为STATUS_NO
     */
    private String status(String status) throws JSONException {
        // Config values are read on every call, so each heartbeat carries the current mode,
        // unlocking mode and config version.
        DeviceConfig config = DeviceConfig.getInstance(context);
        return new JSONObject()
                .put("deviceId", deviceId)
                .put("status", status)
                .put("sourceType", MQTTConfig.SOURCE_TYPE)
                .put("appVersion", MQTTConfig.getAppVersion(context))
                .put("configVersion", config.getConfigVersion())
                .put("mode", config.getMode())
                .put("unlockingMode", config.getUnlockingMode())
                .toString();
    }

    private void publishStatus(String status) {
        try {
            // Sent at QoS 1 and not retained, so a subscriber that joins later only sees the next
            // heartbeat.
            client.publish(MQTTConfig.getDeviceOnlineTopic(deviceId), status(status).getBytes(), 1, false);
        } catch (Exception e) {
            Log.e(TAG, "上报状态失败: " + e.getMessage());
        }
    }

    /**
     * 上报离线状态并断开连接
     */
    public void disconnect() {
        // Stopped first, so the heartbeat cannot publish on a client that is closing.
        handler.removeCallbacks(heartbeatRunnable);
        // client is null when connect was never called.
        if (client == null) {
            return;
        }
        try {
            // The offline status is sent only while connected. The disconnect wait is limited to
            // 1000 ms.
            if (client.isConnected()) {
                publishStatus(MQTTConfig.STATUS_NO);
                // Disconnecting lets the offline status above go out first.
                client.disconnect().waitForCompletion(1000);
            }
            // close runs whether or not the client was connected; after it the client cannot be
            // connected again.
            client.close();
        } catch (Exception e) {
            Log.e(TAG, "断开连接失败: " + e.getMessage());
        }
    }
}
