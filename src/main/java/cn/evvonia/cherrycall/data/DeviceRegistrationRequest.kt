package cn.evvonia.cherrycall.data

/**
 * 设备注册请求参数
 */
data class DeviceRegistrationRequest(
    val name: String,
    val userId: String,
    val type: String,
    val identifier: String,
    val params: DeviceRegistrationParams
)
