/*
 * Lets a GLSurfaceView be created in code or inflated from XML; performClick only delegates to the
 * superclass.
 */
package com.android.waling.ui.attach

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet

class CustomGLSurfaceView : GLSurfaceView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun performClick(): Boolean {
        return super.performClick()
    }
}
