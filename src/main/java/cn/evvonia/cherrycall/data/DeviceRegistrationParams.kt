package cn.evvonia.cherrycall.data

/**
 * 参数类 - 表示params字段
 */
data class DeviceRegistrationParams(
    val token: String,
    val topic: String,
    val development: Boolean
)
