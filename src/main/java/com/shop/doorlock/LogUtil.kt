/*
 * Keeps one shared logger that writes each message to Logcat and also appends a timestamped line
 * to the TextView given to init. The append is posted to that view's UI thread, so appendLog can
 * be called from any thread.
 */
package com.shop.doorlock

import android.util.Log
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogUtil private constructor() {
    companion object {
        private var instance: LogUtil? = null
        /**
         * This is held weakly so the logger does not keep a destroyed activity's view alive. Once
         * the view is gone, or before init has run, messages reach only Logcat.
         */
        private var tvLogRef: WeakReference<TextView>? = null

        @Synchronized
        fun getInstance(): LogUtil {
            if (instance == null) {
                instance = LogUtil()
            }
            return instance!!
        }
    }

    fun init(textView: TextView) {
        tvLogRef = WeakReference(textView)
    }

    fun appendLog(message: String) {
        val simpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val currentTime = simpleDateFormat.format(Date())
        // For example, "开锁成功" logged at 14:05:09 becomes "[14:05:09] 开锁成功" followed by a newline.
        // Logcat gets the message without the timestamp.
        val logMessage = "[$currentTime] $message\n"

        // 输出到控制台
        Log.d("LogUtil", message)

        // 更新UI
        tvLogRef?.get()?.let { textView ->
            textView.post {
                textView.append(logMessage)

                // 自动滚动到底部
                val scrollView = textView.parent as? ScrollView
                // This only scrolls when the TextView's direct parent is a ScrollView. For any
                // other parent the line is appended without scrolling.
                scrollView?.fullScroll(View.FOCUS_DOWN)
            }
        }
    }
}
