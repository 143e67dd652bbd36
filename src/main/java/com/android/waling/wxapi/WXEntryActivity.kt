/*
 * Receives WeChat SDK callbacks and turns a granted login authorization into a login on the app's
 * own server. onCreate and onNewIntent both pass the intent to the IWXAPI built in onCreate, which
 * reports back through onReq or onResp. For a successful auth response, onResp trades the code for
 * an access token and openid over HTTP on a background thread. It then returns to the UI thread to
 * call LoginHelper.loginToWalingServer. Every path through onReq and onResp ends with finish(),
 * either directly or once the token request and login finish.
 */
package com.android.waling.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.android.waling.ui.login.LoginType
import com.android.waling.utils.LoginHelper
import com.android.waling.utils.ToastUtils
import com.android.waling.utils.WeChatAuthHelper
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Assigned only in onCreate. If createWXAPI threw there, the read in onNewIntent throws
     * UninitializedPropertyAccessException, which that method's catch handles by finishing.
     */
    private lateinit var api: IWXAPI
    private val TAG = "WXEntryActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The outer try covers API creation and the inner one covers intent handling, so each
        // failure shows its own toast before the activity closes.
        try {
            Log.d(TAG, "WXEntryActivity onCreate")
            // 初始化微信API
            api = WXAPIFactory.createWXAPI(this, WeChatAuthHelper.APP_ID, false)

            // 处理微信回调
            try {
                // The SDK reads the callback data from the intent and reports back through this
                // class's onReq or onResp.
                api.handleIntent(intent, this)
            } catch (e: Exception) {
                Log.e(TAG, "handleIntent exception: ${e.message}", e)
                ToastUtils.showToast(this, "微信回调处理失败: ${e.message}")
                finish()
            }
        } catch (e: Exception) {
            Log.e(TAG, "onCreate exception: ${e.message}", e)
            ToastUtils.showToast(this, "微信回调初始化失败")
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        try {
            // Replacing the stored intent makes later getIntent calls return this newest callback
            // instead of the one that first launched the activity.
            setIntent(intent)
            // 处理微信回调
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e(TAG, "onNewIntent exception: ${e.message}", e)
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        // 微信发送的请求，这里不需要处理
        Log.d(TAG, "onReq: $req")
        // Requests started from WeChat are not acted on, so the activity closes at once.
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // 微信发送的响应，包括登录授权的响应
        try {
            Log.d(TAG, "onResp: errCode = ${resp.errCode}")

            // Only login authorization responses get real handling; every other response type just
            // closes the activity.
            when (resp.type) {
                ConstantsAPI.COMMAND_SENDAUTH -> {
                    when (resp.errCode) {
                        BaseResp.ErrCode.ERR_OK -> {
                            // 用户同意授权，获取授权后的code
                            val code = (resp as SendAuth.Resp).code
                            Log.d(TAG, "Auth code received")

                            // 在后台线程中获取access_token
                            Thread {
                                try {
                                    // Scheme and host come from JVM system properties when those
                                    // are set, and otherwise fall back to https and
                                    // api.weixin.qq.com. The path and query follow WeChat's OAuth2
                                    // token endpoint.
                                    val url =
                                        "${System.getProperty("wechat.api.scheme", "https")}://${System.getProperty("wechat.api.host", "api.weixin.qq.com")}/sns/oauth2/access_token?appid=${WeChatAuthHelper.APP_ID}&secret=${WeChatAuthHelper.APP_SECRET}&code=$code&grant_type=authorization_code"
                                    val urlConnection = URL(url).openConnection() as HttpURLConnection
                                    urlConnection.requestMethod = "GET"
                                    // The connect and read limits are each 5000 ms. A timeout
                                    // throws, and the catch at the end of this thread reports it.
                                    urlConnection.connectTimeout = 5000
                                    urlConnection.readTimeout = 5000

                                    // Reading responseCode sends the GET request and waits for the
                                    // status line.
                                    val responseCode = urlConnection.responseCode
                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                        val reader =
                                            BufferedReader(InputStreamReader(urlConnection.inputStream))
                                        val stringBuilder = StringBuilder()
                                        var line: String?
                                        // Closed also when a read times out or fails.
                                        reader.use {
                                            // `also` stores each line before the null check.
                                            // Newlines are dropped, which does not matter for a
                                            // single JSON body.
                                            while (reader.readLine().also { line = it } != null) {
                                                stringBuilder.append(line)
                                            }
                                        }

                                        // A body that is not valid JSON throws JSONException,
                                        // which is handled by the catch below.
                                        val json = JSONObject(stringBuilder.toString())
                                        Log.d(TAG, "WeChat token response received")

                                        // The token endpoint can report failure with an errcode
                                        // field while still returning HTTP 200, so this check must
                                        // come before reading the token fields.
                                        if (json.has("errcode")) {
                                            val errCode = json.getInt("errcode")
                                            val errMsg = json.optString("errmsg", "Unknown error")
                                            Log.e(TAG, "Error getting access_token: $errCode, $errMsg")
                                            runOnUiThread {
                                                ToastUtils.showToast(this, "获取微信令牌失败: $errMsg")
                                                finish()
                                            }
                                            // Leaves the thread lambda, so the token fields are
                                            // never read once an error has been reported.
                                            return@Thread
                                        }

                                        val accessToken = json.optString("access_token", "")
                                        val openId = json.optString("openid", "")

                                        // optString falls back to an empty string, so a missing
                                        // access_token or openid lands in the else branch instead
                                        // of throwing.
                                        if (accessToken.isNotEmpty() && openId.isNotEmpty()) {
                                            Log.d(TAG,
                                                "Got access_token and openid: $openId")
                                            // Both the server login and finish() are posted back
                                            // to the UI thread. The activity stays open until
                                            // LoginHelper calls one of its two callbacks.
                                            runOnUiThread {
                                                LoginHelper.loginToWalingServer(
                                                    this,
                                                    LoginType.WECHAT,
                                                    openId,
                                                    accessToken,
                                                    onSuccess = {
                                                        // 登录成功，不弹Toast
                                                        finish()
                                                    },
                                                    onError = { errorMsg ->
                                                        // 不弹Toast
                                                        finish()
                                                    }
                                                )
                                            }
                                        } else {
                                            Log.e(TAG, "Empty access_token or openid")
                                            runOnUiThread {
                                                ToastUtils.showToast(this, "微信授权信息不完整")
                                                finish()
                                            }
                                        }
                                    } else {
                                        // Any status other than 200 is reported with its numeric
                                        // code, and the body is never read.
                                        Log.e(TAG, "HTTP error: $responseCode")
                                        runOnUiThread {
                                            ToastUtils.showToast(this, "获取微信令牌网络错误: $responseCode")
                                            finish()
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Catches connection failures, timeouts, read errors and JSON
                                    // parsing errors from every step of this thread.
                                    Log.e(TAG, "Error getting access_token: ${e.message}", e)
                                    runOnUiThread {
                                        ToastUtils.showToast(this, "获取微信令牌出错: ${e.message}")
                                        finish()
                                    }
                                }
                            }.start()
                        }

                        // The user declined the permission request in WeChat, so no code was
                        // issued.
                        BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                            Log.d(TAG, "User denied auth")
                            ToastUtils.showToast(this, "微信登录授权被拒绝")
                            finish()
                        }

                        // The user left the WeChat authorization screen without deciding.
                        BaseResp.ErrCode.ERR_USER_CANCEL -> {
                            Log.d(TAG, "User canceled auth")
                            ToastUtils.showToast(this, "微信登录已取消")
                            finish()
                        }

                        else -> {
                            // Any other error code is shown using the SDK's error string, which
                            // may be null.
                            Log.e(TAG, "WeChat auth error: ${resp.errCode}, ${resp.errStr}")
                            ToastUtils.showToast(this, "微信登录失败: ${resp.errStr}")
                            finish()
                        }
                    }
                }

                else -> {
                    Log.d(TAG, "Unhandled response type: ${resp.type}")
                    finish()
                }
            }
        } catch (e: Exception) {
            // Catches failures during response handling on the main thread, such as a failed cast.
            // It does not see exceptions thrown inside the background thread.
            Log.e(TAG, "Error handling WeChat response: ${e.message}", e)
            ToastUtils.showToast(this, "处理微信回调时出错")
            finish()
        }
    }
}
