package com.evvonia.cherrysip.grafika.gles

import android.opengl.EGL14
import android.opengl.EGLSurface

/**
 * An EGL surface of an EglCore; the EglCore must outlive it.
 */
abstract class EglSurfaceBase(eglCore: EglCore?) {
    protected val eglCore: EglCore = requireNotNull(eglCore) { "EglCore is null" }
    protected var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    fun makeCurrent() = eglCore.makeCurrent(eglSurface)

    fun swapBuffers(): Boolean = eglCore.swapBuffers(eglSurface)

    fun setPresentationTime(nsecs: Long) = eglCore.setPresentationTime(eglSurface, nsecs)

    fun getWidth(): Int = eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH)

    fun getHeight(): Int = eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT)

    open fun release() {
        eglCore.releaseSurface(eglSurface)
        eglSurface = EGL14.EGL_NO_SURFACE
    }
}
