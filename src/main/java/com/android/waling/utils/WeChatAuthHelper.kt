/*
 * Sets up the WeChat OpenSDK client and starts the authorization login. init must run before
 * login. It creates the IWXAPI with the application context and registers the app ID. It also
 * registers a non-exported receiver that registers the app again whenever the WeChat refresh
 * broadcast arrives. login sends a SendAuth request with fixed scope and state. isWeChatInstalled
 * returns false until init has created the client. unregisterReceiver removes the receiver and
 * clears the field.
 */
package com.android.waling.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WeChatAuthHelper private constructor() {
    
    companion object {
        private const val TAG = "WeChatAuthHelper"
        
        // WeChat Open Platform App ID and App Secret
        const val APP_ID = "your_wechat_app_id"
        const val APP_SECRET = "your_wechat_app_secret"
        
        // Permission scope
        private const val SCOPE = "snsapi_userinfo"
        
        // State sent with the auth request
        private const val STATE = "wechat_login_waling"
        
        @Volatile
        private var instance: WeChatAuthHelper? = null
        
        fun getInstance(): WeChatAuthHelper {
            return instance ?: synchronized(this) {
                instance ?: WeChatAuthHelper().also { instance = it }
            }
        }
    }
    
    // WeChat API instance
    private var mWXApi: IWXAPI? = null
    
    // Receiver that re-registers the app on WeChat's refresh broadcast
    private var appRegisterReceiver: BroadcastReceiver? = null
    
    /**
     * Initialize WeChatAuthHelper with the application context
     */
    fun init(context: Context) {
        // Any exception is logged and swallowed. On a first init that fails before the client is
        // created, mWXApi stays null and login later throws IllegalStateException.
        try {
            val appContext = context.applicationContext
            
            // Create WeChat API instance
            mWXApi = WXAPIFactory.createWXAPI(appContext, APP_ID, true)
            // Registration is repeated by the broadcast receiver below, so the app ID is
            // registered both at init and on each refresh broadcast.
            mWXApi?.registerApp(APP_ID)
            
            // Register receiver for WeChat's refresh broadcast
            registerAppToWX(appContext)
            
            Log.d(TAG, "WeChatAuthHelper initialized")
        } catch (e: Exception) {
            Log.e(TAG, "WeChatAuthHelper initialization failed: ${e.message}", e)
        }
    }
    
    /**
     * Use ContextCompat.registerReceiver method to register broadcast receiver, specify RECEIVER_NOT_EXPORTED
     */
    private fun registerAppToWX(context: Context) {
        try {
            // Create broadcast receiver
            appRegisterReceiver = object : BroadcastReceiver() {
                // Runs for each matching broadcast and uses whatever client mWXApi holds at that
                // moment, doing nothing if it is null.
                override fun onReceive(context: Context, intent: Intent) {
                    mWXApi?.registerApp(APP_ID)
                    Log.d(TAG, "Re-register to WeChat from broadcast")
                }
            }
            
            val filter = IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
            
            // The receiver is registered on the application context taken in init, so it stays
            // registered until unregisterReceiver is called.
            ContextCompat.registerReceiver(
                context,
                appRegisterReceiver!!,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            
            Log.d(TAG, "Registered WeChat receiver with RECEIVER_NOT_EXPORTED flag")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register WeChat broadcast receiver: ${e.message}", e)
        }
    }
    
    /**
     * Check if WeChat is installed
     */
    fun isWeChatInstalled(): Boolean {
        // Safe before init: a null client yields false instead of throwing.
        return mWXApi?.isWXAppInstalled ?: false
    }
    
    /**
     * Start WeChat authorization login
     */
    fun login() {
        if (mWXApi == null) {
            throw IllegalStateException("WeChatAuthHelper not initialized. Call init() first.")
        }
        
        val req = SendAuth.Req().apply {
            scope = SCOPE
            state = STATE
        }
        
        // sendReq returns a Boolean that is only logged. A false result does not throw or notify
        // the caller.
        val result = mWXApi!!.sendReq(req)
        Log.d(TAG, "WeChat login request sent, result: $result")
    }
    
    /**
     * Release resources
     */
    fun unregisterReceiver(context: Context) {
        try {
            // The null check and the reset below make a repeated call do nothing. A failure inside
            // unregisterReceiver is logged, and the field is then left set.
            if (appRegisterReceiver != null) {
                context.unregisterReceiver(appRegisterReceiver)
                appRegisterReceiver = null
                Log.d(TAG, "WeChat broadcast receiver unregistered")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unregister receiver error: ${e.message}")
        }
    }
}
