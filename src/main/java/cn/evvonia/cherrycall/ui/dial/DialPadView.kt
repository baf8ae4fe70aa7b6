/*
 * Builds a phone dial pad in Compose: a number display with a delete button sits above a
 * four-by-three grid of round keys. Key taps go through insertStringAfterCursor and the delete
 * button through deleteTextBeforeCursor. Each edit writes a new TextFieldValue into the caller's
 * MutableState, which DialTextField also receives, and only afterwards reports the plain text
 * through onValueChange. Key size is split evenly from the space the grid receives, and each key
 * scales its digit and letter text from its own smaller side.
 */
package cn.evvonia.cherrycall.ui.dial

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseViewModel
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.components.DialTextField
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme

/**
 * Each row is laid out at a third of the grid width, so a row with more than three keys would run
 * past the available width; adding a row only makes every key shorter.
 */
internal val dialKeyRows = listOf(
    listOf("1", "2", "3"),
    listOf("4", "5", "6"),
    listOf("7", "8", "9"),
    listOf("*", "0", "#")
)

/**
 * The caller owns textFieldValue, so text and cursor survive recomposition only if the caller
 * keeps that state.
 */
@Composable
fun DialPadView(
    viewModel: BaseViewModel,
    modifier: Modifier,
    color: Color = colorResource(R.color.black_2F333B),
    textFieldValue: MutableState<TextFieldValue>,
    onValueChange: (String) -> Unit
) {
    // The state is replaced before onValueChange runs, so the callback and the display both see
    // the text with the new key already inserted.
    val onKeyClick: (String) -> Unit = { key ->
        // 在这里处理按键输入
        textFieldValue.value = insertStringAfterCursor(textFieldValue.value, key)
        onValueChange(textFieldValue.value.text)
    }
    Column(
        modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The display takes one part of the height against four for the keypad, but never more
        // than 100dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .heightIn(max = 100.dp)
                .background(color = colorResource(id = R.color.white_background_f5f5f5))
        ) {
            DialTextField(
                modifier = Modifier.align(Alignment.Center).fillMaxWidth()
                    .padding(horizontal = 50.dp),
                horizontalArrangement = Arrangement.Center,
                content = textFieldValue.value.text,
                placeholder = stringResource(R.string.hint_dial_number),
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                textFieldValue = textFieldValue,
            )
            // Drawn over the right end of the display, 11dp in from the edge; the clip comes
            // before clickable, so the tap ripple is round.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 11.dp)
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable {
                        // Same order as for keys: update the shared value first, then report its
                        // text.
                        textFieldValue.value = deleteTextBeforeCursor(textFieldValue.value)
                        onValueChange(textFieldValue.value.text)
                    },contentAlignment = Alignment.Center
            ) {
                Image(
                    bitmap = ImageBitmap.imageResource(id = R.mipmap.icon_dial_delete),
                    contentDescription = stringResource(id = R.string.content_desc_delete),
                    modifier = Modifier.size(30.dp)
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The constraints here are the space left after the 16dp side padding; in the 380dp-wide
        // preview that is 348dp, so each key cell is 116dp wide.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(4f)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // 按行排列拨号按键，按可用空间平分每个按键的尺寸
            val buttonWidth = maxWidth / 3
            // The height is split over the four rows, so each cell takes a quarter of the grid
            // height.
            val buttonHeight = maxHeight / dialKeyRows.size
            Column {
                dialKeyRows.forEach { row ->
                    Row {
                        row.forEach { number ->
                            DialButton(
                                width = buttonWidth,
                                height = buttonHeight,
                                number = number,
                                textColor = color,
                                onClick = onKeyClick
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun DialButton(
    width: Dp,
    height: Dp,
    number: String,
    textColor: Color,
    onClick: (String) -> Unit
) {
    // Both font sizes follow the smaller side of the cell, so narrow or short cells shrink the
    // text. A 116dp side gives 34.8 for the digit, capped to 30, and 17.4 for the letters, capped
    // to 15; an 80dp side gives 24 and 12.
    val minSize = minOf(width, height)
    // 根据最小尺寸动态调整字体大小，并限制上限
    val fontSize = (minSize.value * 0.3f).coerceAtMost(30f)
    val smallFontSize = (minSize.value * 0.15f).coerceAtMost(15f)
    // The padding comes after size, so the border sits 8dp inside the cell and neighbouring keys
    // keep a 16dp gap; on a cell that is not square, CircleShape gives a pill shape rather than a
    // circle.
    CustomButton(
        modifier = Modifier
            .size(width, height)
            .padding(8.dp)
            .border(1.dp, Color(0xFFC0C3CE), CircleShape),
        backgroundColor = Color.Transparent,
        onClick = {
            onClick(number)
        }
    ) {
        // 主数字
        Column(
             verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Line height equals font size, which keeps the digit and its sub-label close
            // together.
            Text(
                text = number,
                fontSize = fontSize.sp,
                lineHeight = fontSize.sp,
                color = textColor
            )
            // 副文本作为文字
            Text(
                text = dialSubLabel(number),
                fontSize = smallFontSize.sp,
                lineHeight = smallFontSize.sp,
                color = Color(0xFFC0C3CE)
            )
        }
    }
}

// 根据数字显示对应的副文本
private fun dialSubLabel(number: String): String {
    // Letters follow the usual telephone keypad layout; "1", "#" and any other key fall to the
    // empty string.
    return when (number) {
        "2" -> "ABC"
        "3" -> "DEF"
        "4" -> "GHI"
        "5" -> "JKL"
        "6" -> "MNO"
        "7" -> "PQRS"
        "8" -> "TUV"
        "9" -> "WXYZ"
        "0" -> "+"
        "*" -> "@"
        else -> ""
    }
}

/**
 * With a plain cursor, the text goes in at the cursor and the cursor moves past it: "123" with the
 * cursor at 1 plus "9" gives "1923" with the cursor at 2. A selection is replaced as a whole:
 * start 3 and end 1 give min 1 and max 3, so "123" becomes "19" with the cursor at 2.
 */
fun insertStringAfterCursor(value: TextFieldValue, insertText: String): TextFieldValue {
    val text = value.text
    val selection = value.selection

    // A collapsed selection has start equal to end, so start is the cursor position.
    return if (selection.collapsed) {
        // 仅光标位置，没有选中部分
        val newText = StringBuilder(text).insert(selection.start, insertText).toString()
        value.copy(
            text = newText,
            selection = TextRange(selection.start + insertText.length)
        )
    } else {
        // 替换选中部分 (min..max, so a selection made backwards works too)
        val newText = StringBuilder(text)
            .replace(selection.min, selection.max, insertText)
            .toString()
        // The cursor goes after the inserted text, measured from the lower end of the old
        // selection.
        value.copy(
            text = newText,
            selection = TextRange(selection.min + insertText.length)
        )
    }
}

/**
 * A selection is removed as a whole and the cursor stays at its lower end. Otherwise the one
 * character before the cursor is removed. For "123" with the cursor at 2, the result is "13" with
 * the cursor at 1.
 */
private fun deleteTextBeforeCursor(value: TextFieldValue): TextFieldValue {
    val text = value.text
    val selection = value.selection
    if (!selection.collapsed) {
        val newText = text.removeRange(selection.min, selection.max)
        return value.copy(
            text = newText,
            selection = TextRange(selection.min)
        )
    }

    // With the cursor at 0 there is nothing before it, and the value comes back unchanged.
    if (selection.start > 0) {
        val newText = text.removeRange(selection.start - 1, selection.start)
        return value.copy(
            text = newText,
            selection = TextRange(selection.start - 1)
        )
    }

    return value
}

/**
 * The preview is fixed at 380 by 700dp; its onValueChange ignores the text, so number stays empty.
 */
@Preview
@Composable
fun PreviewDial() {
    var number = remember {
        mutableStateOf("")
    }
    CherryCallTheme {
        DialPadView(
            viewModel = viewModel(),
            modifier = Modifier.width(380.dp).height(700.dp),
            textFieldValue = mutableStateOf(
                TextFieldValue(number.value, TextRange(number.value.length))
            ),
            onValueChange = {

            }
        )
    }
}
