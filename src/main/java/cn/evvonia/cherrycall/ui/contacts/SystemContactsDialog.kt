package cn.evvonia.cherrycall.ui.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.components.BorderButton
import cn.evvonia.cherrycall.ui.components.ConfirmButton
import cn.evvonia.cherrycall.ui.home.HomeViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists the phone's contacts (READ_CONTACTS) and adds the checked ones to the platform phone book
 * through HomeViewModel.addOneContact, as male and private like the add-contact dialog's defaults.
 * The HomeViewModel is the hosting activity's own instance.
 */
@Composable
fun SystemContactsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current as ComponentActivity
    val viewModel: HomeViewModel = viewModel(activity)
    val hasPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission.value = granted
    }
    // null while the contacts are being read.
    val contacts = remember { mutableStateOf<List<SystemContact>?>(null) }
    val selected = remember { mutableStateListOf<SystemContact>() }
    val syncCompleteMsg = stringResource(R.string.msg_sync_complete)

    // Asks for the permission once; a refusal leaves the message shown until the dialog is closed.
    LaunchedEffect(hasPermission.value) {
        if (hasPermission.value) {
            contacts.value = withContext(Dispatchers.IO) { readSystemContacts(context) }
        } else {
            permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.title_system_contacts)) },
        text = {
            val list = contacts.value
            when {
                !hasPermission.value -> Text(stringResource(R.string.msg_contacts_permission_required))
                list == null -> CircularProgressIndicator(color = colorResource(R.color.blue_0075bf))
                list.isEmpty() -> Text(stringResource(R.string.msg_no_contacts))
                else -> LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    items(list) { contact ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    if (selected.contains(contact)) selected.remove(contact) else selected.add(contact)
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                bitmap = ImageBitmap.imageResource(id = if (selected.contains(contact)) R.mipmap.icon_selected else R.mipmap.icon_unselect),
                                contentDescription = "",
                                modifier = Modifier.size(12.dp)
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Column {
                                Text(
                                    text = contact.name,
                                    color = colorResource(R.color.black_333333),
                                    fontSize = 14.sp
                                )
                                Text(
                                    text = contact.phone,
                                    color = colorResource(R.color.gray_9498B0),
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            ConfirmButton(
                modifier = Modifier.size(width = 100.dp, height = 25.dp),
                text = stringResource(R.string.btn_confirm),
                onConfirm = {
                    selected.forEach { viewModel.addOneContact(it.name, it.phone, true, true) }
                    if (selected.isNotEmpty()) {
                        viewModel.showToastMsg(syncCompleteMsg)
                    }
                    onDismiss()
                }
            )
        },
        dismissButton = {
            BorderButton(
                modifier = Modifier.size(width = 100.dp, height = 25.dp),
                text = stringResource(R.string.btn_cancel),
                onClick = onDismiss
            )
        }
    )
}

/**
 * Every phone number of every contact, as (display name, number); equal pairs are kept once.
 */
private fun readSystemContacts(context: Context): List<SystemContact> {
    val list = mutableListOf<SystemContact>()
    context.contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        ),
        null,
        null,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            val name = cursor.getString(0) ?: ""
            val phone = (cursor.getString(1) ?: "").replace(" ", "").replace("-", "")
            if (phone.isNotEmpty()) {
                list.add(SystemContact(name, phone))
            }
        }
    }
    return list.distinct()
}
