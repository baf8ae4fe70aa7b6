package cn.evvonia.cherrycall.ui.dial

/**
 * Declaration order sets each ordinal, so reordering changes ordinal and compareTo results.
 */
enum class CallStatus {
    IDLE,          // 空闲状态
    DIALING,       // 正在拨号
    INCOMING,      // 来电中
    CONNECTED,     // 已接通
    ON_HOLD,       // 保留
    ENDED,          // 已结束
}
