package cn.evvonia.cherrycall.ui.contacts

/**
 * Fills a (Boolean) -> Unit parameter when the outcome is not needed.
 */
internal object NoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // The result is ignored.
    }
}
