/*
 * Shows a dial pad in a white rounded card and keeps a shared text value in step with key presses.
 * NumberKeyboard holds a local TextFieldValue that tracks the cursor. Each press inserts the key's
 * label at that cursor through insertStringAfterCursor, copies the resulting plain text into the
 * caller's MutableState, and then notifies onClickNumber. NumberButton draws one key with a letter
 * hint and hands its label back to the shared handler.
 */
package cn.evvonia.cherrycall.ui.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.dial.insertStringAfterCursor
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme

@Composable
fun NumberKeyboard(
    modifier: Modifier,
    textFieldContent: MutableState<String>,
    textColor:Color = colorResource(id = R.color.black_333333),
    onClickNumber: (String) -> Unit,
    onClose: () -> Unit
) {
    // Remembered without keys, so it is seeded once from the shared text, with the cursor placed
    // after the last character (for example, "123" gives cursor position 3).
    val textFieldContentTmp = remember {
        mutableStateOf(
            TextFieldValue(
                textFieldContent.value,
                TextRange(textFieldContent.value.length)
            )
        )
    }

    // The local value is updated before the shared state, so the shared state receives the text
    // with the insertion and the callback runs after both are written. The lambda is rebuilt only
    // when the shared state or the callback changes.
    val onNumberClick = remember(textFieldContent, onClickNumber) {
        { number: String ->
            textFieldContentTmp.value = insertStringAfterCursor(textFieldContentTmp.value, number)
            textFieldContent.value = textFieldContentTmp.value.text
            onClickNumber(number)
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 30.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color.White,
        shadowElevation = 1.dp,
    ) {
        NumberKeyboardContent(textFieldContent, textFieldContentTmp, modifier, onClose, textColor, onNumberClick = onNumberClick)
    }
}

@Composable
fun NumberButton(
    modifier: Modifier,
    number: String,
    textColor: Color,
    onClick: (String) -> Unit
) {
    // Each button passes its own label to the one shared handler, so a single lambda serves every
    // key.
    CustomButton(
        modifier
            .fillMaxSize()
            .padding(10.dp), {
            onClick(number)
        }, backgroundColor = Color.Transparent
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = number, fontSize = 30.sp, lineHeight = 30.sp, color = textColor
            )
            // Gives the letter hint shown under the digit, for example "7" gives "PQRS". Any label
            // not listed, such as "1", gets an empty hint.
            val text = when (number) {
                "2" -> "ABC"
                "3" -> "DEF"
                "4" -> "GHI"
                "5" -> "JKL"

                "6" -> "MNO"
                "7" -> "PQRS"
                "8" -> "TUV"
                "9" -> "WXYZ"

                "0" -> "."
                "*" -> "@"

                else -> ""
            }
            Text(
                text = text, fontSize = 15.sp, lineHeight = 15.sp, color = Color(0xFFC0C3CE)
            )
        }
    }
}

@Composable
@Preview(showBackground = true)
fun NumberKeyboardPreview() {
    CherryCallTheme {
    }
}
