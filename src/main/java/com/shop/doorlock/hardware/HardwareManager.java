/*
 * Wraps the HardwareController singleton so that app actions become lock and voice calls. Timed
 * openings close again through the main-thread Handler. Sensor changes arrive on the monitor
 * thread and are reposted to the main looper. There they are dispatched by pin number, and every
 * case currently does nothing.
 */
package com.shop.doorlock.hardware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.shop.doorlock.DeviceConfig;

/**
 * 硬件管理器 - 作为 HardwareController 的门面
 * 提供更清晰、更符合应用场景的接口
 */
public class HardwareManager {
    private static final String TAG = "HardwareManager";
    private static HardwareManager instance;
    private final Context context;
    private final HardwareController hardwareController;
    /**
     * Bound to the main looper, so sensor handling and delayed closes both run on the UI thread.
     */
    private final Handler mainHandler;

    /**
     * The pending close of the last timed opening; a later opening cancels it.
     */
    private final Runnable delayedClose = this::closeLock;

    public final static int OPEN_LOCK_IN_TIME_MS = 5000; // 内部开门的时间
    public final static int OPEN_LOCK_OUT_TIME_MS = 15 * 1000; // 外部开门的时间

    // 单例模式
    private HardwareManager(Context context) {
        this.context = context;
        this.hardwareController = HardwareController.getInstance(context);
        this.mainHandler = new Handler(Looper.getMainLooper());

        initSensorMonitor();
    }

    public static synchronized HardwareManager getInstance(Context context) {
        if (instance == null) {
            instance = new HardwareManager(context);
        }
        return instance;
    }

    // 初始化传感器监视器
    private void initSensorMonitor() {
        // Moves each notification off the monitor thread before any handling runs.
        hardwareController.getSensorMonitor().addCallback((sensorType, state) ->
                mainHandler.post(() -> handleSensorStateChange(sensorType, state))
        );
    }

    // 处理传感器状态变化（目前不做任何处理）
    private void handleSensorStateChange(int sensorGpio, int newValue) {
        switch (sensorGpio) {
            case HardwareController.SensorMonitor.SENSOR_DOOR_GPIO_PIN:
                break;

            case HardwareController.SensorMonitor.SENSOR_INDUCTION_GPIO_PIN:
                break;

            case HardwareController.SensorMonitor.SENSOR_PASSWORD_GPIO_PIN:
                break;
        }
    }

    public void stop() {
        hardwareController.getSensorMonitor().stop();
    }

    //开门一定时间后自动关锁
    public void openLock(int timeMs) {
        // Removing first means only the newest timer counts. For example, openLock(15000) followed
        // 3 s later by openLock(5000) closes at about 8 s, not 15 s.
        mainHandler.removeCallbacks(delayedClose);
        hardwareController.getLock().open();
        // 使用Handler延迟执行任务
        mainHandler.postDelayed(delayedClose, timeMs);
    }

    //开门一直到手动关锁才有效
    public void openLock() {
        // Also cancels any pending timed close, so the lock stays open until closeLock is called.
        mainHandler.removeCallbacks(delayedClose);
        // 开锁
        hardwareController.getLock().open();
    }

    //关门
    public void closeLock() {
        // Does not remove a pending delayedClose. If one is queued, it later calls close again.
        hardwareController.getLock().close();
    }

    public void LockControllerMode(String lockMode){
        // Matching is exact. Any mode other than these two leaves the lock as it is, and a null
        // mode throws NullPointerException.
        if (lockMode.equals(DeviceConfig.MODE_ARTIFICIAL)){
            openLock();
        }else if(lockMode.equals(DeviceConfig.MODE_CLOUD_DUTY)){
            closeLock();
        }
    }

    /**
     * 播放进门语音
     */
    public void playEnter() {
        // A balance of 1.0 plays on the right channel only. playInductive uses -1 for the left
        // channel, and every call stops any voice already playing.
        hardwareController.getMedia().playVoice(
                DeviceConfig.getInstance(context).getLocalEnterVoicePath(), 1.0f
        );
    }

    /**
     * 播放离开语音
     */
    public void playLeave() {
        hardwareController.getMedia().playVoice(
                DeviceConfig.getInstance(context).getLocalLeaveVoicePath(), 1.0f
        );
    }

    /**
     * 播放感应语音
     */
    public void playInductive() {
        hardwareController.getMedia().playVoice(
                DeviceConfig.getInstance(context).getLocalInductiveVoicePath(), -1f
        );
    }
}
