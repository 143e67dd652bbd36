/*
 * Shows toasts from any thread. Calls already on the main looper show the toast at once, and other
 * calls post it to a main-thread Handler. init keeps a weak reference to the application context
 * as a fallback. safeShowToast prefers the caller's application context and uses the fallback only
 * when the caller passes null. If neither context is available, or Toast throws, the failure is
 * only logged.
 */
package com.android.waling.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.lang.ref.WeakReference

/**
 * 全局Toast工具类
 * 解决在非UI线程或context为null时显示Toast失败的问题
 */
object ToastUtils {
    private const val TAG = "ToastUtils"
    
    // 主线程Handler
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // 全局应用上下文引用
    private var contextRef: WeakReference<Context>? = null
    
    /**
     * 初始化Toast工具
     */
    fun init(applicationContext: Context) {
        // Held weakly, so get() can return null, and safeShowToast then logs instead of showing
        // anything.
        contextRef = WeakReference(applicationContext.applicationContext)
        Log.d(TAG, "ToastUtils initialized with application context")
    }
    
    /**
     * 显示Toast消息
     * 自动处理线程切换和context有效性检查
     * 
     * @param context 上下文，可为null
     * @param message 要显示的消息
     * @param duration Toast显示时长
     */
    fun showToast(context: Context?, message: String, duration: Int = Toast.LENGTH_SHORT) {
        // 检查是否在主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 已在主线程，直接显示
            safeShowToast(context, message, duration)
        } else {
            // 切换到主线程显示
            mainHandler.post {
                // The context captured here is read later on the main thread, so a null passed now
                // still falls back to the stored context at that time.
                safeShowToast(context, message, duration)
            }
        }
    }
    
    /**
     * 安全显示Toast
     * 处理context为null或无效的情况
     */
    private fun safeShowToast(context: Context?, message: String, duration: Int) {
        try {
            // 尝试使用传入的context，如果为null则使用全局context
            val validContext = context?.applicationContext 
                ?: contextRef?.get()
            
            if (validContext != null) {
                Toast.makeText(validContext, message, duration).show()
            } else {
                Log.e(TAG, "Cannot show toast: no valid context available")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show toast: ${e.message}", e)
        }
    }
}
