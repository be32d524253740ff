/*
 * Holds a single hardware object for the process. It reads the board version, builds the
 * GpioHelper, and then creates three inner components that take their pins from it. LockController
 * drives logical pins 1 and 7 as outputs, PlayMedia plays audio files through one MediaPlayer at a
 * time, and SensorMonitor polls pins 2, 4 and 6 on a background thread and reports changes to
 * registered callbacks. deviceVersion and gpioHelper are static and must be set before the inner
 * classes are built, because their initializers and constructors call gpioHelper.get. Polling
 * starts at the end of construction, so callbacks added afterwards see only changes that happen
 * after they register.
 */
package com.shop.doorlock.hardware;

import ZtlApi.Gpio;
import ZtlApi.ZtlManager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class HardwareController {
    private static final String TAG = "HardwareController";
    /**
     * Created lazily by getInstance, which keeps the Context of the first call.
     */
    private static HardwareController instance;
    private final Context context;

    /**
     * 传感器状态回调接口
     */
    public interface SensorStateCallback {
        /**
         * 当传感器状态改变时调用
         *
         * @param sensorType  传感器类型
         * @param state       新状态值
         */
        void onSensorStateChanged(int sensorType, int state);
    }

    private static String deviceVersion;
    /**
     * Static, but assigned only while the single instance is being constructed. The inner classes
     * read it in their field initializers.
     */
    private static GpioHelper gpioHelper;

    private LockController lock;
    private PlayMedia media;
    private SensorMonitor sensorMonitor;

    public LockController getLock() {
        return lock;
    }

    public PlayMedia getMedia() {
        return media;
    }


    public SensorMonitor getSensorMonitor() {
        return sensorMonitor;
    }

    // 私有构造函数，防止外部直接实例化
    private HardwareController(Context context) {
        this.context = context;

        deviceVersion = ZtlManager.getDeviceVersion();
        Log.d(TAG, "设备版本: " + deviceVersion);
        // Must run before lock, media and sensorMonitor are created. If it ran later, their
        // gpioHelper.get calls would hit a null gpioHelper.
        gpioHelper = new GpioHelper(deviceVersion);

        lock = new LockController();
        media = new PlayMedia();

        sensorMonitor = new SensorMonitor();
        // The monitor's last values were seeded by real reads in its constructor, so the first
        // poll reports only changes since that moment.
        sensorMonitor.start();
    }

    // 获取单例实例的方法
    public static synchronized HardwareController getInstance(Context context) {
        if (instance == null) {
            instance = new HardwareController(context);
        }
        return instance;
    }

    /**
     * 传感器监控组件 - 定时读取GPIO状态并支持状态变化通知
     */
    public class SensorMonitor {
        private Thread monitorThread;
        /**
         * Volatile so that stop() called from another thread is seen by the polling loop's while
         * check.
         */
        private volatile boolean isRunning = false;

        /**
         * These constant defaults are replaced by real reads in the constructor, because field
         * initializers run before the constructor body.
         */
        private int lastDoorValue = doorClosed;
        private int lastInductionValue = inductionNor;
        private int lastPasswordValue = passwordNor;

        /**
         * Lets other threads add or remove callbacks while the polling thread iterates without a
         * ConcurrentModificationException. Adding the same callback twice keeps one entry.
         */
        private final CopyOnWriteArraySet<SensorStateCallback> callbacks = new CopyOnWriteArraySet<>();
        /**
         * Field initializers read the outer static gpioHelper. Logical pins 2, 4 and 6 are mapped
         * on every board version, so these are non-null.
         */
        private final Gpio door = gpioHelper.get(SENSOR_DOOR_GPIO_PIN);
        private final Gpio induction = gpioHelper.get(SENSOR_INDUCTION_GPIO_PIN);
        private final Gpio password = gpioHelper.get(SENSOR_PASSWORD_GPIO_PIN);

        public int getDoorValue() {
            return lastDoorValue;
        }

        public int getInductionValue() {
            return lastInductionValue;
        }

        public int getPasswordValue() {
            return lastPasswordValue;
        }


        /**
         * Polarity differs by sensor: door opened and password triggered read 1, while induction
         * triggered reads 0 (SENSOR_TRIGGER). A raw value of 1 therefore means the door is open
         * but the induction sensor is idle.
         */
        public static final int SENSOR_TRIGGER = 0;
        public static final int SENSOR_NORMAL = 1;

        public static final int doorOpened = 1;
        public static final int doorClosed = 0;

        public static final int inductionTrig = SENSOR_TRIGGER;
        public static final int inductionNor = SENSOR_NORMAL;

        public static final int passwordTrig = 1;
        public static final int passwordNor = 0;

        /**
         * These pin numbers also serve as the sensorType argument passed to callbacks, and
         * HardwareManager switches on them.
         */
        public static final int SENSOR_DOOR_GPIO_PIN = 2; // 门传感器 2
        public static final int SENSOR_INDUCTION_GPIO_PIN = 4; // 感应 4
        public static final int SENSOR_PASSWORD_GPIO_PIN = 6; // 密码 6

        public SensorMonitor() {
            // 配置 GPIO

            try {
                // Sets each sensor pin as an input. A failure is only logged, and the constructor
                // goes on to read the values anyway.
                door.setValue("in", 0);
                induction.setValue("in", 0);
                password.setValue("in", 0);
            } catch (Exception e) {
                Log.e(TAG, "GPIO初始化失败", e);
            }

            // Seeds the last values with real reads so that the first poll does not report a false
            // change from the constant defaults.
            lastDoorValue = door.getValue();
            lastInductionValue = induction.getValue();
            lastPasswordValue = password.getValue();
        }

        /**
         * 注册传感器状态回调
         *
         * @param callback 回调实现
         */
        public void addCallback(SensorStateCallback callback) {
            if (callback != null) {
                callbacks.add(callback);
            }
        }

        /**
         * 移除传感器状态回调
         *
         * @param callback 要移除的回调
         */
        public void removeCallback(SensorStateCallback callback) {
            if (callback != null) {
                callbacks.remove(callback);
            }
        }

        /**
         * 启动监控
         */
        public void start() {
            // 如果线程已存在且正在运行，则直接返回
            if (monitorThread != null && monitorThread.isAlive()) {
                return;
            }

            isRunning = true;
            monitorThread = new Thread(() -> {
                while (isRunning) {
                    try {
                        // All three pins are read before any callback runs, so each cycle compares
                        // values from the same moment.
                        int newDoorValue = door.getValue();
                        int newInductionValue = induction.getValue();
                        int newPasswordValue = password.getValue();

                        // 检查门传感器状态变化
                        if (newDoorValue != lastDoorValue) {
                            // Updated before notifying, so a callback that calls getDoorValue sees
                            // the new value.
                            lastDoorValue = newDoorValue;
                            // Callbacks run on the monitor thread, so a slow callback delays the
                            // next poll. HardwareManager's callback only posts to the main thread.
                            for (SensorStateCallback callback : callbacks) {
                                callback.onSensorStateChanged(SENSOR_DOOR_GPIO_PIN, newDoorValue);
                            }
                        }

                        // 检查感应传感器状态变化
                        if (newInductionValue != lastInductionValue) {
                            lastInductionValue = newInductionValue;
                            for (SensorStateCallback callback : callbacks) {
                                callback.onSensorStateChanged(SENSOR_INDUCTION_GPIO_PIN, newInductionValue);
                            }
                        }

                        // 检查密码传感器状态变化
                        if (newPasswordValue != lastPasswordValue) {
                            lastPasswordValue = newPasswordValue;
                            for (SensorStateCallback callback : callbacks) {
                                callback.onSensorStateChanged(SENSOR_PASSWORD_GPIO_PIN, newPasswordValue);
                            }
                        }

                        // Polls every 100 ms. A change that reverts between two reads is never
                        // reported; for example, a 50 ms pulse that falls between reads leaves the
                        // last value unchanged.
                        Thread.sleep(100); // 100ms检测一次
                    } catch (Exception e) {
                        // An InterruptedException from stop() during the sleep lands here. The
                        // loop then re-checks isRunning, which is now false, and exits.
                        Log.e(TAG, "GPIO监控异常", e);
                        // 不断开循环，继续监控
                    }
                }
            });
            monitorThread.start();
        }

        public void stop() {
            // The flag is cleared before interrupting, so a loop woken from its sleep exits at the
            // while check instead of polling again.
            isRunning = false;
            if (monitorThread != null) {
                monitorThread.interrupt();
            }
        }
    }

    public class PlayMedia {

        /**
         * Only one player is held. Each playVoice first stops and releases the previous one.
         */
        private MediaPlayer currentMediaPlayer;

        /**
         * 播放语音文件，默认仅左声道
         *
         * @param audioFilePath 音频文件的绝对路径
         */
        public void playVoice(String audioFilePath) {
            // A balance of -1.0 gives a left volume of 1.0 and a right volume of 0.0.
            playVoice(audioFilePath, -1.0f); // 默认仅左声道
        }

        /**
         * 播放声音文件并控制左右声道
         *
         * @param audioFilePath 音频文件的绝对路径
         * @param balance       声道平衡值，范围从-1.0（仅左声道）到 1.0（仅右声道），0.0 为双声道均衡
         */
        public void playVoice(String audioFilePath, float balance) {
            // 确保传入的音频文件路径有效
            if (audioFilePath == null || audioFilePath.isEmpty()) {
                // A null or empty path returns before stopVoice, so any voice already playing
                // continues.
                return;
            }

            // 停止当前播放的语音
            stopVoice();

            // 初始化 MediaPlayer
            currentMediaPlayer = new MediaPlayer();

            try {
                // Only IOException from setDataSource or prepare is caught. In that case the
                // player is released and the field is cleared below.
                currentMediaPlayer.setDataSource(audioFilePath);

                // 设置播放音频的属性
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)  // 设置为媒体类型音效
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)  // 设置为音乐内容类型
                        .build();
                currentMediaPlayer.setAudioAttributes(audioAttributes);

                // 设置声道平衡
                if (balance >= -1.0f && balance <= 1.0f) {
                    // Worked example: balance 0.5 gives left 0.5 and right 1.0, and balance -0.25
                    // gives left 1.0 and right 0.75. Values outside -1 to 1 skip setVolume, so the
                    // player's default volume applies.
                    float leftVolume = (balance <= 0) ? 1.0f : 1.0f - balance; // 左声道音量
                    float rightVolume = (balance >= 0) ? 1.0f : 1.0f + balance; // 右声道音量
                    currentMediaPlayer.setVolume(leftVolume, rightVolume); // 设置左右声道音量
                }

                // 准备并开始播放
                currentMediaPlayer.prepare();
                // On completion the listener releases the player and clears the field, so a later
                // stopVoice finds nothing to stop.
                currentMediaPlayer.setOnCompletionListener(mp -> {
                    mp.release();         // 播放完成后释放资源
                    currentMediaPlayer = null;  // 清空 MediaPlayer 引用
                });
                // prepare() is the blocking variant, so the calling thread waits until the file is
                // ready before playback starts here.
                currentMediaPlayer.start();  // 开始播放声音

            } catch (IOException e) {
                // 捕获文件读取异常并记录到日志
                Log.e(TAG, "播放语音文件失败: " + e.getMessage());

                currentMediaPlayer.release();  // 在异常情况下也释放 MediaPlayer 资源
                currentMediaPlayer = null;  // 清空引用
            }
        }

        /**
         * 停止当前播放的语音
         */
        public void stopVoice() {
            // The null check makes this a no-op when nothing is playing or after playback has
            // completed.
            if (currentMediaPlayer != null) {
                currentMediaPlayer.stop();
                currentMediaPlayer.release();
                currentMediaPlayer = null;
            }
        }
    }


    public class LockController {
        // 门锁
        private static final int LOCK_GPIO_PIN = 1;
        /**
         * Logical pin 7 is always written with the same level as lock pin 1.
         */
        private static final int Ele_Sliding_Door_GPIO_PIN = 7;

        // 开门/关门状态代码
        public static final int DOOR_OPEN = 0;
        /**
         * Opening drives both pins low (0) and closing drives them high (1).
         */
        public static final int DOOR_CLOSE = 1;

        private final Gpio lockGpio;
        private final Gpio eleSlidingDoorGpio;

        public LockController() {
            // Fetched once. Logical pins 1 and 7 are mapped on every board version.
            lockGpio = gpioHelper.get(LOCK_GPIO_PIN);
            eleSlidingDoorGpio = gpioHelper.get(Ele_Sliding_Door_GPIO_PIN);
        }

        public boolean open() {
            try {
                // Each call sets the output direction and the level. The lock pin is written
                // first; if that write throws, the sliding-door pin is left untouched and false is
                // returned.
                lockGpio.setValue("out", DOOR_OPEN);
                eleSlidingDoorGpio.setValue("out", DOOR_OPEN);
                return true;

            } catch (Exception e) {
                Log.e(TAG, "开锁操作失败", e);
                return false;
            }
        }


        public boolean close() {
            try {
                lockGpio.setValue("out", DOOR_CLOSE);
                eleSlidingDoorGpio.setValue("out", DOOR_CLOSE);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "关锁操作失败", e);
                return false;
            }
        }


        /**
         * Returns the raw level of the lock pin: 0 matches DOOR_OPEN, 1 matches DOOR_CLOSE, and -1
         * means the read threw.
         */
        public int getStatus() {
            try {
                return lockGpio.getValue();
            } catch (Exception e) {
                Log.e(TAG, "读取门锁状态失败", e);
                return -1; // 返回错误值
            }
        }
    }
}
