package cn.evvonia.cherrycall.data

/**
 * Description：调用通用webapi返回信息
 */
data class CommonBean(
        val state: String
)
