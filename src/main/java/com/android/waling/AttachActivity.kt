/*
 * Hosts a chat fragment and checks for a newer app version. The chat fragment is added only after
 * CreateModelFragment.isStopCompleted turns true. onResume starts a poll that retries every 500 ms
 * on the main-thread handler, onPause clears any pending retry, and after MAX_ATTEMPTS failed
 * checks the fragment is added anyway. The version check runs once per onCreate. Its HTTP callback
 * parses the reply and compares the server version with the installed versionName through
 * compareVersions. Only when the installed one is lower does it show a dialog through
 * showUpdateDialog.
 */
package com.android.waling

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.android.waling.common.HttpConstants
import com.android.waling.ui.attach.AttachChatFragment
import com.android.waling.ui.create.CreateModelFragment
import com.android.waling.utils.HttpUtils
import org.json.JSONObject

class AttachActivity : FragmentActivity() {

    /**
     * Main-looper handler that carries every retry, so the single removeCallbacksAndMessages call
     * in onPause cancels all pending ones.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Counts failed checks over the whole life of the activity, since nothing resets it. Once it
     * passes MAX_ATTEMPTS, every later call adds the fragment at once instead of waiting. With 10
     * attempts 500 ms apart, the longest wait is about 5 seconds.
     */
    private var fragmentAddAttempts = 0
    private val MAX_ATTEMPTS = 10
    private val TAG = "AttachActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_attach)
        // The result is set to OK as soon as the screen is created, so the caller receives
        // RESULT_OK however this activity is closed, unless it is set again elsewhere.
        setResult(RESULT_OK)
        Log.d(TAG, "onCreate completed")

        // 在Activity创建时检查更新
        checkForUpdates()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume started")
        addFragmentWhenSafe()
    }

    override fun onPause() {
        super.onPause()
        // A pending retry must not commit after the state is saved; onResume starts polling again.
        handler.removeCallbacksAndMessages(null)
    }

    private fun addFragmentWhenSafe() {
        // Both the normal path and the forced path check the container first, so repeated resumes
        // never put a second chat fragment into it.
        if (CreateModelFragment.isStopCompleted) {
            // Model fragment已停止，可以安全添加chat fragment
            if (supportFragmentManager.findFragmentById(R.id.fragment_attach_chat) == null) {
                Log.d(TAG, "Model fragment stopped, adding chat fragment")
                val attachChatFragment = AttachChatFragment()
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_attach_chat, attachChatFragment)
                    .commit()
            }
        } else {
            // Model fragment还未完全停止，延迟重试
            fragmentAddAttempts++
            if (fragmentAddAttempts <= MAX_ATTEMPTS) {
                Log.d(TAG, "Model fragment still active, attempt ${fragmentAddAttempts}")
                handler.postDelayed({ addFragmentWhenSafe() }, 500) // 每500ms重试一次
            } else {
                // 超过最大尝试次数，强制添加（可能会有短暂冲突）
                Log.d(TAG, "Force adding chat fragment after max attempts")
                if (supportFragmentManager.findFragmentById(R.id.fragment_attach_chat) == null) {
                    val attachChatFragment = AttachChatFragment()
                    supportFragmentManager.beginTransaction()
                        .add(R.id.fragment_attach_chat, attachChatFragment)
                        .commit()
                }
            }
        }
    }

    /**
     * 检查软件更新
     */
    private fun checkForUpdates() {
        val path = HttpConstants.WALING.CLIENT.getNewestVersionPath
        HttpUtils.get(path, null, null, object : HttpUtils.Companion.HttpCallback {
            override fun onSuccess(response: String?) {
                response?.let {
                    try {
                        val jsonObject = JSONObject(it)
                        val newVersion = jsonObject.optString("version", "")
                        val updateMessage = jsonObject.optString("message", "")
                        val forceUpdate = jsonObject.optBoolean("forceUpdate", false)
                        val downloadUrl = jsonObject.optString("downloadUrl", "")

                        // 只有当返回了非空版本号时才进行版本比较
                        if (newVersion.isNotEmpty()) {
                            val currentVersion = getCurrentAppVersion()
                            // Example: installed "1.2" against server "1.10" gives -1, so the
                            // dialog appears; an equal or higher installed version shows nothing.
                            // Any exception thrown while parsing or comparing is caught below and
                            // only logged.
                            if (currentVersion?.let { compareVersions(it, newVersion) }!! < 0) {
                                // 需要更新
                                showUpdateDialog(updateMessage, forceUpdate, downloadUrl)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to parse update info: ${e.message}")
                    }
                }
            }

            override fun onError(error: String) {
                Log.e(TAG, "Failed to check for updates: $error")
                // 后台静默检查，不显示错误提示
            }
        })
    }

    /**
     * 获取当前应用版本
     */
    private fun getCurrentAppVersion(): String? {
        // Falls back to "0.0" when the package lookup fails. That compares lower than any server
        // version with a non-zero part, so the dialog is then shown.
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Failed to get app version: ${e.message}")
            "0.0" // 默认版本，确保能进行比较
        }
    }

    /**
     * 版本号比较，返回 -1（当前版本小）、0（相等）、1（当前版本大）
     */
    private fun compareVersions(currentVersion: String, newVersion: String): Int {
        // Compares part by part as integers, so "1.10" is newer than "1.9". Missing parts count as
        // 0, so "1" equals "1.0", and a part that is not a plain integer, such as "2-beta", also
        // counts as 0. The first part that differs decides the result.
        val current = currentVersion.split('.')
        val new = newVersion.split('.')

        val maxLength = maxOf(current.size, new.size)
        for (i in 0 until maxLength) {
            val currentPart = if (i < current.size) current[i].toIntOrNull() ?: 0 else 0
            val newPart = if (i < new.size) new[i].toIntOrNull() ?: 0 else 0

            if (currentPart < newPart) return -1
            if (currentPart > newPart) return 1
        }
        return 0
    }

    /**
     * 显示更新对话框
     */
    private fun showUpdateDialog(message: String, forceUpdate: Boolean, downloadUrl: String) {
        // The dialog work runs on the UI thread, whichever thread the HTTP callback arrived on.
        runOnUiThread {
            // The response can arrive after this activity is finished, when a dialog can no longer
            // be shown.
            if (isFinishing || isDestroyed) return@runOnUiThread
            val builder = AlertDialog.Builder(this@AttachActivity)
                .setTitle("软件更新")
                .setMessage(message)

            // 设置更新按钮
            val onUpdate = DialogInterface.OnClickListener { dialog, _ ->
                // 跳转到下载链接
                if (downloadUrl.isNotEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(downloadUrl)
                    startActivity(intent)
                }
                // 非强制更新，关闭对话框
                if (!forceUpdate) {
                    dialog.dismiss()
                }
            }
            builder.setPositiveButton("立即更新", onUpdate)

            // 如果不是强制更新，添加取消按钮
            if (!forceUpdate) {
                builder.setNegativeButton("稍后更新") { dialog, _ ->
                    dialog.dismiss()
                }
            }

            // 设置对话框不可取消（强制更新时）
            builder.setCancelable(!forceUpdate)

            val dialog = builder.create()
            dialog.show()

            // 更新按钮设为红色
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton?.setTextColor(Color.parseColor("#FF7777")) // 设置为红色
            // A builder-set button always dismisses, so the forced update's button calls onUpdate
            // itself and the dialog stays.
            if (forceUpdate) {
                positiveButton?.setOnClickListener { onUpdate.onClick(dialog, AlertDialog.BUTTON_POSITIVE) }
            }

            // 如果有取消按钮，也设置颜色
            if (!forceUpdate) {
                val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                negativeButton?.setTextColor(Color.BLACK) // 设置为黑色
            }
        }
    }
}
