package com.android.waling.l2d;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs on the GL thread and hands surface creation, size changes and every frame to the delegate.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
    private final LAppDelegate delegate;

    public GLRenderer(LAppDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        delegate.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        delegate.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        delegate.run();
    }
}
