package cn.evvonia.cherrycall.verto

/**
 * One recognized line from an ai.asr channel; isSelf marks which party said it.
 */
data class TranslationMessage(
    val text: String,
    val isSelf: Boolean // true: 本人, false: 对方
)
