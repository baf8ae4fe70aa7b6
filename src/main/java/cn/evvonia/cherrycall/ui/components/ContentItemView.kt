/*
 * Draws one settings-style row: an optional icon, then either a selectable check item or a
 * title-and-subtitle block followed by a trailing control. The caller's arguments pick the
 * trailing control: a text field, a switch or a value text with an optional arrow. The switch
 * keeps a local copy of its state that the parent's checked value can overwrite. A preview at the
 * end builds each kind of row.
 */
package cn.evvonia.cherrycall.ui.components

import android.text.TextUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R

/**
 * Which layout appears depends on which arguments are non-null, so a caller picks a row type by
 * passing selected, onInputChange or checked rather than by a mode flag.
 */
@Composable
fun ContentItemView(
    modifier: Modifier = Modifier,
    icon:Int? = null, //图标
    title: String, // 标题
    description: String? = "", // 描述
    value: String? = "", // 值
    enabled:Boolean = true,
    onClick: (() -> Unit)? = null, // 点击事件
    showArrow: Boolean = false, // 箭头样式
    checked: Boolean? = null, // 开关
    switchSize: Dp = 14.dp,
    titleFontSize:TextUnit = 12.sp,
    inputFontSize:TextUnit = 9.sp,
    valueFontSize:TextUnit = 10.sp,
    arrowSize:Dp = 12.dp,
    onCheckedChange: ((Boolean) -> Unit)? = null, // 开关事件
    selected: Boolean? = null, // 选中
    onSelectedChange: ((Boolean) -> Unit)? = null, // 选中事件
    hint: String?= null, // 输入框提示
    text: String?= null, // 输入框文本
    onInputChange: ((String) -> Unit)? = null, // 输入框事件
    visualTransformation:VisualTransformation = VisualTransformation.None
) {
    // Seeded once from checked; remember has no key, so a later checked value reaches this state
    // only through the effect below, never by re-creating it.
    val switchChecked = remember { mutableStateOf(checked ?: false) }
    if (checked != null) {
        // Keyed on checked, so it runs only when the parent passes a different value and copies it
        // over whatever the user last toggled; passing the same value again leaves a local toggle
        // in place.
        LaunchedEffect(checked) {
            switchChecked.value = checked
        }
    }
    // Remembered per onClick so clickable gets the same lambda across recompositions; the row is
    // clickable only when onClick is non-null and enabled is true.
    val itemClick: () -> Unit = remember(onClick) { { onClick?.invoke() } }
    Row(
        modifier = modifier.fillMaxWidth()
            .clickable(
                enabled = onClick != null && enabled,
                onClick = itemClick
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The value text doubles as the icon's content description.
        if (icon != null) {
            Image(
                bitmap = ImageBitmap.imageResource(id = icon),
                contentDescription = value,
                modifier = Modifier.size(18.dp)
            )
        }
        // The 4 dp gap exists only with an icon, so icon-less titles start at the row edge.
        if (icon != null) {
            Spacer(modifier = Modifier.width(4.dp))
        }
        //内容样式
        if(selected!=null){
            //选中
            val toggleSelected:() -> Unit = remember(onSelectedChange, selected) { { onSelectedChange?.invoke(!selected) } }
            // In this variant value, checked, the input and the arrow are ignored, and the title
            // and description use fixed 9 sp and 8 sp sizes. Only the 12 dp image toggles: it
            // reports !selected and keeps no state of its own, so the image changes only when the
            // parent passes the new value back.
            Column() {
                Row(verticalAlignment = Alignment.Top) {


                    Image(
                        bitmap = ImageBitmap.imageResource(if (selected) R.mipmap.icon_selected else R.mipmap.icon_unselect),
                        contentDescription = "",
                        modifier = Modifier.size(12.dp).clickable(
                            enabled = enabled,
                            onClick = toggleSelected
                        )
                    )

                    Spacer(modifier = Modifier.width(5.dp))
                    Text(
                        text = title,
                        color = colorResource(id = R.color.black_4C5061),
                        fontSize = 9.sp,
                        lineHeight = 9.sp
                    )
                }
                if(description!!.isNotEmpty()){

                    // The description's 17 dp start padding equals the 12 dp image plus the 5 dp
                    // spacer, so it lines up under the title text.
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(
                        text = description,
                        modifier = Modifier.padding(start = 17.dp),
                        color = colorResource(id = R.color.gray_9498B0),
                        fontSize = 8.sp,
                        lineHeight = 8.sp
                    )
                }
            }
        }else{
            // Default layout: the title uses titleFontSize as both size and line height, giving a
            // tight single line.
            Column {
                Text(
                    text = title,
                    color = colorResource(id = R.color.black_4C5061),
                    fontSize = titleFontSize,
                    lineHeight = titleFontSize
                )
                // TextUtils.isEmpty is true for both null and "", so neither adds the subtitle or
                // its 4 dp gap.
                if (!TextUtils.isEmpty(description)) {
                    //有副标题
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = description!!, color = Color(0xFF9498B0), fontSize = 10.sp,
                        lineHeight = 10.sp
                    )
                }
            }
            // Weighted spacer takes all leftover row width, pushing whichever trailing control
            // follows to the end.
            Spacer(modifier = Modifier.weight(1f))
            // Priority is input, then switch, then value. For example, passing both onInputChange
            // and checked = true shows only the text field.
            if (onInputChange!= null) {
                    // Only a PasswordVisualTransformation is passed on, as the isPassword flag;
                    // any other transformation has no effect here.
                    CustomTextField(
                        modifier = Modifier.width(175.dp).fillMaxHeight(), // 输入框宽度
                        content = text?:"", // 初始值
                        placeholder = hint?:"", // 提示文本
                        fontSize = inputFontSize, // 字体大小
                        onValueChange = onInputChange, // 文本变化回调
                        isPassword = visualTransformation is PasswordVisualTransformation // 是否是密码
                    )
            } else if (checked != null) {
                // Reads the local state, not checked, so a tap shows at once even before the
                // parent recomposes with a new value.
                val isChecked = switchChecked.value
                val checkedColor = colorResource(id = R.color.colorPrimary)
                // Writes local state before notifying the parent, so the switch flips even if
                // onCheckedChange is null or the parent never passes back a new checked.
                val checkedChange: (Boolean) -> Unit = remember(onCheckedChange) {
                    { switchOn ->
                        switchChecked.value = switchOn
                        onCheckedChange?.invoke(switchOn)
                    }
                }
                CustomSwitch(
                    width = switchSize,
                    checked = isChecked,
                    color = checkedColor,
                    onCheckedChange = checkedChange,
                    enabled = enabled
                )
            } else {
                // 值
                Text(
                    text = value!!,
                    fontSize = valueFontSize,
                    color = colorResource(id = R.color.black_4C5061),
                    lineHeight = valueFontSize,
                    textAlign = TextAlign.End
                )

                // The arrow exists only in the value branch; showArrow is ignored when a switch or
                // input is shown.
                if (showArrow) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Icon(
                        bitmap = ImageBitmap.imageResource(R.mipmap.icon_right_arrow),
                        contentDescription = value,
                        modifier = Modifier.size(arrowSize)
                    )
                }
            }

        }

    }
}

/**
 * Design-time preview only, with one row per layout branch on a light background.
 */
@Preview
@Composable
fun PreviewContentItem() {
    Column(modifier = Modifier.fillMaxWidth().background(
        colorResource(id = R.color.white_background_f5f5f5)
    ).padding(10.dp)) {
        // Value-with-arrow rows; the 50 dp height and 13 dp side padding come from the caller's
        // modifier, which the component extends with fillMaxWidth and clickable.
        ContentItemView(
            modifier = Modifier.height(50.dp).padding(horizontal = 13.dp),
            title = "设备名称",
            value = "MeetingBoard",
            showArrow = true
        )
        ContentItemView(
            modifier = Modifier.height(50.dp).padding(horizontal = 13.dp),
            title = "设备名称",
            value = "MeetingBoard",
            showArrow = true
        )
        // With checked set and no onCheckedChange, taps still flip the local switch state but
        // notify no one.
        ContentItemView(
            modifier = Modifier.height(50.dp).padding(horizontal = 13.dp),
            title = "手掌防误触",
            checked = true
        )
        // Input row with an icon; onInputChange being non-null is what selects the text field.
        ContentItemView(
            modifier = Modifier.height(50.dp).padding(horizontal = 13.dp),
            title = "输入框",
            icon = R.mipmap.icon_add_contact,
            text = "test",
            hint = "请输入xxx",
            onInputChange = {},
        )
        // Selection row; its empty onSelectedChange means taps never change selected, so the image
        // stays in the selected state.
        ContentItemView(
            modifier = Modifier.height(50.dp).padding(horizontal = 13.dp),
            title = "仅保留7天",
            selected = true,
            onSelectedChange = {},
        )
        Spacer(modifier = Modifier.height(10.dp))
        // An empty rounded surface with a 1 dp shadow, showing a card style beside the rows.
        Surface(
            modifier = Modifier.background(
                colorResource(id = R.color.white_FFFFFF),
                RoundedCornerShape(8.dp)
            ),
            shape = RoundedCornerShape(8.dp),
            shadowElevation = 1.dp, // 阴影高度
            content = {
            }
        )

    }

}
