package com.evvonia.cherrysip.grafika.gles

import android.view.Surface

/**
 * An EGL window surface on a Surface (e.g. a MediaCodec input surface). With releaseSurface the
 * Surface is released together with it.
 */
class WindowSurface(eglCore: EglCore?, surface: Surface, private val releaseSurface: Boolean) :
    EglSurfaceBase(eglCore) {
    private var surface: Surface? = surface

    init {
        eglSurface = this.eglCore.createWindowSurface(surface)
    }

    override fun release() {
        super.release()
        if (releaseSurface) surface?.release()
        surface = null
    }
}
