/*
 * Keeps one auth token in memory and in SharedPreferences, adds it to outgoing request headers,
 * and sends the app to the login screen when a response comes back 401. init must run first. It
 * stores the application context and loads the saved token. Without it, updates stay in memory
 * only and redirects just log an error. addAuthHeader reads the volatile token on whatever thread
 * builds requests. AuthInterceptor reacts to a 401 by clearing the token on a new thread and
 * handing the login redirect to the main looper. All state lives in the companion object, so it is
 * shared by the whole process.
 */
package com.android.waling.utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.waling.LoginActivity
import com.android.waling.common.AuthConstant
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 认证工具类
 * 处理认证相关的操作
 */
class AuthUtils {
    companion object {
        private const val TAG = "AuthUtils"
        private const val PREFS_NAME = "waling_prefs"
        private const val TOKEN_KEY = "auth_token"
        
        // Written on the main thread and by the 401 handler's thread, and read on network threads.
        @Volatile
        private var authToken: String? = null
        /**
         * Bound to the main looper so that a redirect requested from a background thread still
         * starts the activity on the UI thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Null until init runs. Every preference read or write and every redirect is skipped or
         * only logged while it stays null.
         */
        private var appContext: Context? = null
        private val authConstant = AuthConstant()
        
        /**
         * 初始化AuthUtils，建议在Application中调用
         * @param context 应用上下文
         */
        fun init(context: Context) {
            // The application context is kept rather than the caller's, so this static field does
            // not hold on to an Activity.
            appContext = context.applicationContext
            loadAuthToken()
        }
        
        /**
         * 从SharedPreferences中加载token
         */
        private fun loadAuthToken() {
            appContext?.let { context ->
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // A missing key gives null, so a fresh install starts with no token and
                // addAuthHeader adds no header.
                authToken = prefs.getString(TOKEN_KEY, null)
                if (authToken != null) {
                    Log.d(TAG, "Token loaded from SharedPreferences")
                } else {
                    Log.d(TAG, "No token found in SharedPreferences")
                }
            }
        }
        
        /**
         * 更新认证令牌并保存到SharedPreferences
         * @param token 新的令牌
         */
        fun updateAuthToken(token: String) {
            // Memory is updated before disk, so headers built right after this call already carry
            // the new token. apply() writes the preference asynchronously.
            authToken = token
            appContext?.let { context ->
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.edit().putString(TOKEN_KEY, token).apply()
            }
            Log.d(TAG, "Auth token updated and saved")
        }
        
        /**
         * 清除认证令牌
         */
        private fun clearAuthToken() {
            // The in-memory token is cleared even without a context. Only the stored copy and the
            // log line depend on init having run.
            authToken = null
            appContext?.let { context ->
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.edit().remove(TOKEN_KEY).apply()
                Log.d(TAG, "Auth token cleared")
            }
        }
        
        /**
         * 为请求headers添加认证信息
         * @param headers 原始请求headers
         * @return 添加认证头后的headers
         */
        fun addAuthHeader(headers: Map<String, String>?): Map<String, String> {
            // Copies into a new map so the caller's map is left unchanged. A null argument becomes
            // an empty map.
            val headersMap = headers?.toMutableMap() ?: mutableMapOf()
            
            // A null or empty token leaves the headers as given. Otherwise HEADER_KEY is set to
            // TOKEN_PREFIX followed by the token, replacing any value the caller already had under
            // that key.
            if (!authToken.isNullOrEmpty()) {
                headersMap[authConstant.HEADER_KEY] = "${authConstant.TOKEN_PREFIX}$authToken"
            }
            
            return headersMap
        }
        
        /**
         * 处理认证失败（未登录或401）
         * 清除token并跳转到登录页面
         */
        private fun handleUnauthorized() {
            // 清除无效的token
            clearAuthToken()
            Log.d(TAG, "Authentication failed (no token or 401), redirecting to login")
            
            // 确保在主线程中执行跳转
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Log.d(TAG, "Already on main thread, executing login redirect directly")
                redirectToLogin()
            } else {
                // 如果不是主线程则通过handler切换到主线程
                Log.d(TAG, "Posting login redirect to main thread")
                try {
                    handler.post {
                        try {
                            Log.d(TAG, "Handler.post executed, redirecting to login")
                            redirectToLogin()
                        } catch (e: Exception) {
                            Log.e(TAG, "Exception in handler.post block: ${e.message}", e)
                        }
                    }
                    Log.d(TAG, "Handler.post call completed")
                } catch (e: Exception) {
                    // If posting throws, the redirect is attempted on the current thread instead.
                    Log.e(TAG, "Failed to post to handler: ${e.message}", e)
                    // 作为备用方案，直接尝试跳转
                    redirectToLogin()
                }
            }
        }
        
        /**
         * 跳转到登录页面并停止之前的所有页面
         */
        private fun redirectToLogin() {
            val context = appContext
            if (context != null) {
                try {
                    // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK.
                    // Together with CLEAR_TASK it removes the existing activities, so Back cannot
                    // return to screens opened under the old token.
                    Log.d(TAG, "Preparing to redirect to login and stop current activity")
                    
                    // 创建登录页面的intent
                    val loginIntent = Intent(context, LoginActivity::class.java)
                    
                    // 在新任务中启动，并清除已有的任务栈，不使用切换动画
                    loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or 
                                       Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                                       Intent.FLAG_ACTIVITY_NO_ANIMATION or 
                                       Intent.FLAG_ACTIVITY_CLEAR_TASK
                    
                    // 添加标志参数，帮助识别这是强制登出的情况
                    loginIntent.putExtra("forced_logout", true)
                    
                    // 启动新的登录界面
                    context.startActivity(loginIntent)
                    
                    Log.d(TAG, "Started LoginActivity with forced logout flags")
                    
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to redirect to login: ${e.message}", e)
                }
            } else {
                // Reached when init was never called. Nothing is started, and the token has
                // already been cleared by the caller.
                Log.e(TAG, "Application context not initialized. Call AuthUtils.init() first.")
            }
        }
        
        /**
         * OkHttp拦截器，处理401状态码
         */
        class AuthInterceptor : Interceptor {
            /**
             * The 401 response is still returned unchanged to the caller. Clearing and redirecting
             * run concurrently, so the caller may handle the failure before the login screen
             * appears. Each 401 response starts its own thread.
             */
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val response = chain.proceed(request)
                
                // 如果响应是401，处理未授权
                if (response.code == 401) {
                    // A separate thread keeps the preference write and the hand-off to the main
                    // looper off the OkHttp call thread.
                    Thread {
                        Log.d(TAG, "AuthInterceptor: Detected 401 Unauthorized");
                        handleUnauthorized()
                    }.start()
                }
                
                return response
            }
        }
    }
}
