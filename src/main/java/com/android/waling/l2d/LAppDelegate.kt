package com.android.waling.l2d

import android.app.Activity
import android.opengl.GLES20
import com.live2d.sdk.cubism.framework.CubismFramework

/**
 * One per GL surface. expressionConsumer is true for the chat model, which switches motions and
 * expressions as replies arrive (it runs an expression consumer thread), and false for the create
 * preview, which only shows the texture being designed.
 */
class LAppDelegate(val activity: Activity, private val expressionConsumer: Boolean) {
    val textureManager = LAppTextureManager()
    val view = LAppView()
    val live2DManager = LAppLive2DManager(this)

    @Volatile
    private var customTexturePath: String? = null

    @Volatile
    private var active = false

    /**
     * The image at this path replaces texture 0 of the model: at once (through a texture task) when
     * the model is up, else when the model is loaded.
     */
    fun setCustomTexturePath(path: String?) {
        customTexturePath = path
        if (path != null && live2DManager.getModel(0) != null) {
            applyCustomTexture(path)
        }
    }

    private fun applyCustomTexture(path: String) {
        textureManager.loadTextureOnGlThread(path, this, object : LAppTextureManager.TextureLoadCallback {
            override fun onTextureLoaded(textureInfo: LAppTextureManager.TextureInfo) {
                live2DManager.getModel(0)?.renderer?.bindTexture(0, textureInfo.id)
            }

            override fun onTextureLoadFailed(filePath: String, errorMessage: String) {
                CubismFramework.coreLogFunction("Custom texture not loaded: $filePath, $errorMessage")
            }
        })
    }

    fun isActive(): Boolean = active

    fun onStart() {
        CubismFramework.startUp()
        active = true
    }

    fun onStop() {
        active = false
    }

    fun onDestroy() {
        active = false
        view.clearTextureLoadTasks()
        live2DManager.releaseAllModel()
    }

    fun onSurfaceCreated() {
        live2DManager.loadModel(expressionConsumer)
        customTexturePath?.let { applyCustomTexture(it) }
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    fun run() {
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        view.runTextureLoadTasks()
        live2DManager.onUpdate()
    }
}
