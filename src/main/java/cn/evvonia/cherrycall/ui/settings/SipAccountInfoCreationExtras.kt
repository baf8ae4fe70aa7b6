/*
 * Supplies ViewModel creation extras from the given producer, or from the activity's defaults when
 * that producer is null.
 */
package cn.evvonia.cherrycall.ui.settings

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class SipAccountInfoCreationExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke() = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
