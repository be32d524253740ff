/*
 * Checks internet reachability on a 15-second cycle and calls ZtlManager's reboot once an outage
 * has lasted at least the offline-restart time from DeviceConfig. startMonitoring posts a task to
 * the handler that starts a worker thread. The worker checks the active connection, probes a fixed
 * host list over HTTP, then posts the result back to the handler thread. There the result either
 * refreshes lastOnlineTime or triggers the reboot, and otherwise the task is rescheduled.
 * stopMonitoring clears the monitoring flag and removes pending callbacks, so the cycle ends even
 * if a probe is in flight.
 */
package com.shop.doorlock.net;

import ZtlApi.ZtlManager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.shop.doorlock.DeviceConfig;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络监控类
 * 负责定期检测网络连接状态，网络断开超过配置时间时重启系统
 */
public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";

    private final Context context;
    private final Handler handler;
    private final DeviceConfig deviceConfig; // 添加DeviceConfig实例

    /**
     * Starts at construction, so an outage that exists from the start is measured from creation,
     * not from the first probe.
     */
    private long lastOnlineTime;

    // 测试用的外网主机地址
    private final String[] TEST_HOSTS = {
            "www.baidu.com",
            "www.qq.com",
            "www.aliyun.com",
            "www.microsoft.com"
    };

    // 网络检测间隔（毫秒）
    private static final int CHECK_INTERVAL = 15 * 1000; // 15秒

    // Ping超时时间（毫秒）
    private final int PING_TIMEOUT = 1500; // 1.5秒

    // 添加超时常量定义
    private static final int CONNECT_TIMEOUT = 5 * 1000; // 5秒
    /**
     * A failing check can run well past CHECK_INTERVAL, because hosts are tried in turn with these
     * limits each. That causes no overlap, because the next check is scheduled only after the
     * result arrives.
     */
    private static final int READ_TIMEOUT = 5 * 1000; // 5秒

    // 添加网络检查Runnable变量
    private Runnable networkCheckRunnable;

    /**
     * Cleared by stopMonitoring, so a probe that returns after the stop neither reposts nor reboots.
     */
    private volatile boolean monitoring;

    /**
     * 构造函数
     * @param context 应用上下文
     */
    public NetworkMonitor(Context context) {
        this.context = context;
        // new Handler() binds to the calling thread's looper, so the monitor must be built on a
        // thread that has one, and all result handling runs there.
        this.handler = new Handler();
        this.deviceConfig = DeviceConfig.getInstance(context); // 初始化DeviceConfig
        // 初始化最后在线时间为当前系统时间
        this.lastOnlineTime = System.currentTimeMillis();
    }

    /**
     * 启动网络监控
     */
    public void startMonitoring() {
        // Set before the first post so the first result is not discarded by the flag check in the
        // result callback.
        monitoring = true;
        // 创建网络检查任务
        networkCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // 在后台线程执行网络检测
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Network I/O runs on this worker because Android rejects network calls on
                        // the main thread.
                        final boolean isAvailable = isNetworkAvailable();

                        // 回到Handler线程处理检测结果
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A stop during a probe cannot remove this callback, since it is
                                // posted after removeCallbacks ran, so this flag is what ends the
                                // cycle.
                                if (!monitoring) {
                                    return;
                                }
                                if (isAvailable) {
                                    // 更新最后在线时间为当前系统时间
                                    lastOnlineTime = System.currentTimeMillis();
                                } else {
                                    // 检查网络是否断开超过配置时间
                                    long currentTime = System.currentTimeMillis();
                                    // Integer division truncates. With a limit of 60 and an outage
                                    // of 59.9 s, offlineTime is 59 and the reboot waits for a
                                    // later check, so the real reboot comes somewhat after the
                                    // configured time.
                                    long offlineTime = (currentTime - lastOnlineTime) / 1000; // 转换为秒
                                    int offlineRestartTime = deviceConfig.getOfflineRestartTime();

                                    // A configured time of zero or less reboots on the first
                                    // failed check.
                                    if (offlineTime >= offlineRestartTime) {
                                        Log.w(TAG, "网络断开超过" + offlineRestartTime + "秒，准备重启系统");
                                        // No reschedule follows, so checks stop once the reboot is
                                        // requested.
                                        ZtlManager.GetInstance().reboot(2);
                                        return;
                                    }
                                }
                                // 继续检查
                                handler.postDelayed(networkCheckRunnable, CHECK_INTERVAL);
                            }
                        });
                    }
                }).start();
            }
        };

        // 启动网络检测任务
        handler.post(networkCheckRunnable);
    }

    /**
     * 停止网络监控
     */
    public void stopMonitoring() {
        monitoring = false;
        // networkCheckRunnable is null until startMonitoring has run.
        if (handler != null && networkCheckRunnable != null) {
            handler.removeCallbacks(networkCheckRunnable);
        }
    }


    /**
     * 测试主机连通性 - 直接使用URL方式
     * @param host 主机地址
     * @return 是否连通
     */
    private boolean isHostReachable(String host) {
        try {
            Log.d(TAG, "开始测试主机连通性: " + host);
            // 构建URL
            String urlStr = "http://" + host;
            // 不包含"."的地址按IPv6地址处理
            if (!host.contains(".")) {
                // IPv6地址需要用[]包围
                urlStr = "http://[" + host + "]";
            }
            Log.d(TAG, "测试URL: " + urlStr);

            // 创建URL对象
            URL url = new URL(urlStr);

            // 创建连接
            Log.d(TAG, "正在创建连接...");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD"); // 使用HEAD方法减少数据传输
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            // 发起连接并获取响应码
            Log.d(TAG, "正在连接到服务器...");
            connection.connect();
            // getResponseCode gives -1 for a reply that is not valid HTTP, which counts as
            // unreachable. Any real status, including redirects or 404, counts as reachable.
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "收到响应码: " + responseCode);

            // 断开连接
            connection.disconnect();

            Log.i(TAG, "连接测试完成: " + host + ", 响应码: " + responseCode);

            // 只要能获取到响应码就认为连通
            return responseCode > 0;
        } catch (Exception e) {
            // 输出详细的错误信息
            Log.e(TAG, "测试连接失败: " + host + ", 错误类型: " + e.getClass().getSimpleName());
            Log.e(TAG, "错误详情: " + e.getMessage());
            if (e.getCause() != null) {
                Log.e(TAG, "根本原因: " + e.getCause().getMessage());
            }
            // DNS errors, timeouts and refused connections all end here and mark only this host
            // unreachable, so the caller moves to the next host.
            return false;
        }
    }

    /**
     * 检查网络是否可用
     * @return 网络是否可用
     */
    private boolean isNetworkAvailable() {
        Log.d(TAG, "开始网络可用性检查...");
        // 检查网络连接
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.e(TAG, "无法获取ConnectivityManager服务");
            return false;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns early without the slow HTTP probes when no active network is connected.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            Log.w(TAG, "设备未连接到任何网络");
            if (activeNetwork != null) {
                Log.d(TAG, "网络状态: " + activeNetwork.getState() + ", 类型: " + activeNetwork.getTypeName());
            }
            return false;
        }

        Log.i(TAG, "本地网络已连接，类型: " + activeNetwork.getTypeName() + ", 状态: " + activeNetwork.getState());

        // 进行外网连通性测试
        Log.d(TAG, "开始检查外网连通性...");
        // The first success ends the check, so the result is false only when all four hosts fail.
        for (String host : TEST_HOSTS) {
            Log.d(TAG, "正在测试主机: " + host);
            try {
                if (isHostReachable(host)) {
                    Log.i(TAG, "网络连通性测试成功: " + host);
                    return true;
                }
                Log.w(TAG, "无法连接到: " + host);
            } catch (Exception e) {
                Log.w(TAG, "测试" + host + "连通性时发生错误: " + e.getMessage());
            }
        }

        // 所有测试地址都无法访问，认为网络不可用
        Log.e(TAG, "所有外网测试地址均无法访问，网络可能存在问题");
        return false;
    }

    /**
     * 重启APP
     */
    private void restartApp() {
        // Relaunches the launcher activity in a new task and then kills the current process.
        // Nothing happens if the package has no launch intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // 结束当前进程
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }
}
