/*
 * Listener contract told when a screen-share source starts, with its Surface, and stops.
 */
package com.evvonia.cherrysip.screencapture

import android.view.Surface

interface CallScreenShareEvent {
    fun onScreenShareSourceStart(surface: Surface)
    fun onScreenShareSourceStop()
}
