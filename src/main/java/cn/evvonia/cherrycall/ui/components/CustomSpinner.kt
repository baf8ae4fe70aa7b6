package cn.evvonia.cherrycall.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R

/**
 * 下拉选择框，点击展开选项列表
 */
@Composable
fun CustomSpinner(
    modifier: Modifier = Modifier,
    selectedContent: String,
    options: List<String>,
    placeholder: String = "",
    fontSize: TextUnit = 15.sp,
    onOptionSelected: (String) -> Unit
) {
    val expanded = remember { mutableStateOf(false) }
    // The spinner keeps no selection of its own: it shows what the caller passes back in.
    Box(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.white_background_f5f5f5), RoundedCornerShape(8.dp))
                .clickable { expanded.value = !expanded.value }
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = selectedContent.ifEmpty { placeholder },
                color = colorResource(R.color.black_4C5061),
                fontSize = fontSize,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Image(
                painter = painterResource(if (expanded.value) R.mipmap.icon_arrow_up else R.mipmap.icon_arrow_down),
                contentDescription = null,
                modifier = Modifier.size(12.dp)
            )
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option, fontSize = fontSize) },
                    onClick = {
                        expanded.value = false
                        onOptionSelected(option)
                    }
                )
            }
        }
    }
}
