/*
 * A mutable data holder for video session settings. Defaults are 30 fps for both encode and
 * decode, HEVC, and a bit rate of 4 * 1024 * 1024 = 4194304.
 */
package com.evvonia.cherrysip.codec

import android.view.TextureView

data class VideoConfig(
    var width: Int,
    var height: Int,
    var encodeFrameRate: Int = 30,
    var decodeFrameRate: Int = 30,
    var encodeFrameInterval: Int = 2,
    var encodeBitRate: Int = 4 * 1024 * 1024,
    var localSurfaceTop: Boolean = true,
    var localVideoEncoding: Boolean = true,
    var mimeType: String = "video/hevc",//video/avc; video/hevc
    var profile: String = "bp",
    var profile_level: Int = 5,
    var previewView: TextureView? = null,
    var textureViews: List<TextureView> = ArrayList()
)
