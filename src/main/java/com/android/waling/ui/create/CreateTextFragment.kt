/*
 * Runs the screen for publishing a character from a name and a description. The publish tap checks
 * the input and looks up the custom texture saved by CreateSelectFragment. It then chains two
 * requests: upload the texture, then post the character with the returned file key. On success it
 * copies the texture into private storage under the new role ID and opens AttachActivity. Text
 * watchers keep the length counters current, and focus listeners scroll the focused field into
 * view.
 */
package com.android.waling.ui.create

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.waling.AttachActivity
import com.android.waling.R
import com.android.waling.common.HttpConstants
import com.android.waling.utils.HttpUtils
import com.android.waling.utils.ToastUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream

class CreateTextFragment : Fragment() {

    private var TAG = "CreateTextFragment"

    /**
     * Read once when the fragment is constructed, so every upload from this instance uses the same
     * path.
     */
    private var FILE_UPLOAD_URL = HttpConstants.WALING.FILE.uploadPath

    private lateinit var nameEditText: EditText
    private lateinit var descriptionEditText: EditText
    private lateinit var publishButton: Button
    private lateinit var backButton: ImageButton

    private lateinit var nameCharCount: TextView
    private lateinit var descriptionCharCount: TextView

    private lateinit var scrollView: ScrollView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_create_text, container, false)

        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the ScrollView can scroll
        // the fields above it. onDestroyView sets a different mode when the view goes away.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // 初始化视图
        nameEditText = view.findViewById(R.id.nameEditText)
        descriptionEditText = view.findViewById(R.id.descriptionEditText)
        publishButton = view.findViewById(R.id.publishButton)
        backButton = view.findViewById(R.id.backButton)
        nameCharCount = view.findViewById(R.id.nameCharCount)
        descriptionCharCount = view.findViewById(R.id.descriptionCharCount)
        scrollView = view.findViewById(R.id.scrollView)

        // 添加文本变化监听器
        setupTextWatchers()

        // 设置焦点变化监听
        setupFocusChangeListeners()

        // 发布按钮点击事件
        publishButton.setOnClickListener {
            // 发布角色
            createCharacter(nameEditText.text.toString(),descriptionEditText.text.toString())
        }

        // 返回按钮点击事件
        backButton.setOnClickListener {
            // 返回到上一个Fragment
            requireActivity().supportFragmentManager.popBackStack()
            // The as? cast means nothing happens if the fragment in that container is not a
            // CreateSelectFragment.
            val parentFragment = requireActivity().supportFragmentManager
                .findFragmentById(R.id.fragment_create_select_fragment)
            (parentFragment as? CreateSelectFragment)?.setClickEnabled(true)
        }

        return view
    }

    private fun setupFocusChangeListeners() {
        nameEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // 当名称输入框获得焦点时，滚动到该输入框
                scrollView.post {
                    // post delays the scroll until after the pending layout pass, such as the
                    // resize the keyboard causes, so it uses the field's top after that layout.
                    scrollView.smoothScrollTo(0, nameEditText.top)
                }
            }
        }

        descriptionEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // 当描述输入框获得焦点时，滚动到该输入框
                scrollView.post {
                    scrollView.smoothScrollTo(0, descriptionEditText.top)
                }
            }
        }
    }

    /**
     * The checks run in a fixed order: name, then description, then texture. Each failed check
     * shows one toast and returns before any network call. Whitespace-only input counts as blank.
     */
    private fun createCharacter(name: String,description: String) {
        if (name.isBlank()) {
            ToastUtils.showToast(context, "请输入角色名称")
            return
        }

        if (description.isBlank()) {
            ToastUtils.showToast(context, "请输入角色描述")
            return
        }

        ToastUtils.showToast(context, "正在发布角色...")

        // A null path means no custom texture is saved. Because the progress toast is shown first,
        // this case shows two toasts in a row.
        val texturePath = CreateSelectFragment.getCustomTexturePath(requireContext())
        if (texturePath == null) {
            ToastUtils.showToast(context, "未找到自定义纹理，请先进行角色定制")
            return
        }

        uploadTextureAndCreateCharacter(texturePath,name,description)
    }
    /**
     * The file is sent under the form field "file". The "key" from the JSON reply becomes the
     * texture URL for submitCharacterInfo, so the second request only starts after the upload
     * succeeds.
     */
    private fun uploadTextureAndCreateCharacter(texturePath: String, name: String, description: String) {
        Log.d(TAG, "正在上传角色纹理...")
        HttpUtils.uploadFile(
            FILE_UPLOAD_URL,
            texturePath,
            "file",
            null,
            object : HttpUtils.Companion.HttpCallback {
                override fun onSuccess(data: String?) {
                    Log.d(TAG, "纹理上传成功，服务器返回: $data")
                    try {
                        // 解析服务器返回的文件URL
                        val jsonObject = if (data != null) JSONObject(data) else null
                        // A reply without "key" stops here, because getString below would throw. A
                        // reply that is not JSON throws in the constructor and ends in the catch
                        // with its message shown.
                        if (jsonObject!= null && !jsonObject.has("key")) {
                            ToastUtils.showToast(context, "发布失败，保存文件失败")
                            return
                        }
                        val textureUrl = jsonObject?.getString("key")

                        Log.d(TAG, "服务器返回的文件URL: $textureUrl")

                        // 使用返回的文件URL提交角色信息到另一个接口
                        if (textureUrl != null) {
                            submitCharacterInfo(name, description, textureUrl)
                        }

                    } catch (e: Exception) {
                        Log.e(TAG, "解析服务器响应失败", e)
                        ToastUtils.showToast(context, "解析服务器响应失败: ${e.message}")
                    }
                }

                override fun onError(errorMessage: String) {
                    Log.e(TAG, "纹理上传失败: $errorMessage")
                    ToastUtils.showToast(context, "角色纹理上传失败: $errorMessage")

                }
            })
    }

    /**
     * The body has the shape {roleName, roleDescription, model: {id: 1}, texture: {url}}. The
     * model id is always 1 here.
     */
    private fun submitCharacterInfo(name: String, description: String, textureUrl: String) {
        // 构建角色创建请求体
        val model = JSONObject().apply {
            put("id", 1)
        }

        val texture = JSONObject().apply {
            put("url", textureUrl)
        }

        val requestBody = JSONObject().apply {
            put("roleName", name)
            put("roleDescription", description)
            put("model", model)
            put("texture", texture)
        }

        // 使用HttpUtils发送角色创建请求
        HttpUtils.postJson(HttpConstants.WALING.ROLE.createPath, requestBody, null, object : HttpUtils.Companion.HttpCallback {

            override fun onSuccess(data: String?) {
                // A null or empty reply is only logged, so the user sees no toast.
                if (data == null || data.length == 0) {
                    Log.d(TAG, "角色创建失败，返回为空")
                }
                else {
                    // toString() accepts a numeric or string roleId, so 42 becomes "42". A reply
                    // that is not JSON or has no roleId is reported as a failed creation.
                    val roleId = try {
                        JSONObject(data).get("roleId").toString()
                    } catch (e: JSONException) {
                        // This calls this callback's own onError, so the user sees the same
                        // creation-failure toast. The return then leaves onSuccess.
                        onError(e.message ?: "Invalid response")
                        return
                    }
                    // A reply such as {"roleId": ""} reaches here and is only logged.
                    if (roleId.length == 0) {
                        Log.d(TAG, "角色创建失败，返回为空")
                    }
                    else {
                        Log.d(TAG, "角色创建成功: $data")
                        ToastUtils.showToast(context, "角色发布成功")
                        try {
                            val intent = Intent(activity, AttachActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.putExtra("roleId", roleId)
                            // 将纹理文件复制到内部存储中
                            copyTextureFile(roleId)

                            // copyTextureFile runs synchronously before the launch and catches its
                            // own errors, so a failed copy does not stop AttachActivity from
                            // starting.
                            startActivity(intent)
                        } catch (e: Exception) {
                            // This catch covers building the intent and starting the activity.
                            // Errors there are only logged.
                            Log.e(TAG, "解析角色ID失败", e)
                        }
                    }
                }
            }

            override fun onError(errorMessage: String) {
                Log.e(TAG, "角色创建失败: $errorMessage")
                ToastUtils.showToast(context, "角色创建失败: $errorMessage")
            }
        })
    }

    /**
     * 复制纹理文件到内部存储中
     * @param roleId 角色ID
     */
    private fun copyTextureFile(roleId: String) {
        try {
            // The path is read again rather than passed in. If no texture is found, the method
            // returns without logging anything.
            val texturePath = CreateSelectFragment.getCustomTexturePath(requireContext()) ?: return
            // For example, roleId "42" gives live2d_texture_42.png in the app's private files
            // directory.
            val fileName = "live2d_texture_$roleId.png"
            // getFileStreamPath names the same file that openFileOutput writes, and it is used
            // here only for the log. The method returns if the fragment has no context.
            val destinationFile = context?.getFileStreamPath(fileName) ?: return
            // use closes both streams even if the copy throws. MODE_PRIVATE replaces any existing
            // file with the same name.
            FileInputStream(File(texturePath)).use { inputStream ->
                context?.openFileOutput(fileName, Context.MODE_PRIVATE)?.use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            Log.d(TAG, "纹理文件复制成功: ${destinationFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "复制纹理文件失败", e)
        }
    }
    /**
     * afterTextChanged runs after every edit, including paste and delete, so each label shows the
     * current length. For example, five characters in the name gives "5/20".
     */
    private fun setupTextWatchers() {
        // 名称字数统计
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val currentLength = s?.length ?: 0
                nameCharCount.text = "$currentLength/20"
            }
        })

        // 描述字数统计
        descriptionEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val currentLength = s?.length ?: 0
                descriptionCharCount.text = "$currentLength/2000"
            }
        })
    }

    /**
     * The mode is set to ADJUST_NOTHING, not back to whatever mode the window had before
     * onCreateView changed it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // 恢复窗口软键盘模式
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

}
