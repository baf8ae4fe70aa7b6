/*
 * Shows a modal form for entering a contact's name, phone, a two-way gender choice and a two-way
 * visibility choice, and keeps each value in local Compose state. A dimmed full-screen backdrop
 * centers a white card that fills 80% of the width and 40% of the height. Inside the card, text
 * fields and pairs of icon toggles are stacked in a scrollable column. Cancel writes false to the
 * view model's showContactEditDialog flag, and confirm passes the four current values to
 * addOneContact. The dialog never reads view model state, so the caller decides when it is on
 * screen.
 */
package cn.evvonia.cherrycall.ui.contacts

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.components.BorderButton
import cn.evvonia.cherrycall.ui.components.ConfirmButton
import cn.evvonia.cherrycall.ui.components.ContentItemView
import cn.evvonia.cherrycall.ui.home.HomeViewModel
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme

/**
 * Draws the whole dialog from four local states and calls into the view model only from the two
 * buttons at the bottom.
 */
@Composable
fun EditContactDialog(viewModel: HomeViewModel) {
    // Because remember ties these states to this call site, they survive recomposition but are
    // lost when the dialog leaves composition. Reopening it therefore starts with blank text and
    // both toggles set to true.
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // One boolean drives both gender options. True shows male as selected and false shows female,
    // so exactly one icon is ever marked.
    val isBoy = remember { mutableStateOf(true) }
    // Follows the same pattern as isBoy: true marks the private option and false marks the public
    // one.
    val isPrivate = remember { mutableStateOf(true) }
    // Lets the form scroll inside the fixed-height card when its content is taller than the space
    // left after padding.
    val scrollState = rememberScrollState()

    // 0x66000000 is black with alpha 0x66, which is 102 of 255 or about 40% opacity, so the screen
    // behind stays faintly visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Color(0x66000000))
            // swallows clicks so they do not reach the content behind the dialog
            .clickable {  },
        contentAlignment = Alignment.Center
    ) {
        // The fractions are taken from the full-screen Box. On a screen 400dp wide and 800dp tall,
        // the card is 320dp by 320dp.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .fillMaxHeight(0.4f),
            shape = RoundedCornerShape(10.dp),
            color = Color.White,
            shadowElevation = 3.dp
        ) {
            // Padding comes before verticalScroll, so the 30dp/25dp inset stays fixed while the
            // content scrolls inside it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 30.dp, vertical = 25.dp)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The field is controlled: it shows name.value and writes each edit back through
                // onInputChange. Without that write-back, typed characters would not appear,
                // because the text comes only from this state.
                ContentItemView(
                    modifier = Modifier.height(30.dp),
                    title = stringResource(R.string.label_name),
                    hint = stringResource(R.string.hint_contact_name),
                    text = name.value,
                    onInputChange = { name.value = it }
                )

                Spacer(modifier = Modifier.height(10.dp))
                // Uses the same controlled pattern as the name field. The phone text is kept as a
                // raw string, with no filtering or format check.
                ContentItemView(
                    modifier = Modifier.height(30.dp),
                    title = stringResource(R.string.label_phone),
                    hint = stringResource(R.string.hint_contact_phone),
                    text = phone.value,
                    onInputChange = { phone.value = it }
                )

                Spacer(modifier = Modifier.height(10.dp))
                // Label on the left, then two fixed 50dp option groups on the right, all held to
                // the same 30dp height as the fields above.
                Row(
                    modifier = Modifier
                        .height(30.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        stringResource(R.string.label_gender), color = colorResource(
                            id = R.color.black_4C5061
                        ), fontSize = 12.sp, lineHeight = 12.sp
                    )
                    // The weighted spacer takes all leftover width, which pushes both option
                    // groups to the row's right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    Row(
                        modifier = Modifier.width(50.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The icon is chosen from isBoy on each recomposition. Only the 12dp icon
                        // handles clicks, not the label beside it. Clicking an option that is
                        // already selected writes the same value and changes nothing.
                        Image(
                            bitmap = ImageBitmap.imageResource(id = if (isBoy.value) R.mipmap.icon_selected else R.mipmap.icon_unselect),
                            contentDescription = "",
                            modifier = Modifier
                                .size(12.dp)
                                .clickable { isBoy.value = true }
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            stringResource(R.string.gender_male), color = colorResource(
                                id = R.color.black_4C5061
                            ), fontSize = 9.sp, lineHeight = 9.sp
                        )
                    }
                    Spacer(modifier = Modifier.width(20.dp))
                    Row(
                        modifier = Modifier.width(50.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The resource mapping is the reverse of the male icon. With isBoy false
                        // this one shows selected and the male one shows unselected.
                        Image(
                            bitmap = ImageBitmap.imageResource(id = if (isBoy.value) R.mipmap.icon_unselect else R.mipmap.icon_selected),
                            contentDescription = "",
                            modifier = Modifier
                                .size(12.dp)
                                .clickable { isBoy.value = false }
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            stringResource(R.string.gender_female), color = colorResource(
                                id = R.color.black_4C5061
                            ), fontSize = 9.sp, lineHeight = 9.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    modifier = Modifier
                        .height(30.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The visibility row copies the gender row's layout so that the labels and
                    // option groups line up vertically.
                    Text(
                        stringResource(R.string.label_visibility), color = colorResource(
                            id = R.color.black_4C5061
                        ), fontSize = 12.sp, lineHeight = 12.sp
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Row(
                        modifier = Modifier.width(50.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Selected when isPrivate is true. Clicking sets it true, which turns the
                        // public icon next to it to unselected.
                        Image(
                            bitmap = ImageBitmap.imageResource(id = if (isPrivate.value) R.mipmap.icon_selected else R.mipmap.icon_unselect),
                            contentDescription = "",
                            modifier = Modifier
                                .size(12.dp)
                                .clickable { isPrivate.value = true }
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            stringResource(R.string.visibility_private), color = colorResource(
                                id = R.color.black_4C5061
                            ), fontSize = 9.sp, lineHeight = 9.sp
                        )
                    }
                    Spacer(modifier = Modifier.width(20.dp))
                    Row(
                        modifier = Modifier.width(50.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Selected when isPrivate is false. Clicking sets it false, which moves
                        // the mark away from the private icon.
                        Image(
                            bitmap = ImageBitmap.imageResource(id = if (isPrivate.value) R.mipmap.icon_unselect else R.mipmap.icon_selected),
                            contentDescription = "",
                            modifier = Modifier
                                .size(12.dp)
                                .clickable { isPrivate.value = false }
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            stringResource(R.string.visibility_public), color = colorResource(
                                id = R.color.black_4C5061
                            ), fontSize = 9.sp, lineHeight = 9.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.weight(1f))
                // Two fixed 100dp by 25dp buttons with a 15dp gap, 215dp in total, centered in the
                // column.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel only lowers the visibility flag and does not reset the local fields.
                    // Any reset comes from the dialog leaving composition.
                    BorderButton(
                        modifier = Modifier.size(width = 100.dp, height = 25.dp),
                        text = stringResource(R.string.btn_cancel),
                        onClick = { viewModel.showContactEditDialog.value = false }
                    )
                    Spacer(modifier = Modifier.width(15.dp))
                    // Confirm forwards the current values exactly as they are, including empty
                    // strings. It does not change showContactEditDialog itself, so any closing
                    // after a save is left to addOneContact or the caller.
                    ConfirmButton(
                        modifier = Modifier.size(width = 100.dp, height = 25.dp),
                        text = stringResource(R.string.btn_confirm),
                        onConfirm = {
                            viewModel.addOneContact(name.value, phone.value, isBoy.value, isPrivate.value)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Composes only CherryCallTheme with an empty body. EditContactDialog is not called here, since it
 * needs a HomeViewModel instance.
 */
@Preview
@Composable
fun PreviewEditContactDialog() {
    CherryCallTheme { }
}
