/*
 * Shows the login screen with QQ and WeChat buttons and clickable agreement links. onCreate first
 * gets and initializes both auth helpers, then wires the buttons. Failures in those two steps are
 * rethrown, so onCreate shows a toast and finishes, while a failure in the link setup is only
 * logged. A QQ login reports through a listener, and on success it hands openId and accessToken to
 * LoginHelper.loginToWalingServer; onActivityResult forwards results to the QQ helper. A WeChat
 * login only starts the request here, and onDestroy unregisters the helper's receiver.
 */
package com.android.waling

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.android.waling.ui.login.LoginType
import com.android.waling.utils.LoginHelper
import com.android.waling.utils.QQAuthHelper
import com.android.waling.utils.ToastUtils
import com.android.waling.utils.WeChatAuthHelper

class LoginActivity : FragmentActivity() {
    private lateinit var qqAuthHelper: QQAuthHelper
    private lateinit var weChatAuthHelper: WeChatAuthHelper
    private val TAG = "LoginActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters here: the helpers are assigned before the buttons that use them can be
        // clicked. The same lateinit fields are read later by onActivityResult and onDestroy.
        try {
            setContentView(R.layout.activity_login)
            Log.d(TAG, "LoginActivity onCreate started")

            // 初始化认证助手
            initializeHelpers()

            // 设置登录按钮点击事件
            setupLoginButtons()

            // 设置隐私协议和用户协议链接
            setupPolicyLinks()

        } catch (e: Exception) {
            // Reached when initializeHelpers or setupLoginButtons rethrows, and the activity
            // closes right after the toast.
            Log.e(TAG, "Error in onCreate: ${e.message}", e)
            ToastUtils.showToast(this, "应用初始化失败，请重试")
            finish()
        }
    }

    private fun initializeHelpers() {
        try {
            // 初始化QQ认证助手
            qqAuthHelper = QQAuthHelper.getInstance()
            qqAuthHelper.init(this)
            Log.d(TAG, "QQ Auth Helper initialized")

            // 初始化微信认证助手
            weChatAuthHelper = WeChatAuthHelper.getInstance()
            weChatAuthHelper.init(this)
            Log.d(TAG, "WeChat Auth Helper initialized")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing auth helpers: ${e.message}", e)
            // Rethrown so that the catch in onCreate shows a toast and finishes, instead of
            // leaving a screen whose buttons would reach an unassigned helper.
            throw e
        }
    }

    private fun setupLoginButtons() {
        try {
            val btnQQLogin = findViewById<Button>(R.id.btnQQLogin)
            val btnWeChatLogin = findViewById<Button>(R.id.btnWeChatLogin)

            // QQ登录按钮点击事件
            btnQQLogin.setOnClickListener {
                performQQLogin()
            }

            // 微信登录按钮点击事件
            btnWeChatLogin.setOnClickListener {
                performWeChatLogin()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up login buttons: ${e.message}", e)
            throw e
        }
    }

    private fun setupPolicyLinks() {
        try {
            val disclaimerTextView = findViewById<TextView>(R.id.tvDisclaimer)

            // 创建SpannableString
            val fullText = disclaimerTextView.text.toString()
            val spannableString = SpannableString(fullText)

            // 定义用户协议的位置
            val userAgreementStart = fullText.indexOf("《用户协议》")
            val userAgreementEnd = userAgreementStart + "《用户协议》".length

            // 定义隐私政策的位置
            val privacyStart = fullText.indexOf("《隐私政策》")
            val privacyEnd = privacyStart + "《隐私政策》".length

            // 设置用户协议的可点击Span
            val userAgreementClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(this@LoginActivity, PolicyActivity::class.java)
                    intent.putExtra("extra_policy_type", 1) // 1 for User Agreement
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ContextCompat.getColor(this@LoginActivity, R.color.policy_link_color)
                    ds.isUnderlineText = true
                }
            }

            // 设置隐私政策的可点击Span
            val privacyClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(this@LoginActivity, PolicyActivity::class.java)
                    intent.putExtra("extra_policy_type", 2) // 2 for Privacy Policy
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ContextCompat.getColor(this@LoginActivity, R.color.policy_link_color)
                    ds.isUnderlineText = true
                }
            }

            // 应用Spans
            spannableString.setSpan(userAgreementClickableSpan, userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a title out of its
            // link.
            spannableString.setSpan(privacyClickableSpan, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // 设置到TextView并启用点击效果
            disclaimerTextView.text = spannableString
            // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpans,
            // so the links would not open.
            disclaimerTextView.movementMethod = LinkMovementMethod.getInstance()
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up policy links: ${e.message}", e)
        }
    }

    // 执行QQ登录
    private fun performQQLogin() {
        try {
            // onSuccess calls LoginHelper directly on whatever thread the listener uses. The
            // error, cancel and warning callbacks move their toasts to the UI thread with
            // runOnUiThread.
            qqAuthHelper.login(this, object : QQAuthHelper.QQLoginListener {
                override fun onSuccess(openId: String, accessToken: String) {
                    Log.d(TAG, "QQ login success: openId=$openId")

                    // 调用Waling服务器API进行登录
                    LoginHelper.loginToWalingServer(
                        this@LoginActivity,
                        LoginType.QQ,
                        openId,
                        accessToken
                    )
                }

                override fun onError(error: String) {
                    Log.e(TAG, "QQ login error: $error")
                    runOnUiThread {
                        ToastUtils.showToast(this@LoginActivity, "QQ登录失败: $error")
                    }
                }

                override fun onCancel() {
                    Log.d(TAG, "QQ login canceled")
                    runOnUiThread {
                        ToastUtils.showToast(this@LoginActivity, "QQ登录已取消")
                    }
                }

                override fun onWarning() {
                    Log.d(TAG, "QQ login warning")
                    runOnUiThread {
                        ToastUtils.showToast(this@LoginActivity, "QQ登录告警")
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Error in QQ login: ${e.message}", e)
            ToastUtils.showToast(this, "QQ登录过程中出错: ${e.message}")
        }
    }

    // 执行微信登录
    private fun performWeChatLogin() {
        try {
            // The installation is checked first, so login() is only called when the client is
            // present. login() gives no callback here, and its outcome is not handled in this
            // activity.
            if (!weChatAuthHelper.isWeChatInstalled()) {
                ToastUtils.showToast(this, "请先安装微信客户端")
                return
            }

            weChatAuthHelper.login()
        } catch (e: Exception) {
            Log.e(TAG, "Error in WeChat login: ${e.message}", e)
            ToastUtils.showToast(this, "微信登录过程中出错: ${e.message}")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // Passes every result to qqAuthHelper without filtering by requestCode. If onCreate
            // failed before the helper was assigned, the lateinit read throws and is only logged.
            qqAuthHelper.handleActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling activity result: ${e.message}", e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // 取消注册微信广播接收器
            weChatAuthHelper.unregisterReceiver(this)
            Log.d(TAG, "WeChat receiver unregistered in onDestroy")
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering WeChat receiver: ${e.message}")
        }
    }
}
