/*
 * Draws one contact row: a generic avatar, the phone number above the name, the description pushed
 * to the trailing edge, a small round button and a divider below. Tapping the row or the button
 * starts ContactInfoActivity, passing the contact's id, phone and name as intent extras. The
 * composable only reads from the ContactsBean it is given and holds no state of its own.
 */
package cn.evvonia.cherrycall.ui.contacts

import android.content.Intent
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.data.ContactsBean
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme

@Composable
fun ContactsItem(bean: ContactsBean) {
    // LocalActivity.current is nullable. When no Activity hosts this composition, the safe calls
    // below make both click handlers do nothing.
    val context = LocalActivity.current
    Column {
        Row (
            modifier = Modifier
                .height(70.dp)
                .fillMaxWidth()
                .padding(horizontal = 13.dp)
                .clickable {
                    context?.let {
                        // The extras are looked up by these string keys, so ContactInfoActivity
                        // must read "contactId", "contactNumber" and "contactName" with exactly
                        // the same spelling.
                        val intent = Intent(it, ContactInfoActivity::class.java)
                        intent.putExtra("contactId", bean.id)
                        intent.putExtra("contactNumber", bean.phone)
                        intent.putExtra("contactName", bean.name)
                        it.startActivity(intent)
                    }
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar is a fixed resource, so every contact shows the same image whatever the
            // bean holds.
            Image(
                modifier = Modifier.size(32.dp),
                bitmap = ImageBitmap.imageResource(R.mipmap.icon_account),
                contentDescription = "header"
            )

            Spacer(modifier = Modifier.width(10.dp))

            // The phone number is the bold 16sp heading line and the name is the smaller grey line
            // beneath it.
            Column {
                Text(
                    text = bean.phone,
                    color = colorResource(R.color.black_333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 16.sp
                )

                Spacer(modifier = Modifier.height(2.dp))

                Text(
                    text = bean.name,
                    color = colorResource(R.color.gray_9498B0),
                    fontSize = 12.sp,
                    lineHeight = 12.sp
                )
            }

            // Weight 1f takes all the width left over in the Row, which pushes the description and
            // the button against the end padding. Long phone or name text shrinks this gap toward
            // zero.
            Spacer(modifier = Modifier.weight(1f))

            Text(
                text = bean.description,
                color = colorResource(R.color.gray_9498B0),
                fontSize = 12.sp,
                lineHeight = 12.sp
            )

            Spacer(modifier = Modifier.width(5.dp))

            // This button opens the same screen with the same extras as tapping the row. With an
            // empty content slot, a 20dp size and a 10dp corner radius (half of 20dp), it draws as
            // a plain grey circle.
            CustomButton(
                backgroundColor = Color(0xFFE8E8E8),
                modifier = Modifier.size(20.dp),
                onClick = {
                    context?.let {
                        val intent = Intent(it, ContactInfoActivity::class.java)
                        intent.putExtra("contactId", bean.id)
                        intent.putExtra("contactNumber", bean.phone)
                        intent.putExtra("contactName", bean.name)
                        it.startActivity(intent)
                    }
                },
                shape = RoundedCornerShape(10.dp)
            ) {

            }
        }

        // The divider uses the same 13dp horizontal padding as the row, so its ends line up with
        // the row's content.
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.gray_F1F3F6),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 13.dp)
        )
    }
}

/**
 * Renders the row inside CherryCallTheme with sample values, so the layout can be checked without
 * real contact data.
 */
@Preview(showBackground = true)
@Composable
fun ContactsItemPreview() {
    CherryCallTheme {
        ContactsItem(ContactsBean(name = "xxxxx", phone = "139xxxxxxxxxx", description = "xxxxxx"))
    }
}
