/*
 * Shows the Android platform time and date picker dialogs from Compose, controlled by a
 * MutableState<Boolean> switch that the caller turns on and the dialogs turn off. While the switch
 * is true, a LaunchedEffect builds and shows the dialog, preset from a Calendar read at
 * composition. On confirm the switch is cleared and the choice goes to the callback as formatted
 * text, and for dates also as numbers.
 */
package cn.evvonia.cherrycall.ui.components

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Calendar
import java.util.Locale

@Composable
fun CustomTimePicker(dialogSwitch: MutableState<Boolean>, onSelectTime: (String)->Unit){
    // remember hands back the caller's own state object, so setting showDialog.value here also
    // changes the caller's switch.
    var showDialog = remember { dialogSwitch } // 显示时间选择对话框

    // Read again on each recomposition; it sets the dialog's starting values and, in the time
    // picker, the date part of the value that gets formatted.
    val calendar = Calendar.getInstance()
    val context = LocalContext.current
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The dialog is shown once each time the switch turns on, not on every recomposition.
        if (showDialog.value) LaunchedEffect(Unit) {
            // The trailing true argument shows the dialog in 24-hour mode.
            TimePickerDialog(
                context,
                { _, hour: Int, minute: Int ->
                    showDialog.value = false // 关闭对话框
                    // Calendar months count from 0 while LocalDateTime expects 1 to 12, hence the
                    // +1; only hour and minute reach the output.
                    val localDateTime = LocalDateTime.of(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH),
                        hour,
                        minute
                    )
                    // Zero-padded 24-hour format, so hour 9 and minute 5 become "09:05".
                    val result = localDateTime.format(DateTimeFormatter.ofPattern("HH:mm"))
                    onSelectTime(result)
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true
            ).apply {
                // This turns the switch off on both cancel and confirm, so the next time it turns
                // on shows the dialog again.
                setOnDismissListener { showDialog.value = false } // 处理取消按钮
            }.show()
        }
    }
}

@Composable
fun CustomDatePicker(dialogSwitch: MutableState<Boolean>, onSelectDate: (
    yearStr: String,
    monthInt: Int,
    dayInt: Int,
    weekName: String,
) ->Unit){
    var showDialog = remember { dialogSwitch } // 显示日期选择对话框

    val calendar = Calendar.getInstance()
    val context = LocalContext.current
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (showDialog.value) LaunchedEffect(Unit) {
            DatePickerDialog(
                context,
                { view, year, month, dayOfMonth ->
                    showDialog.value = false // 关闭对话框
                    // The dialog also reports months from 0, so a picked month of 2 becomes 3
                    // here.
                    val localDateTime = LocalDateTime.of(year, month + 1, dayOfMonth, 0, 0)
                    val result = localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                    val monthInt = localDateTime.monthValue
                    val dayInt = localDateTime.dayOfMonth
                    val week = localDateTime.dayOfWeek

                    // 获取星期几的显示名称，例如：周三
                    val dayOfWeekName: String = week.getDisplayName(TextStyle.SHORT, Locale.CHINA)
                    // The weekday name always uses Locale.CHINA short style, whatever the device
                    // locale is.
                    onSelectDate(result, monthInt, dayInt, dayOfWeekName)
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).apply {
                setOnDismissListener { showDialog.value = false } // 处理取消按钮
            }.show()
        }
    }
}
