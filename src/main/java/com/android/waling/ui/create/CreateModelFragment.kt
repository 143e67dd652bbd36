/*
 * Hosts a continuously rendering GLSurfaceView whose GLRenderer draws through an LAppDelegate that
 * this fragment creates and drives through its lifecycle. The next-step button asks the
 * activity-scoped CreateSharedViewModel to save the texture. It watches the result and moves to
 * the text step only when the custom texture file exists and is non-empty. Pausing also requests a
 * save unless one is already in progress. The companion exposes the latest instance's delegate
 * through a weak reference, and a flag that is false from onCreate until onStop completes.
 */
package com.android.waling.ui.create

import android.opengl.GLSurfaceView
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.android.waling.CreateActivity
import com.android.waling.R
import com.android.waling.l2d.GLRenderer
import com.android.waling.l2d.LAppDelegate
import com.android.waling.ui.create.viewmodel.CreateSharedViewModel
import java.io.File
import java.lang.ref.WeakReference

class CreateModelFragment : Fragment() {

    private var glSurfaceView: GLSurfaceView? = null
    private lateinit var glRenderer: GLRenderer
    private var lAppDelegate: LAppDelegate? = null
    private lateinit var sharedViewModel: CreateSharedViewModel

    companion object {
        /**
         * Returns null before any onCreate or after the fragment is collected. Each onCreate
         * replaces the reference, so this follows the most recently created fragment.
         */
        val lAppDelegate: LAppDelegate?
            get() = fragmentInstance?.get()?.lAppDelegate

        // 提供状态查询方法
        @Volatile  // 确保多线程可见性
        var isStopCompleted: Boolean = true

        // 使用WeakReference避免内存泄漏
        private var fragmentInstance: WeakReference<CreateModelFragment>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared here and set again only at the end of onStop.
        isStopCompleted = false

        lAppDelegate = LAppDelegate(requireActivity(), false)
        fragmentInstance = WeakReference(this)

        // 获取共享ViewModel
        sharedViewModel = ViewModelProvider(requireActivity())[CreateSharedViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_create_model, container, false)
        glSurfaceView = view.findViewById(R.id.gl_surface_view)

        // GLSurfaceView needs setEGLContextClientVersion to be called before setRenderer, and
        // glRenderer must be created here before setRenderer uses it.
        glSurfaceView!!.apply {
            setEGLContextClientVersion(2)
            glRenderer = GLRenderer(lAppDelegate)
            setRenderer(glRenderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }

        // 设置下一步按钮，点击后保存纹理
        view.findViewById<Button>(R.id.next_step_button).setOnClickListener {
            saveCurrentTextureToDisk()
        }

        return view
    }

    /**
     * Each click that passes the guard adds an observer, and the observer removes every observer
     * for this view lifecycle after its first result.
     */
    private fun saveCurrentTextureToDisk() {
        // 防止重复触发，如果正在保存则直接返回
        if (sharedViewModel.isSaving.value == true) {
            Log.d("CreateModelFragment", "已有保存操作正在进行中，避免重复操作")
            return
        }

        // 请求保存纹理
        sharedViewModel.requestSaveTexture()

        // 观察保存结果并保持观察直到操作完成
        sharedViewModel.textureSaveResult.observe(viewLifecycleOwner) { success ->
            if (success) {
                // 保存成功，显示下一步UI
                Log.d("CreateModelFragment", "成功保存纹理到磁盘")

                // 在成功回调中额外验证文件是否存在且有效
                val texturePath = CreateSelectFragment.getCustomTexturePath(requireContext())
                // A null path gives a null file, which falls through to the error toast.
                val textureFile = texturePath?.let { File(it) }

                // A success result alone is not enough, because an existing but empty file is also
                // treated as a failure.
                if (textureFile != null && textureFile.exists() && textureFile.length() > 0) {
                    // 文件已完全写入，可以安全进入下一步
                    Log.d("CreateModelFragment", "纹理文件已完全写入: ${textureFile.length()} 字节")
                    (requireActivity() as? CreateActivity)?.showTextFragment()
                } else {
                    // 文件不完整或不存在，显示错误
                    Log.e("CreateModelFragment", "纹理文件未完全写入或不存在")
                    Toast.makeText(requireContext(), "保存设计失败，请重试", Toast.LENGTH_SHORT).show()
                }

            } else {
                // 保存失败
                Log.e("CreateModelFragment", "保存纹理到磁盘失败")
                Toast.makeText(requireContext(), "保存设计失败，请重试", Toast.LENGTH_SHORT).show()

            }

            // 观察完成后移除观察者
            sharedViewModel.textureSaveResult.removeObservers(viewLifecycleOwner)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        sharedViewModel.resetSaveTextureRequest()
        // The texture path is handed over before the delegate's onStart, so the delegate already
        // has it when it starts.
        lAppDelegate?.setCustomTexturePath(CreateSelectFragment.getCustomTexturePath(requireContext()))
        lAppDelegate?.onStart()
        glSurfaceView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        glSurfaceView?.onPause()
        // Leaving the screen asks for a save, but only when no save is already running.
        if (sharedViewModel.isSaving.value != true) {
            sharedViewModel.requestSaveTexture()
        }
        lAppDelegate?.onStop()
    }

    override fun onStop() {
        super.onStop()
        isStopCompleted = true
        Log.d("CreateModelFragment", "onStop completed")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the delegate created in onCreate.
        lAppDelegate?.onDestroy()
    }
}
