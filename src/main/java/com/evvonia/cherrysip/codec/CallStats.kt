package com.evvonia.cherrysip.codec

data class CallStats(
  val tx_bitrate: Float = 0f,
  val rx_bitrate: Float = 0f,
  val tx_avg_bitrate: Float = 0f,
  val rx_avg_bitrate: Float = 0f,
  val tx_send: Int = 0,
  val tx_lost: Int = 0,
  val rx_sent: Int = 0,
  val rx_lost: Int = 0,
  val tx_jitter: Float = 0f,
  val rx_jitter: Float = 0f
) {
  companion object {
    /**
     * Parses a String representation of call statistics into a CallStats object.
     *
     * The string holds five comma-separated parts, each with two space-separated values:
     * tx_bitrate rx_bitrate, tx_avg_bitrate rx_avg_bitrate, tx_send rx_sent, tx_lost rx_lost, tx_jitter rx_jitter
     *
     * @param statsString The String containing the call statistics.
     * @return A CallStats object if parsing is successful, or null otherwise.
     */
    fun parseCallStats(statsString: String?): CallStats? {
      if (statsString.isNullOrEmpty()) {
        println("Error: Input string is null or empty.")
        return null
      }

      try {
        val parts = statsString.split(',')

        if (parts.size != 5) {
          println("Error: String does not have 5 main parts separated by commas. Found ${parts.size}.")
          return null
        }

        // We extract the values based on their position within each part.
        val txBitrate = parts[0].split(' ')[0].toFloat()
        val rxBitrate = parts[0].split(' ')[1].toFloat()

        val txAvgBitrate = parts[1].split(' ')[0].toFloat()
        val rxAvgBitrate = parts[1].split(' ')[1].toFloat()

        val txSend = parts[2].split(' ')[0].toInt()
        val rxSent = parts[2].split(' ')[1].toInt()

        val txLost = parts[3].split(' ')[0].toInt()
        val rxLost = parts[3].split(' ')[1].toInt()

        val txJitter = parts[4].split(' ')[0].toFloat()
        val rxJitter = parts[4].split(' ')[1].toFloat()

        return CallStats(
          tx_bitrate = txBitrate,
          rx_bitrate = rxBitrate,
          tx_avg_bitrate = txAvgBitrate,
          rx_avg_bitrate = rxAvgBitrate,
          tx_send = txSend,
          rx_sent = rxSent,
          tx_lost = txLost,
          rx_lost = rxLost,
          tx_jitter = txJitter,
          rx_jitter = rxJitter
        )
      } catch (e: Exception) {
        // Catch any parsing errors (e.g., NumberFormatException for toFloat/toInt)
        println("Failed to parse CallStats string: '$statsString'. Error: ${e.message}")
        e.printStackTrace()
        return null
      }
    }
  }
}
