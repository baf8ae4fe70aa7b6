/*
 * Carries width, height, frame rate and bit rate as one immutable value.
 */
package com.evvonia.cherrysip.others

data class EncoderInfo(val width: Int, val height: Int, val frameRate: Int, val bitRate: Int)
