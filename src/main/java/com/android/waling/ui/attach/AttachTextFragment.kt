/*
 * Shows one role's name and description, lets the user edit the description, and sends the edit to
 * the server. The role id arrives in the arguments bundle built by newInstance; onCreate reads it
 * and requests the role, storing the parsed result in roleData. onCreateView then fills the views
 * from roleData and wires the edit, save and back buttons. Saving posts roleId with the new text
 * and pops the back stack on success. The window's soft-input mode is set to resize while the view
 * exists and reset when it is destroyed.
 */
package com.android.waling.ui.attach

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

import com.android.waling.R
import com.android.waling.common.HttpConstants
import com.android.waling.ui.attach.data.RoleData
import com.android.waling.utils.HttpUtils
import com.android.waling.utils.ToastUtils

import org.json.JSONObject

class AttachTextFragment : Fragment() {
    private lateinit var nameTextView: TextView
    private lateinit var descriptionTextView: EditText
    private lateinit var backButton: ImageButton
    private lateinit var editButton: ImageButton  // 编辑按钮
    private lateinit var saveButton: Button       // 保存按钮
    private lateinit var nameCharCount: TextView  // 名称字数统计
    private lateinit var descriptionCharCount: TextView  // 描述字数统计
    private lateinit var scrollView: ScrollView
    /**
     * Stays null when the fragment was created without arguments, in which case the role is
     * fetched with no params.
     */
    private var roleId: String? = null
    /**
     * Set only by the fetch callback; while it is null the views show empty text and counts of 0.
     */
    private var roleData: RoleData? = null

    companion object {
        private const val ARG_ROLE_ID = "roleId"

        /**
         * The id goes into the arguments bundle, which Android restores when it re-creates the
         * fragment, so onCreate can always read it back.
         */
        fun newInstance(id: String): AttachTextFragment {
            val fragment = AttachTextFragment()
            val args = Bundle()
            args.putString(ARG_ROLE_ID, id)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            roleId = it.getString(ARG_ROLE_ID)
        }
        // Runs before onCreateView, which reads roleData to fill the views.
        getRoleData()
    }

    private fun getRoleData(){
        // With no roleId the params map is null rather than an empty map.
        val params = roleId?.let { mapOf("roleId" to it) }

        HttpUtils.getSync(
            HttpConstants.WALING.ROLE.getPath,
            params,
            callback = object : HttpUtils.Companion.HttpCallback {
                override fun onSuccess(data: String?) {
                    try {
                        // 检查数据是否为 null 或空
                        if (data.isNullOrEmpty() || data == "{}" || data == "null") {
                            return
                        }

                        val jsonData = JSONObject(data)
                        roleData = RoleData.parseJson(jsonData)
                    } catch (e: Exception) {
                        Log.e("AttachTextFragment", "解析角色数据失败", e)
                    }
                }

                override fun onError(errorMessage: String) {
                    Log.e("AttachTextFragment", "获取角色信息失败: $errorMessage")
                }
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_attach_text, container, false)

        // 设置软键盘模式
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // 初始化视图
        nameTextView = view.findViewById(R.id.nameTextView)
        descriptionTextView = view.findViewById(R.id.descriptionTextView)
        backButton = view.findViewById(R.id.backButton)
        editButton = view.findViewById(R.id.editButton)
        saveButton = view.findViewById(R.id.saveButton)
        nameCharCount = view.findViewById(R.id.nameCharCount)
        descriptionCharCount = view.findViewById(R.id.descriptionCharCount)
        // 初始化 ScrollView
        scrollView = view.findViewById(R.id.scrollView)

        // 设置数据
        nameTextView.text = roleData?.roleName
        descriptionTextView.setText(roleData?.roleDescription)
        // Shows length against the limit, e.g. a 5-character name gives "5/20" and missing data
        // gives "0/20".
        nameCharCount.text = "${roleData?.roleName?.length ?: 0}/20"
        descriptionCharCount.text = "${roleData?.roleDescription?.length ?: 0}/2000"

        // 设置监听器
        // 点击编辑按钮
        editButton.setOnClickListener {
            // Enabling the field and showing Save enters edit mode; the Save handler reverses
            // both.
            descriptionTextView.isEnabled = true
            saveButton.visibility = View.VISIBLE
            descriptionTextView.requestFocus()
            // 滑动到编辑框位置
             scrollView.post {
                 scrollView.smoothScrollTo(0, descriptionTextView.top)
             }
        }

        setupFocusChangeListeners()

        // descriptionTextView 的字数监听
        descriptionTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The watcher is added after the initial setText, so that first count comes from
                // the line above; every later edit recounts the whole text.
                descriptionCharCount.text = "${s?.length ?: 0}/2000"
            }
        })

        // 点击保存按钮
        saveButton.setOnClickListener {
            // Edit mode ends before the request is made, so after a blank-input toast or a failed
            // update the field stays disabled until Edit is pressed again.
            descriptionTextView.isEnabled = false
            saveButton.visibility = View.GONE
            // 调用接口更新角色描述
            updateRoleDescription(descriptionTextView.text.toString())
        }

        // 返回按钮点击事件
        backButton.setOnClickListener {
            // Leaves without saving; any unsaved text in the field is discarded with the view.
            requireActivity().supportFragmentManager.popBackStack()
        }

        return view
    }

    /**
     * Scrolls whenever the field gains focus, not only through the Edit button.
     */
    private fun setupFocusChangeListeners() {
        descriptionTextView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                scrollView.post {
                    scrollView.smoothScrollTo(0, descriptionTextView.top)
                }
            }
        }
    }

    private fun updateRoleDescription(roleDescription: String?) {
        // 检查角色描述是否为空
        if (roleDescription.isNullOrBlank()) {
            ToastUtils.showToast(context, "请输入角色描述")
            return
        }

        // 构建请求参数
        val jsonBody = JSONObject().apply {
            // The body uses the same id that was used to fetch the role.
            put("roleId", roleId)
            put("roleDescription", roleDescription)
        }

        // 发送请求到服务器
        HttpUtils.postJson(
            HttpConstants.WALING.ROLE.updatePath,
            jsonBody,
            callback = object : HttpUtils.Companion.HttpCallback {
                override fun onSuccess(data: String?) {
                    // 处理成功的响应
                    // Skipped once the screen is gone or its state is saved, where popping throws.
                    if (isAdded && !isStateSaved) requireActivity().supportFragmentManager.popBackStack()
                }

                override fun onError(errorMessage: String) {
                    // On failure only a toast appears and the screen stays open.
                    ToastUtils.showToast(context, "更新角色描述失败")
                }
            }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 软键盘弹出时不再调整窗口
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }
}
