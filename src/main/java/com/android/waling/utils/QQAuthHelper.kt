/*
 * Wraps the Tencent QQ SDK login in a lazily created singleton. init must run before login, which
 * otherwise throws; init builds the Tencent client and one shared LoginListener. login stores the
 * caller's QQLoginListener, logs out any still-valid session, and starts the SDK login with the
 * shared listener. The hosting activity must pass its onActivityResult data to
 * handleActivityResult, which forwards matching results to the SDK. The SDK then calls
 * LoginListener, which stores openid and access_token on the client and relays each outcome to the
 * most recently supplied QQLoginListener.
 */
package com.android.waling.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

class QQAuthHelper private constructor() {
    private var mTencent: Tencent? = null
    /**
     * Replaced on every login call, so only the latest caller hears the outcome of any pending
     * login.
     */
    private var mLoginListener: QQLoginListener? = null
    /**
     * Created in init and passed both to the SDK login call and to onActivityResultData, so both
     * paths report to the same handler.
     */
    private var loginListener: LoginListener? = null

    interface QQLoginListener {
        fun onSuccess(openId: String, accessToken: String)
        fun onError(message: String)
        fun onCancel()
        fun onWarning()
    }

    companion object {
        private const val TAG = "QQAuthHelper"
        private const val APP_ID = "YOUR_QQ_APP_ID"  // Replace with your QQ App ID
        private const val SCOPE = "all"

        @Volatile
        private var instance: QQAuthHelper? = null

        fun getInstance(): QQAuthHelper {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: QQAuthHelper().also { instance = it }
            }
        }
    }

    fun init(context: Context) {
        mTencent = Tencent.createInstance(APP_ID, context.applicationContext)
        loginListener = LoginListener()
        Log.d(TAG, "QQAuthHelper initialized")
    }

    fun login(activity: Activity, listener: QQLoginListener) {
        mLoginListener = listener

        if (mTencent == null) {
            throw IllegalStateException("QQAuthHelper not initialized. Call init() first.")
        }

        // Logout previous session if needed
        if (mTencent!!.isSessionValid) {
            mTencent!!.logout(activity)
        }

        // Start QQ login process
        mTencent!!.login(activity, SCOPE, loginListener, true)
    }

    // Used to handle QQ callback in onActivityResult
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with any other request code are ignored, and nothing is forwarded before init
        // has created the listener.
        if (requestCode == 11101) {
            loginListener?.let {
                Tencent.onActivityResultData(requestCode, resultCode, data, it)
            }
        }
    }

    // QQ OAuth callback handler
    private inner class LoginListener : IUiListener {
        override fun onComplete(response: Any) {
            Log.d(TAG, "QQ Login onComplete: $response")
            try {
                // A response that is not a JSONObject, or that lacks openid, access_token or
                // expires_in, throws here and is reported through onError instead of onSuccess.
                val json = response as JSONObject
                val openId = json.getString("openid")
                val accessToken = json.getString("access_token")

                // Set token
                mTencent?.setOpenId(openId)
                mTencent?.setAccessToken(accessToken, json.getString("expires_in"))

                // Callback to business side
                mLoginListener?.onSuccess(openId, accessToken)
            } catch (e: Exception) {
                Log.e(TAG, "QQ Login exception: ${e.message}")
                mLoginListener?.onError("Failed to parse login response: ${e.message}")
            }
        }

        override fun onError(error: UiError) {
            Log.e(TAG, "QQ Login onError: ${error.errorMessage}")
            mLoginListener?.onError(error.errorMessage)
        }

        override fun onCancel() {
            Log.d(TAG, "QQ Login onCancel")
            mLoginListener?.onCancel()
        }

        override fun onWarning(code: Int) {
            Log.d(TAG, "QQ Login onWarning")
            mLoginListener?.onWarning()
        }
    }
}
