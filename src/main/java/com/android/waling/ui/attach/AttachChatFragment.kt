/*
 * Shows a Live2D character chat screen. On creation it fetches the role, using the roleId from the
 * activity intent when one is given. It opens CreateActivity when no usable role comes back, and
 * otherwise reuses or downloads a per-role texture PNG in app-private storage, then passes its
 * path to LAppDelegate. A GLRenderer built on the same delegate draws into the GLSurfaceView. Each
 * resume restarts an inactive delegate and tries to open an SSE chat stream, and every send
 * replaces that stream; its callback plays motions and expressions on the current model and shows
 * the streamed words. onPause stops the delegate, onStop closes the stream and onDestroy stops the
 * model's expression consumer.
 */
package com.android.waling.ui.attach

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.waling.CreateActivity
import com.android.waling.R
import com.android.waling.common.HttpConstants
import com.android.waling.common.L2dConstant
import com.android.waling.l2d.GLRenderer
import com.android.waling.l2d.LAppDelegate
import com.android.waling.l2d.LAppLive2DManager
import com.android.waling.l2d.LAppModel
import com.android.waling.ui.attach.data.ChatRequestData
import com.android.waling.ui.attach.data.ChatResponseData
import com.android.waling.ui.attach.data.RoleData
import com.android.waling.ui.create.CreateModelFragment
import com.android.waling.utils.HttpUtils
import com.android.waling.utils.ToastUtils

import java.io.File

import org.json.JSONObject

/**
 * The fragment owns one LAppDelegate for its whole life, created in onCreate and destroyed in
 * onDestroy, and it holds the role and SSE state that the lifecycle methods share.
 */
class AttachChatFragment : Fragment() {
	private var lAppDelegate: LAppDelegate? = null
	private var lAppLive2DManager: LAppLive2DManager? = null
	private var glSurfaceView: CustomGLSurfaceView? = null
	private var glRenderer: GLRenderer? = null

	private var roleData: RoleData? = null
	/**
	 * Set from the roleId once the role loads, and used both to look up a cached texture and as
	 * the name for saving a downloaded one.
	 */
	private var textureFileName: String? = null

	private var menuButton: ImageView? = null
	private var historyButton: ImageView? = null
	private var roleNameTextView: TextView? = null
	private var roleArrowIcon: ImageView? = null
	private var chatTextView: TextView? = null
	/**
	 * Holds only the latest words chunk, because each chunk replaces the previous text rather than
	 * adding to it.
	 */
	private var currentChatText: String? = null//存储当前接收到的完整对话文本
	private var messageInput: EditText? = null // 对话输入框
	private var sendButton: Button? = null // 发送按钮
	private var chatInputLayout: View? = null // 对话输入框布局
	private var loadingAnimation: ProgressBar? = null // 加载动画

	// 用于取消SSE请求的回调
	private var closeSSEConnection: Runnable? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		Log.d("AttachChatFragment", "onCreate started")

		// 检查CreateModelFragment是否已完全停止
		if (!CreateModelFragment.isStopCompleted) {
			// This is only a warning, and setup goes on anyway.
			Log.w("AttachChatFragment", "Warning: CreateModelFragment not fully stopped!")
		}

		// The delegate is built here, before onCreateView runs, so the GLRenderer created there
		// receives a non-null delegate.
		lAppDelegate = LAppDelegate(requireActivity(), expressionConsumer = true)
		lAppLive2DManager = lAppDelegate!!.live2DManager

		// 获取角色信息
		val roleId = activity?.intent?.getStringExtra("roleId")
		// Stays null when the intent has no roleId, so the request then carries no role id.
		var body: Map<String, String>? = null

		if (!roleId.isNullOrEmpty()) {
			// 如果有传入的roleId，使用它
			Log.d("AttachChatFragment", "使用传入的roleId: $roleId")
			body = mapOf(
				"roleId" to roleId
			)
		}

		// onViewCreated and onResume read roleData, so they see the role only if this callback has
		// already filled it in.
		HttpUtils.getSync(
			HttpConstants.WALING.ROLE.getPath,
			body,
			null,
			object : HttpUtils.Companion.HttpCallback {
				override fun onSuccess(data: String?) {
					try {
						// 检查数据是否为空
						if (data.isNullOrEmpty() || data == "{}" || data == "null") {
							Log.d("AttachChatFragment", "角色数据为空，跳转到角色创建页面")
							navigateToCreateActivity()
							return
						}

						val jsonObject = JSONObject(data)
						roleData = RoleData.parseJson(jsonObject)

						// 检查roleId是否为空
						if (roleData?.roleId.isNullOrBlank()) {
							Log.d("AttachChatFragment", "roleId为空，跳转到角色创建页面")
							navigateToCreateActivity()
							return
						}

						// 设置纹理文件名
						textureFileName = "live2d_texture_${roleData?.roleId}.png"
						val textureUrl = roleData?.texture?.url

						//是否需要下载纹理文件
						if (!textureUrl.isNullOrBlank()) {

							// getFileStreamPath resolves the name inside the app files directory,
							// and a file already there is used as is without another download.
							val textureFile = context?.getFileStreamPath(textureFileName)
							val textureFilePath = textureFile?.absolutePath

							// 检查纹理文件是否已经存在
							if (textureFilePath != null && File(textureFilePath).exists()) {
								Log.d(
									"AttachChatFragment",
									"本地已有纹理文件，直接使用: $textureFilePath"
								)
								// 本地有文件，直接使用本地路径
								lAppDelegate?.setCustomTexturePath(textureFilePath)
							} else {
								// The texture URL is sent as the key to the file download
								// endpoint.
								downloadTexture(roleData?.texture?.url)
							}
						}

					} catch (e: Exception) {
						Log.e("AttachChatFragment", "解析角色数据失败", e)
					}
				}

				override fun onError(errorMessage: String) {
					Log.e("AttachChatFragment", "获取角色信息失败: $errorMessage")
				}
			})
		Log.d("AttachChatFragment", "onStart End")
	}

	/**
	 * Does nothing when the role or its roleId has not loaded yet, and keeps the returned Runnable
	 * so onStop or sendMessage can close the stream.
	 */
	private fun connectToChat() {
		// 建立SSE连接
		roleData?.let { roleData ->
			val connectData =
				roleData.roleId?.let { ChatRequestData.createConnectMessage(it) }
			if (connectData != null) {
				closeSSEConnection = HttpUtils.sse(
					HttpConstants.WALING.CHAT.path,
					connectData.toMap(),
					null,
					createSSECallback()
				)
			}
		}
	}

	//创建SSE回调
	private fun createSSECallback(): HttpUtils.Companion.SSECallback {
		// Each stream gets a fresh callback object, so its dedup caches and captured model start
		// empty.
		return object : HttpUtils.Companion.SSECallback {
			/**
			 * These remember the last motion and expression that were applied, so a value repeated
			 * across chunks is played only once.
			 */
			private var processedMotion: String? = null
			private var processedExpression: String? = null
			private var curModel: LAppModel? = null

			override fun onStart(data: String) {
				Log.d("AttachChatFragment", "收到开始事件")
				// The model is captured when the stream starts, so if onStart never arrives,
				// curModel stays null and motions and expressions are skipped.
				curModel = lAppLive2DManager?.let { it.getModel(it.currentModel) }
				// 重置缓存
				processedMotion = null
				processedExpression = null
			}

			override fun onMessage(data: String) {
				try {
					val chatData = ChatResponseData.parse(data)
					val model = curModel

					// 处理动作
					chatData.motion?.let { motion ->
						if (motion != processedMotion) {
							// Only motion names that appear in the mapping are played, and an
							// unknown name does not update processedMotion.
							if (L2dConstant.MotionConfigMapping.getAllMapNames().contains(motion)) {
								Log.d("AttachChatFragment", "收到动作: $motion")
								processedMotion = motion
								val motionRes = L2dConstant.MotionConfigMapping.fromMapName(motion)
								motionRes?.let {
									model?.let { model ->
										Log.d(
											"AttachChatFragment",
											"动作组: ${it.group}, 序号: ${it.number}"
										)
										// The mapping turns the motion name into a group and index
										// that the model can play.
										model.putMotion(it.group, it.number)
									}
								}
							}
						}
					}

					// 处理表情
					chatData.expression?.let { expression ->
						model?.let { modelInstance ->
							if (expression != processedExpression) {
								// Only expression names that the current model defines are
								// applied, and unknown ones are ignored.
								if (modelInstance.expressions.containsKey(expression)) {
									Log.d("AttachChatFragment", "收到表情: $expression")
									processedExpression = expression
									modelInstance.putExpression(expression)
								}
							}
						}
					}

					// 处理文本
					if (chatData.words.length > 0) {
						// View changes happen inside runOnUiThread, and they are dropped if the
						// fragment has no activity.
						activity?.runOnUiThread {
							loadingAnimation?.visibility = View.INVISIBLE
							chatTextView?.text = ""
							Log.d("AttachChatFragment", "收到文本: ${chatData.words}")
							currentChatText = chatData.words
							chatTextView?.text = chatData.words
							chatTextView?.visibility = View.VISIBLE
						}
					}
				} catch (e: Exception) {
					Log.e("AttachChatFragment", "解析消息数据失败: $data", e)
				}
			}

			/**
			 * Re-enables sending once the reply is complete.
			 */
			override fun onEnd(data: String) {
				Log.d("AttachChatFragment", "收到结束事件")
				activity?.runOnUiThread {
					sendButton?.isEnabled = true
					loadingAnimation?.visibility = View.INVISIBLE
					// 不再关闭连接，保持连接以便后续发送新消息
				}
			}

			override fun onError(errorMessage: String) {
				Log.e("AttachChatFragment", "SSE连接错误: $errorMessage")
				ToastUtils.showToast(context, "聊天连接错误: $errorMessage")
				activity?.runOnUiThread {
					sendButton?.isEnabled = true
					loadingAnimation?.visibility = View.INVISIBLE
					// 不再关闭连接，保持连接以便后续发送新消息
				}
			}
		}
	}

	/**
	 * The key is the texture URL from the role data, and an empty key stops the download before
	 * any request is made.
	 */
	private fun downloadTexture(key: String?) {
		if (key.isNullOrEmpty()) {
			Log.e("AttachChatFragment", "下载纹理失败：key为空")
			ToastUtils.showToast(context, "下载纹理失败：key为空")
			return
		}

		Log.d("AttachChatFragment", "开始下载纹理，key: $key")
		// 使用downloadPath进行下载
		val downloadPath = HttpConstants.WALING.FILE.downloadPath
		val body = mapOf("key" to key)

		// 使用内置的方法下载二进制文件
		HttpUtils.downloadBinaryFile(downloadPath, body, null, object : HttpUtils.Companion.HttpCallback {
			override fun onSuccess(data: String?) {
				try {
					if (data.isNullOrEmpty()) {
						Log.d("AttachChatFragment", "纹理下载失败，文件为空")
						return
					}

					Log.d("AttachChatFragment", "纹理下载成功，长度: ${data.length}")
					// The downloaded binary arrives as Base64 text, so it is decoded to raw bytes
					// before being read as an image.
					val bytes = Base64.decode(data, Base64.DEFAULT)

					// 解码并保存图片
					val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
					if (bitmap != null) {
						try {
							// 保存到本地文件，使用动态文件名
							val fileName = textureFileName ?: "live2d_texture_default.png"
							// MODE_PRIVATE replaces any existing file with the same name.
							val fos = context?.openFileOutput(fileName, Context.MODE_PRIVATE)
							if (fos != null) {
								// PNG is lossless, so the quality value 100 has no effect on the
								// result.
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
								fos.flush()
								fos.close()
							}

							// 获取文件路径，使用绝对路径
							val textureFile = context?.getFileStreamPath(textureFileName)
							val textureFilePath = textureFile?.absolutePath

							// 设置自定义纹理路径
							lAppDelegate?.setCustomTexturePath(textureFilePath)
						} catch (e: Exception) {
							Log.e("AttachChatFragment", "保存纹理文件失败", e)
							ToastUtils.showToast(context, "保存纹理文件失败: ${e.message}")
						}
					} else {
						Log.e("AttachChatFragment", "纹理数据解析失败")
						ToastUtils.showToast(context, "纹理数据解析失败")
					}
				} catch (e: Exception) {
					Log.e("AttachChatFragment", "处理纹理数据失败", e)
					ToastUtils.showToast(context, "处理纹理数据失败: ${e.message}")
				}
			}

			override fun onError(errorMessage: String) {
				Log.e("AttachChatFragment", "下载纹理失败: $errorMessage")
				ToastUtils.showToast(context, "下载纹理失败: $errorMessage")
			}
		})
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val view = inflater.inflate(R.layout.fragment_attach_chat, container, false)

		// 获取按钮
		menuButton = view.findViewById(R.id.menu_button)
		menuButton?.setOnClickListener {
			// 显示简约列表页面
			showList()
		}

		// 获取历史按钮
		historyButton = view.findViewById(R.id.history_button)
		historyButton?.setOnClickListener {
			// 显示对话历史记录页面
			showHistory()
		}

		roleNameTextView = view.findViewById(R.id.role_name_text)
		roleArrowIcon = view.findViewById(R.id.role_arrow_icon)
		chatTextView = view.findViewById(R.id.text_display)
		// The text stays hidden until the first words of a reply arrive.
		chatTextView?.visibility = View.INVISIBLE
		messageInput = view.findViewById(R.id.chat_input)
		sendButton = view.findViewById(R.id.send_button)
		chatInputLayout = view.findViewById(R.id.chat_input_layout)
		loadingAnimation = view.findViewById(R.id.loading_animation)

		// 设置输入框焦点监听器，实现动画效果
		messageInput?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus: Boolean ->
			if (hasFocus) {
				chatInputLayout?.startAnimation( // 开始上升动画
					AnimationUtils.loadAnimation(
						context,
						R.anim.keyboard_in
					)
				)
			} else {
				chatInputLayout?.startAnimation(
					AnimationUtils.loadAnimation(
						context,
						R.anim.keyboard_out
					)
				)
			}
		}

		// 设置发送按钮点击事件
		sendButton?.setOnClickListener {
			sendMessage()
		}

		// 获取GLSurfaceView
		glSurfaceView = view.findViewById(R.id.gl_surface_view_attach)
		// GLSurfaceView requires the ES version to be set before setRenderer is called.
		glSurfaceView!!.setEGLContextClientVersion(2) // 设置OpenGL ES上下文版本
		// 设置渲染器
		glRenderer = GLRenderer(lAppDelegate)
		glSurfaceView!!.setRenderer(glRenderer)
		// 设置渲染模式
		glSurfaceView!!.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)

		// Tapping anywhere outside the input hides the keyboard.
		view.setOnClickListener {
			// 隐藏键盘
			hideKeyboard()
		}
		return view
	}

	private fun sendMessage() {
		val text = messageInput?.text?.toString() ?: return

		// 验证输入
		if (text.isBlank()) return

		// 获取角色ID
		// Checked before the input is cleared, so a tap before the role has loaded keeps the text.
		val roleId = roleData?.roleId ?: return

		// 禁用发送按钮
		sendButton?.isEnabled = false

		// 清空输入框
		messageInput?.text?.clear()

		// 隐藏键盘
		hideKeyboard()

		// 显示加载动画，隐藏文本显示框
		chatTextView?.visibility = View.INVISIBLE
		// The spinner stays visible until words arrive, or until the stream ends or fails.
		loadingAnimation?.visibility = View.VISIBLE

		// 发送对话消息
		val chatData = ChatRequestData.createChatMessage(
			roleId = roleId,
			content = text
		)

		// 先取消之前的连接，再重新建立SSE连接
		closeSSEConnection?.run()
		// The previous stream is closed before the new one opens, so only one callback writes to
		// the views.
		closeSSEConnection = null
		closeSSEConnection = HttpUtils.sse(
			HttpConstants.WALING.CHAT.path,
			chatData.toMap(),
			null,
			createSSECallback()
		)
	}

	private fun hideKeyboard() {
		// requireContext throws if the fragment is detached.
		val imm =
			requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		messageInput?.let {
			imm.hideSoftInputFromWindow(it.windowToken, 0)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// 设置角色名称
		roleData?.roleName?.let { roleName ->
			roleNameTextView?.text = roleName
		}

		// 设置点击事件
		val clickListener = View.OnClickListener {
			// Falls back to an empty id when no role has loaded yet.
			val roleId = roleData?.roleId ?: ""

			// 导航到AttachTextFragment
			val attachTextFragment = AttachTextFragment.newInstance(roleId)
			// Adding the transaction to the back stack lets Back return to the chat screen.
			requireActivity().supportFragmentManager.beginTransaction()
				.replace(R.id.fragment_attach_chat, attachTextFragment)
				.addToBackStack(null)
				.commit()
		}

		roleNameTextView?.setOnClickListener(clickListener)
		roleArrowIcon?.setOnClickListener(clickListener)
	}

	override fun onStart() {
		super.onStart()
	}

	override fun onResume() {
		super.onResume()
		glSurfaceView?.onResume() // 恢复GLSurfaceView
		// LAppDelegate未激活时重新启动并设置纹理
		if (lAppDelegate != null && !lAppDelegate!!.isActive()) {
			lAppDelegate?.onStart()
			// 设置自定义纹理路径
			if (roleData != null && !roleData?.texture?.url.isNullOrBlank()) {
				val textureFile = context?.getFileStreamPath(textureFileName)
				val textureFilePath = textureFile?.absolutePath
				// 检查文件是否存在
				if (textureFilePath != null && File(textureFilePath).exists()) {
					// The texture path is set through a post, so it runs after the delegate has
					// started.
					glSurfaceView?.post {
						lAppDelegate?.setCustomTexturePath(textureFilePath)
					}
				}
			}
		}
		// Runs on every resume, so returning to the screen opens a new stream once the role is
		// known.
		connectToChat()
	}

	override fun onPause() {
		super.onPause()

		// The GL view is paused first, then pending texture loads are cleared, and then the
		// delegate is stopped.
		glSurfaceView?.onPause() // 暂停GLSurfaceView

		lAppDelegate?.view?.clearTextureLoadTasks()

		lAppDelegate?.onStop()

	}

	override fun onStop() {
		super.onStop()
		// 正常stop生命周期，取消SSE请求
		closeSSEConnection?.run()
		closeSSEConnection = null
	}

	override fun onDestroy() {
		super.onDestroy()
		// The delegate is destroyed first, and then the current model's expression consumer is
		// stopped.
		lAppDelegate?.onDestroy()
		// 停止模型的表情消费者线程
		lAppLive2DManager?.let { manager ->
			manager.getModel(manager.currentModel)
				?.stopExpressionConsumer()
		}
	}

	//如果数据为空，跳转到CreateActivity
	private fun navigateToCreateActivity() {
		// The method returns without action if the fragment is no longer attached to an activity.
		val activity = getActivity() ?: return
		activity.runOnUiThread {
			val intent = Intent(getActivity(), CreateActivity::class.java)
			startActivity(intent)
			// The chat activity finishes after CreateActivity starts, so Back does not return to a
			// screen without a role.
			getActivity()?.finish()
		}
	}

	// 显示简约列表页面
	private fun showList() {
		val listFragment = AttachListFragment()
		requireActivity().supportFragmentManager.beginTransaction()
			.replace(R.id.fragment_attach_chat, listFragment)
			.addToBackStack(null)
			.commit()
	}

	// 显示对话历史记录页面
	private fun showHistory() {
		// Falls back to empty strings when no role has loaded.
		val roleId = roleData?.roleId ?: ""
		val roleName = roleData?.roleName ?: ""
		val historyFragment = AttachHistoryFragment.newInstance(roleId, roleName)
		requireActivity().supportFragmentManager.beginTransaction()
			.replace(R.id.fragment_attach_chat, historyFragment)
			.addToBackStack(null)
			.commit()
	}
}
