/*
 * Groups sample rate, channel, format and bytes per sample (default 2).
 */
package com.evvonia.cherrysip.others

import com.evvonia.cherrysip.Api

data class AudioParams(
    val sampleRate: Int,
    val channel: Int,
    val fmt: Api.AudioFormat,
    val bytePerSample: Int = 2
)
