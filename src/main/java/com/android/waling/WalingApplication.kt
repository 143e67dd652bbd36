/*
 * On process start, this stores the instance, gives the HTTP, auth and toast utilities the
 * application context, sets the Tencent SDK permission flag and makes sure a cache subdirectory
 * exists. If any of these steps throws, the whole sequence is scheduled again on the main thread
 * 500 ms later. There is no retry count, so it keeps rescheduling for as long as a step keeps
 * failing. When the application terminates, it unregisters the WeChat helper's receiver and logs
 * any error instead of throwing it.
 */
package com.android.waling

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.waling.utils.AuthUtils
import com.android.waling.utils.HttpUtils
import com.android.waling.utils.ToastUtils
import com.android.waling.utils.WeChatAuthHelper
import com.tencent.tauth.Tencent

class WalingApplication : Application() {
    companion object {
        private var instance: WalingApplication? = null
    }

    /**
     * The handler is bound to the main looper, so delayed retries of initializeComponents run on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        instance = this
        
        Log.d("WalingApplication", "Initializing application")
        
        // 初始化各种组件
        initializeComponents()
    }
    
    private fun initializeComponents() {
        try {
            // 初始化HTTP工具类
            HttpUtils.init(applicationContext)
            Log.d("WalingApplication", "HttpUtils initialized")
            
            // 初始化认证工具类
            AuthUtils.init(applicationContext)
            Log.d("WalingApplication", "AuthUtils initialized")
            
            // 初始化Toast工具类
            ToastUtils.init(applicationContext)
            Log.d("WalingApplication", "ToastUtils initialized")
            
            // 初始化腾讯SDK权限
            Tencent.setIsPermissionGranted(true)
            Log.d("WalingApplication", "Tencent permissions granted")
            
            // 修复AppSearch目录
            fixAppSearchIssue()
            
        } catch (e: Exception) {
            Log.e("WalingApplication", "初始化组件时出错: ${e.message}", e)
            // 延迟重试初始化
            mainHandler.postDelayed({
                // A retry starts again from HttpUtils, so the utilities that succeeded before the
                // failure get their init called a second time.
                initializeComponents()
            }, 500L)
        }
    }
    
    /**
     * 确保缓存目录下的appsearch目录存在
     */
    private fun fixAppSearchIssue() {
        try {
            // 确保应用缓存下的appsearch目录存在
            val cacheDir = applicationContext.cacheDir!!
            val appSearchDir = cacheDir.resolve("appsearch")
            if (!appSearchDir.exists()) {
                // mkdirs also creates any missing parent directories along the path.
                appSearchDir.mkdirs()
            }
            Log.d("WalingApplication", "AppSearch目录已创建: ${appSearchDir.absolutePath}")
        } catch (e: Exception) {
            Log.e("WalingApplication", "AppSearch修复失败: ${e.message}", e)
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onTerminate() {
        super.onTerminate()
        // 注销广播接收器
        try {
            // This unregisters the receiver through the helper's shared instance, the object
            // getInstance returns.
            WeChatAuthHelper.getInstance().unregisterReceiver(this)
        } catch (e: Exception) {
            Log.e("WalingApplication", "Error unregistering WeChat receiver: ${e.message}")
        }
    }
}
