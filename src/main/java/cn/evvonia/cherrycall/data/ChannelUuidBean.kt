/*
 * Gson model pairing a number with its channel uuid.
 */
package cn.evvonia.cherrycall.data

data class ChannelUuidBean(
    val number: String? = null,
    val uuid: String? = null,
)
