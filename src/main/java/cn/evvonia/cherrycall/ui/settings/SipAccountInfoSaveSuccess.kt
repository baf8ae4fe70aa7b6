/*
 * Shows a short toast with the save message, then closes the account info activity.
 */
package cn.evvonia.cherrycall.ui.settings

import android.content.Context
import android.widget.Toast

internal fun showSaveSuccess(context: Context, saveSuccessMsg: String, activity: SipAccountInfoActivity) {
    Toast.makeText(context, saveSuccessMsg, Toast.LENGTH_SHORT).show()
    activity.finish()
}
