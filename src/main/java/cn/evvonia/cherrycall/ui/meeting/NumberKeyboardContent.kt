/*
 * Draws an in-call keypad whose state lives with the caller. The field shows textFieldContent, and
 * each key only reports its label through onNumberClick, so appending digits or sending them is
 * the caller's job. The caller's modifier sizes the key grid, and the grid's rows share that
 * height evenly.
 */
package cn.evvonia.cherrycall.ui.meeting

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.components.DialTextField
import cn.evvonia.cherrycall.ui.dial.dialKeyRows

/**
 * 通话中的拨号键盘：顶部一行输入框和关闭按钮，下方 4×3 数字键。
 */
@Composable
fun NumberKeyboardContent(
    textFieldContent: MutableState<String>,
    textFieldContentTmp: MutableState<TextFieldValue>,
    modifier: Modifier,
    onClose: () -> Unit,
    textColor: Color,
    onNumberClick: (String) -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // 输入行：已按下的号码，右侧关闭
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Takes the rest of the row beside the 30dp close icon; the string goes in as a value,
            // while textFieldContentTmp goes in as the holder itself.
            DialTextField(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                content = textFieldContent.value,
                placeholder = stringResource(R.string.hint_keypad),
                fontSize = 24.sp,
                color = textColor,
                textFieldValue = textFieldContentTmp
            )
            // Only calls onClose; hiding the keypad is left to the caller.
            Image(bitmap = ImageBitmap.imageResource(R.mipmap.icon_close),
                contentDescription = null,
                modifier = Modifier
                    .size(30.dp)
                    .clickable { onClose() }
            )
        }
        // 数字键：每行、每键平分可用空间
        Column(modifier = modifier) {
            // Each row gets weight 1f of the height the caller's modifier allows; with four rows
            // in 320dp, each row is 80dp tall.
            dialKeyRows.forEach { row ->
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)) {
                    // Each key gets an equal share of the row width and the same onNumberClick
                    // callback.
                    row.forEach { number ->
                        NumberButton(Modifier.weight(1f), number, textColor, onNumberClick)
                    }
                }
            }
        }
    }
}
