/*
 * Runs the door-lock control screen. On create it connects the log TextView to LogUtil and starts
 * DoorLockForegroundService unless a running instance is found. It then binds buttons to voice
 * playback, lock open, close and status, update checks, clearing the log, and restarting the app
 * or the device. Hardware is reached through the HardwareManager and HardwareController
 * singletons, looked up on each use. A background thread reads sensor and DeviceConfig values
 * roughly every 100 ms and shows them in the status TextViews until onDestroy clears isMonitoring.
 */
package com.shop.doorlock

import ZtlApi.ZtlManager
import android.app.ActivityManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.shop.doorlock.hardware.HardwareController
import com.shop.doorlock.hardware.HardwareManager
import com.shop.doorlock.net.AppUpdater

class MainActivity : AppCompatActivity() {
    private val TAG = "MainActivity"
    private lateinit var tvLog: TextView

    // UI组件
    private lateinit var tvModeSwitching: TextView
    private lateinit var tvUnlockingMode: TextView
    private lateinit var tvDoorStatus: TextView
    private lateinit var tvInductionStatus: TextView
    private lateinit var tvPasswordStatus: TextView
    private var sensorMonitorThread: Thread? = null
    /**
     * This is volatile so the polling thread sees the false written by onDestroy on the main
     * thread and leaves its loop.
     */
    @Volatile
    private var isMonitoring = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 初始化日志工具
        tvLog = findViewById(R.id.tvLog)
        // This must run before anything is logged. Until a TextView is registered, appendLog
        // output goes only to Logcat.
        LogUtil.getInstance().init(tvLog)

        // 启动MQTT服务
        startMQTTService()

        // 测试语音按钮事件
        findViewById<Button>(R.id.btnEnterVoice).setOnClickListener {
            HardwareManager.getInstance(this).playEnter()
            LogUtil.getInstance().appendLog("播放进入语音!")
        }

        findViewById<Button>(R.id.btnLeaveVoice).setOnClickListener {
            HardwareManager.getInstance(this).playLeave()
            LogUtil.getInstance().appendLog("播放离开语音!")
        }

        findViewById<Button>(R.id.btnInductiveVoice).setOnClickListener {
            HardwareManager.getInstance(this).playInductive()
            LogUtil.getInstance().appendLog("播放感应语音!")
        }

        // 添加重启按钮事件
        findViewById<Button>(R.id.btnRestart).setOnClickListener {
            showRestartConfirmDialog()
        }

        // 添加重启系统按钮事件
        findViewById<Button>(R.id.btnRestartSystem).setOnClickListener {
            showSystemRestartConfirmDialog()
        }

        findViewById<Button>(R.id.btnClearLog).setOnClickListener {
            showClearLogConfirmDialog()
        }

        findViewById<Button>(R.id.btnViewSerial).setOnClickListener {
            showSerialNumber()
        }

        // 设置当前版本号～
        findViewById<TextView>(R.id.tvVersion).text = "版本号：" + BuildConfig.VERSION_NAME

        findViewById<Button>(R.id.btnCheckUpdate).setOnClickListener {
            val appUpdater = AppUpdater(this)
            val updateUrl = "https://cdn.vendor.example/app/door/test/door_0.0.1.apk"
            LogUtil.getInstance().appendLog("开始检查更新...")
            // The result callback is moved onto the UI thread before logging. The success flag
            // only chooses which message is shown.
            appUpdater.checkAndUpdate(updateUrl) { success ->
                runOnUiThread {
                    if (success) {
                        LogUtil.getInstance().appendLog("更新成功，应用即将重启")
                    } else {
                        LogUtil.getInstance().appendLog("更新失败，请检查网络或存储空间")
                    }
                }
            }
        }

        findViewById<Button>(R.id.btnUnlock).setOnClickListener {
            HardwareManager.getInstance(this).openLock()
            LogUtil.getInstance().appendLog("开锁成功")
        }

        findViewById<Button>(R.id.btnLock).setOnClickListener {
            // close() returns whether the lock closed, and that result picks the log message.
            if (HardwareController.getInstance(this).lock.close()) {
                LogUtil.getInstance().appendLog("关锁成功")
            } else {
                LogUtil.getInstance().appendLog("关锁失败")
            }
        }

        findViewById<Button>(R.id.btnGetDoorStatus).setOnClickListener {
            // Only the DOOR_OPEN and DOOR_CLOSE constants map to a state. Any other value is
            // reported as a failed status read.
            when (HardwareController.getInstance(this).lock.status) {
                HardwareController.LockController.DOOR_OPEN ->  LogUtil.getInstance().appendLog("当前状态：开锁")
                HardwareController.LockController.DOOR_CLOSE ->  LogUtil.getInstance().appendLog("当前状态：关锁")
                else -> LogUtil.getInstance().appendLog("获取状态失败")
            }
        }

        // 初始化UI组件
        tvDoorStatus = findViewById(R.id.tvDoorStatus)
        tvInductionStatus = findViewById(R.id.tvInductionStatus)
        tvPasswordStatus = findViewById(R.id.tvPasswordStatus)
        tvModeSwitching = findViewById(R.id.tvModeSwitching)
        tvUnlockingMode = findViewById(R.id.tvUnlockingMode)

        // 启动参数监控
        startParameterMonitor()
    }

    private fun showSerialNumber() {
        // The serial is read from DeviceConfig each time the button is pressed.
        val serialNumber = DeviceConfig.getInstance(this).deviceSerial
        // deviceSerial is nullable; a null or empty serial gets the fallback message.
        if (!serialNumber.isNullOrEmpty()) {
            LogUtil.getInstance().appendLog("设备ID：$serialNumber")
        } else {
            LogUtil.getInstance().appendLog("无法获取设备ID")
        }
    }

    private fun showClearLogConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("确认清空")
            .setMessage("确定要清空所有日志吗？")
            .setPositiveButton("确定") { _, _ ->
                tvLog.text = ""
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showRestartConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("确认重启")
            .setMessage("确定要重启应用吗？")
            .setPositiveButton("确定") { _, _ ->
                LogUtil.getInstance().appendLog("正在重启应用...")
                restartApp()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showSystemRestartConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("警告")
            .setMessage("确定要重启系统吗？此操作将重启整个Android设备。")
            .setPositiveButton("确定") { _, _ ->
                LogUtil.getInstance().appendLog("正在重启系统...")
                // This asks the device API to reboot the whole Android system, not just this app.
                ZtlManager.GetInstance().reboot(2)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun restartApp() {
        // The launch intent can be null, so the flags are only added when it exists.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
        // Ending the process discards in-memory singletons such as LogUtil's instance. The app
        // comes back through the launch intent started just above.
        Runtime.getRuntime().exit(0)
    }

    private fun startMQTTService() {
        // Checking first avoids sending a second start intent when the activity is created again
        // while the service is still alive.
        if (isServiceRunning(DoorLockForegroundService::class.java)) {
            Log.i(TAG, "MQTT服务已在运行中")
            return
        }

        val serviceIntent = Intent(this, DoorLockForegroundService::class.java)
        // From Android O onward, starting a service that should outlive the UI needs
        // startForegroundService. That obliges the service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for all running services. A match is made by comparing fully
        // qualified class names, and since Android O the list covers only this app's own services.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun startParameterMonitor() {
        isMonitoring = true
        // Sensor and configuration reads happen on this worker thread. Only the TextView updates
        // are handed to the UI thread through runOnUiThread.
        sensorMonitorThread = Thread {
            val hardwareController = HardwareController.getInstance(this@MainActivity)
            val sensor = hardwareController.sensorMonitor
            while (isMonitoring) {
                try {
                    val doorStatus = sensor.getDoorValue()
                    val inductiveStatus = sensor.getInductionValue()
                    val passwdStatus = sensor.getPasswordValue()

                    // DeviceConfig is queried on every pass, so a changed mode or unlocking mode
                    // shows up within about one polling interval.
                    val modeSwitching =  DeviceConfig.getInstance(this@MainActivity).mode
                    val unlockMode =  DeviceConfig.getInstance(this@MainActivity).unlockingMode

                    runOnUiThread {
                        tvModeSwitching.text = "运营模式：" +  modeSwitching
                        tvUnlockingMode.text = "开门模式：" +  unlockMode
                        // Each label compares against a single constant. For example, any door
                        // value other than doorClosed is displayed as 门打开, and the same two-way
                        // split applies to induction and password.
                        tvDoorStatus.text = "门磁:" + if (doorStatus == HardwareController.SensorMonitor.doorClosed) "门关闭" else "门打开"
                        tvInductionStatus.text = "感应:" + if (inductiveStatus == HardwareController.SensorMonitor.inductionTrig) "已触发" else "未触发"
                        tvPasswordStatus.text = "密码:" + if (passwdStatus == HardwareController.SensorMonitor.passwordTrig) "已触发" else "未触发"
                    }
                    Thread.sleep(100) // 100ms轮询间隔
                } catch (e: Exception) {
                    // An exception in any step of a pass is logged here, and the loop starts the
                    // next pass as long as isMonitoring is still true.
                    Log.e(TAG, "传感器监控异常", e)
                }
            }
        }.apply { start() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is cleared before join, so the worker exits after its current pass. join then
        // blocks the main thread until that pass, including its sleep, has finished.
        isMonitoring = false
        sensorMonitorThread?.join()
    }
}
