/*
 * Gson model for the channel uuid lookup: list, total, code.
 */
package cn.evvonia.cherrycall.data

data class ChannelUuidsBean(
    val uuids: List<ChannelUuidBean>? = null,
    val total: Int = 0,
    val code: Int = 0,
)
