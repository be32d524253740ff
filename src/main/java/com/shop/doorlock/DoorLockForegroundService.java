/*
 * Runs the door controller as a sticky foreground service. onCreate sets up ZtlManager, applies
 * the stored volume, closes the lock and builds the MQTT client and network monitor.
 * onStartCommand then shows the notification and connects MQTT on a new thread. A static flag lets
 * only one instance do this setup, and a second instance stops itself. A main-thread Handler
 * checks every 30 seconds and reboots through ZtlManager when scheduled restart is on and the
 * clock matches the stored HH:mm time; onDestroy undoes these steps.
 */
package com.shop.doorlock;

import ZtlApi.ZtlManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.shop.doorlock.hardware.HardwareManager;
import com.shop.doorlock.net.MQTTClient;
import com.shop.doorlock.net.NetworkMonitor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 门禁系统前台服务
 * 用于接收MQTT云端消息并控制门禁硬件
 */
public class DoorLockForegroundService extends Service {
    private static final String TAG = "DoorLockForegroundService";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "MQTTServiceChannel";

    // 添加静态变量标记服务是否正在运行
    private static volatile boolean isServiceRunning = false;

    private MQTTClient mqttClient;

    private DeviceConfig deviceConfig;
    private NetworkMonitor networkMonitor;
    /**
     * The Handler is built on the thread creating the service, which for a service is the main
     * thread, so checkAndRestart runs there and must stay quick.
     */
    private Handler handler = new Handler();

    // 每30秒检查一次是否需要重启
    private Runnable restartCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // With a check every 30 seconds, each minute is seen about twice, so when the times
            // match the reboot may be requested twice.
            checkAndRestart();
            // 每30秒检查一次
            handler.postDelayed(this, 30000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // 检查服务是否已经在运行
        if (isServiceRunning) {
            // This early return leaves mqttClient and networkMonitor null, which is why onDestroy
            // checks them before use.
            Log.w(TAG, "服务已在运行，停止重复启动");
            stopSelf();
            return;
        }

        // 标记服务正在运行
        isServiceRunning = true;

        // 初始化 ZtlManager
        ZtlManager.GetInstance().setContext(this);

        // ZtlManager gets its context on the line above, before this call uses it to set the
        // system volume.
        DeviceConfig.getInstance(this).setMediaVolume(DeviceConfig.getInstance(this).getVolume());

        // 关闭门锁
        HardwareManager.getInstance(this).closeLock();
        
        // 创建通知渠道
        createNotificationChannel();

        // 初始化MQTT客户端
        mqttClient = new MQTTClient(this);

        // 获取设备配置实例
        deviceConfig = DeviceConfig.getInstance(this);

        // 初始化网络监测工具
        networkMonitor = new NetworkMonitor(this);

        // 启动重启检查任务
        handler.post(restartCheckRunnable);

        // 开始监测网络状态
        new Thread(() -> networkMonitor.startMonitoring()).start();

        HardwareManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isServiceRunning = false;
        if (mqttClient != null) {
            mqttClient.disconnect();
        }
        if (networkMonitor != null) {
            networkMonitor.stopMonitoring();
        }
        // 移除重启检查任务
        handler.removeCallbacks(restartCheckRunnable);

        // 停止硬件管理器
        HardwareManager.getInstance(this).stop();
    }

    /**
     * 检查并重启系统
     */
    private void checkAndRestart() {
        // 检查是否启用重启
        String restartEnabled = deviceConfig.getRestart();
        String restartTime = deviceConfig.getRestartTime();

        // Only the exact string Y enables the check; the default N and any other value skip it.
        if ("Y".equals(restartEnabled)) {
            // 获取当前时间
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            // The time is formatted in the device's default time zone, so the stored time is local
            // and must be zero-padded HH:mm for equals to match.
            String currentTime = sdf.format(new Date());

            // 如果当前时间等于设定的重启时间
            if (currentTime.equals(restartTime)) {
                Log.i(TAG, "到达设定的重启时间：" + restartTime + "，准备重启系统");
                // The reboot call runs on its own thread, off the main-thread Handler.
                new Thread(() -> {
                    ZtlManager.GetInstance().reboot(20);
                }).start();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 创建通知
        Notification notification = createNotification();

        // 启动前台服务
        startForeground(NOTIFICATION_ID, notification);

        // 连接MQTT服务器
        new Thread(() -> {
            // mqttClient is null in an instance that stopped itself in onCreate; each start
            // command starts another connect thread.
            if (mqttClient != null) {
                mqttClient.connect();
            }
        }).start();

        // 返回服务重启类型
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 创建通知渠道
     */
    private void createNotificationChannel() {
        // Notification channels exist only from Android 8. onCreate creates this one before
        // onStartCommand posts the notification that names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "MQTT Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * 创建前台服务通知
     */
    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("门禁系统运行中")
                .setContentText("保持连接以接收开门信号")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();
    }


}
