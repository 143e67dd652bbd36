/*
 * Robolectric tests that drive the login, token, update-check and policy screens against the
 * server set up by Phone. Each test builds real activities and turns the main looper with
 * Phone.waitFor or Phone.settle until a started activity, dialog or toast appears. It then checks
 * intents, the saved preference and toast text. QQ and WeChat answers are fed in as activity
 * results or SendAuth responses. The Before hook sets the server's newest version back to 1.0,
 * with no message and no forced update, before each test.
 */
package com.android.waling

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.waling.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.Tencent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        Phone.server.setNewestVersion("1.0", "", false, "")
    }

    /**
     * Reads the same preference file and key the app stores its token in, so an empty result means
     * the token was cleared.
     */
    private fun savedToken() =
        app.getSharedPreferences("waling_prefs", Context.MODE_PRIVATE).getString("auth_token", null)

    @Test
    fun launchWithoutTokenOpensLoginWithForcedLogout() {
        // No token has been saved, so the chat screen's first request is refused and the app has
        // to send the user to login.
        Robolectric.buildActivity(AttachActivity::class.java).setup()
        var next: Intent? = null
        // The also block keeps hold of the intent, because reading nextStartedActivity removes it
        // from Robolectric's queue.
        Phone.waitFor("the 401 redirect") { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        assertTrue(next!!.getBooleanExtra("forced_logout", false))
    }

    @Test
    fun savedTokenIsSentAndA401ClearsIt() {
        val token = Phone.loggedInUser()
        Phone.createRole(token, "小明")
        val chat = Robolectric.buildActivity(AttachActivity::class.java).setup().get()
        // Seeing the role name proves the saved token was accepted. No started activity afterwards
        // rules out a redirect to login.
        Phone.waitFor("the role name") { chat.findViewById<TextView>(R.id.role_name_text)?.text == "小明" }
        assertNull(shadowOf(app).nextStartedActivity)

        // The server does not know this token, so the next chat screen's request gets a 401 and
        // the stored token must be removed.
        com.android.waling.utils.AuthUtils.updateAuthToken("revoked")
        Robolectric.buildActivity(AttachActivity::class.java).setup()
        Phone.waitFor("the 401 redirect") { shadowOf(app).nextStartedActivity != null }
        assertNull(savedToken())
    }

    private fun updateDialogFor(version: String, force: Boolean, appVersion: String = "1.0", shows: Boolean = true): AlertDialog? {
        Phone.server.setNewestVersion(version, "新版本", force, "")
        // Sets the installed versionName that the app compares with the server's newest version.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = appVersion
        // Reset first so that getLatestAlertDialog can only return a dialog shown during this
        // call.
        ShadowAlertDialog.reset()
        Robolectric.buildActivity(AttachActivity::class.java).setup()
        // When no dialog is expected there is nothing to wait for, so the looper runs for half a
        // second before the check.
        if (shows) Phone.waitFor("the dialog") { ShadowAlertDialog.getLatestAlertDialog() != null } else Phone.settle(500)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun updateDialogOnlyForANewerVersion() {
        // An optional update shows a visible dismiss button and can be cancelled.
        val optional = updateDialogFor("1.1", force = false)!!
        assertEquals(View.VISIBLE, optional.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertTrue(shadowOf(optional).isCancelable)

        val forced = updateDialogFor("2.0", force = true)!!
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(forced).isCancelable)
        // Tapping update on a forced dialog must leave it open. After 100 ms of looper time it is
        // still showing.
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.settle(100)
        assertTrue(forced.isShowing)

        // Version 1.0.0 counts as not newer than an installed 1.0. An empty version shows nothing,
        // even when forced.
        assertNull(updateDialogFor("1.0.0", force = false, shows = false))
        assertNull(updateDialogFor("", force = true, shows = false))
        // Version parts compare as numbers, not text: 1.10 is newer than 1.9, and 1.9 is not newer
        // than 1.10.
        assertNotNull(updateDialogFor("1.10", force = false, appVersion = "1.9"))
        assertNull(updateDialogFor("1.9", force = false, appVersion = "1.10", shows = false))

        // A screen closed before the answer arrives shows none
        ShadowAlertDialog.reset()
        Phone.server.setNewestVersion("2.0", "新版本", false, "")
        // The screen is created and destroyed at once, before the version answer arrives, so no
        // dialog may appear for it.
        Robolectric.buildActivity(AttachActivity::class.java).create().destroy()
        Phone.settle(1000)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    private fun clickSpan(text: TextView, label: String) {
        val spanned = text.text as Spanned
        val start = spanned.toString().indexOf(label)
        // single fails the test unless exactly one clickable span covers the label's first
        // character.
        spanned.getSpans(start, start + 1, ClickableSpan::class.java).single().onClick(text)
    }

    @Test
    fun loginScreenLinksOpenEachPolicyAndBackCloses() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("QQ登录", login.findViewById<Button>(R.id.btnQQLogin).text)
        assertEquals("微信登录", login.findViewById<Button>(R.id.btnWeChatLogin).text)
        val disclaimer = login.findViewById<TextView>(R.id.tvDisclaimer)
        // Each triple holds a link label, the extra_policy_type its intent must carry, and the
        // title PolicyActivity must then show.
        for ((label, type, title) in listOf(Triple("《用户协议》", 1, "用户协议"), Triple("《隐私政策》", 2, "隐私政策"))) {
            clickSpan(disclaimer, label)
            val intent = shadowOf(login).nextStartedActivity
            assertEquals(type, intent.getIntExtra("extra_policy_type", 0))
            // The captured intent is passed to PolicyActivity itself, so the extra is checked all
            // the way from the link to the screen.
            val policy = Robolectric.buildActivity(PolicyActivity::class.java, intent).setup().get()
            assertEquals(title, policy.findViewById<TextView>(R.id.tvTitle).text)
            assertTrue(policy.findViewById<TextView>(R.id.tvPolicyContent).text.isNotEmpty())
            policy.findViewById<View>(R.id.btnTopBack).performClick()
            assertTrue(policy.isFinishing)
        }
    }

    /**
     * Clicks the QQ button, takes the request started for a result, and hands data back to the
     * login activity as if it came from QQ.
     */
    private fun qqAnswers(vararg extras: Pair<String, Any>, resultCode: Int = Activity.RESULT_OK): Activity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.btnQQLogin).performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(11101, request.requestCode)
        shadowOf(login).nextStartedActivity // QQ's screen, which hands back the result below
        val data = Intent()
        // Int values stay ints, as the warning code needs. Everything else, including a
        // JSONObject, is put as its toString text.
        extras.forEach { (k, v) -> if (v is Int) data.putExtra(k, v) else data.putExtra(k, v.toString()) }
        shadowOf(login).receiveResult(request.intent, resultCode, data)
        return login
    }

    @Test
    fun qqLoginSavesTheTokenAndOpensTheChat() {
        val response = JSONObject().put("openid", "qq-user-1").put("access_token", "at").put("expires_in", "7776000")
        // The response reaches the app as JSON text, because qqAnswers turns every non-Int extra
        // into a string.
        val login = qqAnswers(Tencent.EXTRA_RESPONSE to response)
        var next: Intent? = null
        Phone.waitFor("AttachActivity") { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        assertEquals(AttachActivity::class.java.name, next!!.component!!.className)
        assertNotNull(savedToken())
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun qqCancelErrorWarningAndServerRefusalToast() {
        // Four answers in turn: a cancelled result, an error message, a warning code, and a
        // response whose empty openid the server refuses.
        qqAnswers(resultCode = Activity.RESULT_CANCELED)
        assertEquals("QQ登录已取消", ShadowToast.getTextOfLatestToast())
        qqAnswers(Tencent.EXTRA_ERROR_MSG to "denied")
        assertEquals("QQ登录失败: denied", ShadowToast.getTextOfLatestToast())
        qqAnswers(Tencent.EXTRA_WARNING to 3)
        assertEquals("QQ登录告警", ShadowToast.getTextOfLatestToast())
        val noOpenId = JSONObject().put("openid", "").put("access_token", "at").put("expires_in", "60")
        qqAnswers(Tencent.EXTRA_RESPONSE to noOpenId)
        // Only the server refusal arrives later, so only that case waits. No token may be saved
        // after it.
        Phone.waitFor("the refusal") { ShadowToast.getTextOfLatestToast()?.startsWith("服务器登录失败") == true }
        assertNull(savedToken())
    }

    @Test
    fun weChatNeedsItsAppInstalled() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.btnWeChatLogin).performClick()
        // The toast is checked right after the click, so the button stops at this message before
        // any login request.
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast())
    }

    private fun weChatAnswers(errCode: Int, code: String = ""): WXEntryActivity {
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // errStr is always set to busy, but it only shows in the toast for ERR_SENT_FAILED.
        entry.onResp(SendAuth.Resp().also { it.errCode = errCode; it.code = code; it.errStr = "busy" })
        return entry
    }

    @Test
    fun weChatAnswerOkLogsInWithTheExchangedToken() {
        val entry = weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-1")
        var next: Intent? = null
        // The code goes to the server in exchange for a token before the chat screen is opened.
        Phone.waitFor("AttachActivity") { shadowOf(entry).nextStartedActivity?.also { next = it } != null }
        assertEquals(AttachActivity::class.java.name, next!!.component!!.className)
        assertNotNull(savedToken())
        Phone.waitFor("WXEntryActivity to close") { entry.isFinishing }
    }

    @Test
    fun weChatRefusalsToastAndClose() {
        for ((errCode, toast) in listOf(
            BaseResp.ErrCode.ERR_AUTH_DENIED to "微信登录授权被拒绝",
            BaseResp.ErrCode.ERR_USER_CANCEL to "微信登录已取消",
            BaseResp.ErrCode.ERR_SENT_FAILED to "微信登录失败: busy",
        )) {
            // For these refusals the entry activity finishes at once, before any looper turn.
            assertTrue(weChatAnswers(errCode).isFinishing)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // ERR_OK with an empty code still goes on to the token exchange, which fails. The app then
        // shows a toast and closes the entry activity.
        val emptyCode = weChatAnswers(BaseResp.ErrCode.ERR_OK, "")
        Phone.waitFor("the token error") { ShadowToast.getTextOfLatestToast()?.startsWith("获取微信令牌失败") == true }
        Phone.waitFor("WXEntryActivity to close") { emptyCode.isFinishing }
    }
}
