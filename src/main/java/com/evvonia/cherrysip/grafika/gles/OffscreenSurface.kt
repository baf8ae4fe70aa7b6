package com.evvonia.cherrysip.grafika.gles

/**
 * An EGL pbuffer surface of the given size.
 */
class OffscreenSurface(eglCore: EglCore?, width: Int, height: Int) : EglSurfaceBase(eglCore) {
    init {
        eglSurface = this.eglCore.createOffscreenSurface(width, height)
    }
}
