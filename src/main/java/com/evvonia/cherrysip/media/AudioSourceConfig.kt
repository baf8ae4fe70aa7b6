/*
 * Holds the five audio stream values that AudioSourceConfigParser reads from JSON.
 */
package com.evvonia.cherrysip.media

data class AudioSourceConfig(
    val srate: Int,
    val ch: Int,
    val ptime: Int,
    val fmt: Int,
    val duration: Long
)
