/*
 * Carries width, height and frame rate as one immutable value.
 */
package com.evvonia.cherrysip.others

data class DecoderInfo(val width: Int, val height: Int, val frameRate: Int)
