/*
 * Provides two Compose single-line inputs that draw their own placeholder inside a BasicTextField
 * decoration row. CustomTextField leaves the text with the caller: it shows `content` and reports
 * each edit through `onValueChange`. It remembers only whether a password is revealed, and that
 * flag picks both the masking and the eye icon. DialTextField writes every edit into a
 * caller-owned MutableState<TextFieldValue>, but it takes the placeholder's visibility from a
 * separate `content` string, so the caller must keep the two in step. A preview renders
 * CustomTextField with empty content.
 */
package cn.evvonia.cherrycall.ui.components

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme

/**
 * 自定义输入框，密码模式下可切换明文显示
 * */
@Composable
fun CustomTextField(modifier: Modifier, content: String, placeholder: String, isPassword:Boolean = false, fontSize : TextUnit = 16.sp , keyboardOptions : KeyboardOptions = KeyboardOptions.Default, onValueChange : (String) -> Unit) {
    val activity = LocalActivity.current
//    密码明文显示控制
    val passwordVisible = remember { mutableStateOf(false) }
    // Masking applies only when isPassword is true and the toggle is off. A non-password field is
    // never masked, whatever the toggle holds.
    var visualTransformation = if (isPassword && !passwordVisible.value) {
        PasswordVisualTransformation()
    } else {
        VisualTransformation.None  // 密码输入时转换转换为*，明文输入时不转换
    }
    // 设置键盘类型
    val finalKeyboardOptions = if (isPassword) {
        // In password mode the caller's options are replaced: only imeAction is carried over, and
        // every other setting falls back to the KeyboardOptions defaults.
        KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = keyboardOptions.imeAction
        )
    } else keyboardOptions
    // The background is chained after the caller's modifier, so any padding in that modifier lies
    // outside the grey rounded area.
    Box(
        modifier = modifier
            .background(
                colorResource(id = R.color.white_background_f5f5f5),
                shape = RoundedCornerShape(8.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        // Because this String overload receives only text, the field tracks cursor and selection
        // itself. lineHeight equals fontSize, which keeps the single line tight around the glyphs.
        BasicTextField(
            modifier = Modifier.fillMaxWidth(),
            value = content,
            onValueChange = onValueChange,
            singleLine = true,
            keyboardOptions = finalKeyboardOptions,
            visualTransformation = visualTransformation,
            textStyle = TextStyle(color = colorResource(id = R.color.black_4C5061), fontSize = fontSize, lineHeight = fontSize),
            decorationBox = { innerTextField ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // 如果输入框为空，显示提示
                    if (content.isEmpty()) {
                        // While content is empty, the placeholder and the input box both carry
                        // weight(1f), so they split equally the width left after the icon.
                        Text(
                            text = placeholder,
                            style = TextStyle(
                                color = colorResource(id = R.color.black_4C5061).copy(alpha = 0.6f),
                                fontSize = fontSize,
                            ),
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // 调用 BasicTextField 的输入框内容
                    Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        // BasicTextField requires innerTextField to be called exactly once inside
                        // decorationBox, and this call does that.
                        innerTextField()
                    }
                    if (isPassword) {
                        // The icon follows the same remembered flag that drives the masking, so
                        // icon and masking always change together.
                        val image = if (passwordVisible.value)
                            painterResource(id = R.mipmap.icon_pwd_eye_close) else
                            painterResource(id = R.mipmap.icon_pwd_eye)
                        // Flipping the flag triggers recomposition, which re-runs the masking
                        // choice above on the next pass.
                        IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                            Image(
                                painter = image,
                                contentDescription = "Password reveal button"
                            )
                        }
                    }
                }
            }
        )
    }
}

/**
 * 拨号-输入框
 */
@Composable
 fun DialTextField(modifier: Modifier, horizontalArrangement: Arrangement.Horizontal, content: String, placeholder: String, fontSize : TextUnit = 15.sp, fontWeight: FontWeight = FontWeight.Normal, textAlign: TextAlign = TextAlign.Center, color: Color = colorResource(id = R.color.black_4C5061), placeholderColor: Color = colorResource(id = R.color.black_4C5061).copy(alpha = 0.6f), enabled : Boolean = true,  textFieldValue: MutableState<TextFieldValue>) {
    // The controller can be null when no soft keyboard is available, hence the safe call below.
    val keyboardController = LocalSoftwareKeyboardController.current

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The keyboard is hidden on every focus change, both gaining and losing focus. Focusing
        // the field therefore never leaves the numeric keyboard open, while the cursor is still
        // placed.
        BasicTextField(
            modifier = Modifier.onFocusChanged {
                // 焦点变化时始终收起软键盘
                keyboardController?.hide()
            },
            value = textFieldValue.value,
            onValueChange = { newValue ->
                textFieldValue.value = newValue
            },
            singleLine = true,
            enabled = enabled,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = TextStyle(color = color, fontSize = fontSize, textAlign = textAlign),
            decorationBox = { innerTextField ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = horizontalArrangement, verticalAlignment = Alignment.CenterVertically) {
                    // 如果输入框为空，显示提示
                    if (content.isEmpty()) {
                        // The placeholder checks `content`, not textFieldValue, so it stays
                        // visible until the caller updates `content`, even if the field already
                        // holds text.
                        Text(
                            text = placeholder,
                            style = TextStyle(
                                color = placeholderColor,
                                fontSize = fontSize,
                                fontWeight = fontWeight
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // 调用 BasicTextField 的输入框内容
                    innerTextField()
                }
            }
        )
    }
}

/**
 * The preview shows the default non-password field.
 */
@Preview(showBackground = true)
@Composable
fun PreviewCustomTextField() {
    CherryCallTheme {
        // Content is empty and isPassword keeps its default of false, so the preview shows the
        // placeholder with no eye button.
        CustomTextField(
            modifier = Modifier.fillMaxWidth(),
            content = "",
            placeholder = "placeholder",
            onValueChange = {}
        )
    }
}
