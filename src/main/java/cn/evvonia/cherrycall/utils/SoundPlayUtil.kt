/*
 * Keeps one looping MediaPlayer loaded from a bundled asset, so init must run before playback.
 * playIncomingMusic prepares and starts the player, and stopMusic stops it. Errors are printed
 * rather than thrown.
 */
package cn.evvonia.cherrycall.utils

import android.content.Context
import android.media.MediaPlayer

object SoundPlayUtil {

    private var mediaPlayer: MediaPlayer? = null

    fun init(context: Context) {
        try {
            // 获取音频文件的AssetFileDescriptor
            val descriptor = context.assets.openFd("cherrycall_ring.wav")
            val player = MediaPlayer()
            player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            player.isLooping = true;
            mediaPlayer = player

            // 关闭AssetFileDescriptor
            descriptor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun playIncomingMusic() {
       try{
           logD("播放来电铃声 -> $mediaPlayer")
           // Prepare runs on every play because a stopped MediaPlayer must be prepared again
           // before start.
           mediaPlayer?.prepare()
           mediaPlayer?.start()
       }catch (e : Exception){
           e.printStackTrace()
       }
    }

    fun stopMusic() {
       logD("停止来电铃声 -> $mediaPlayer")
       mediaPlayer?.stop()
    }


}
