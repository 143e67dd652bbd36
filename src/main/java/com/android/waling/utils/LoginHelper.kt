package com.android.waling.utils

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.android.waling.common.HttpConstants
import com.android.waling.ui.login.LoginType
import org.json.JSONObject

/**
 * Unified login helper for all platforms
 */
object LoginHelper {
    private const val TAG = "LoginHelper"
    
    /**
     * Common method to login to Waling server after obtaining OAuth token
     */
    fun loginToWalingServer(
        activity: Activity,
        loginType: LoginType,
        openId: String,
        accessToken: String,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // The request body is {loginTypeCode, openId, accessToken}. loginTypeCode carries the
        // LoginType's code value, not its enum name.
        val path = HttpConstants.WALING.AUTH.loginPath
        val params = JSONObject().apply {
            put("loginTypeCode", loginType.code)
            put("openId", openId)
            put("accessToken", accessToken)
        }
        
        HttpUtils.postJson(
            path,
            params,
            null,
            object : HttpUtils.Companion.HttpCallback {
                override fun onSuccess(data: String?) {
                    try {
                        // A null response body gives a null token. That takes the empty-token
                        // branch below, which fails the login.
                        val jsonData = if (data != null) JSONObject(data) else null
                        val token = jsonData?.optString("token", "")
                        Log.d(TAG, "Waling login success")
                        
                        // Save token using AuthUtils
                        if (!token.isNullOrEmpty()) {
                            // The token is stored only when it is non-empty. A missing or empty
                            // "token" field saves nothing and is reported as a failed login.
                            AuthUtils.updateAuthToken(token)
                            Log.d(TAG, "Token saved via AuthUtils")
                        } else {
                            Log.e(TAG, "Empty token received")
                            this.onError("Empty token received")
                            return
                        }
                        
                        // Switch to UI thread for navigation
                        activity.runOnUiThread {
                            // Show success Toast
                            ToastUtils.showToast(activity, "登录成功")
                            
                            // Launch AttachActivity through system start mechanism
                            try {
                                val intent = Intent()
                                // The target is named by a class-name string, so renaming
                                // AttachActivity fails only at runtime, inside the catch below.
                                intent.setClassName(activity.packageName, "com.android.waling.AttachActivity")
                                // NEW_TASK together with CLEAR_TASK finishes every activity in the
                                // current task, so Back cannot return to the login screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                activity.startActivity(intent)
                                
                                // Call success callback
                                onSuccess?.invoke()
                            } catch (e: Exception) {
                                // onSuccess runs only when startActivity did not throw. On this
                                // path neither callback is invoked.
                                Log.e(TAG, "Error starting AttachActivity: ${e.message}", e)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing login response data: ${e.message}")
                        // Parse failures reach onError without a toast, unlike server errors
                        // below.
                        onError?.invoke("Error parsing response data: ${e.message}")
                    }
                }

                override fun onError(errorMessage: String) {
                    Log.e(TAG, "Waling login failed: $errorMessage")
                    
                    // The toast and onError both run on the UI thread, so callers may touch views
                    // directly.
                    activity.runOnUiThread {
                        // Show error Toast
                        ToastUtils.showToast(activity, "服务器登录失败: $errorMessage")
                        
                        // Call error callback
                        onError?.invoke(errorMessage)
                    }
                }
            }
        )
    }
}
