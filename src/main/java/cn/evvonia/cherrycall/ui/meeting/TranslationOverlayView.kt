/*
 * Shows a full-screen overlay that lists translation messages from the call view model as chat
 * bubbles, with your own messages on the right in green and others on the left.
 * TranslationOverlayView reads viewModel.translateMessages and scrolls to the newest entry
 * whenever the count changes. It closes by setting showTranslationOverlay to false. Each message
 * passes through TranslationBubbleRow, which reserves a 40dp gap on the far side, and then
 * TranslationBubble, which splits the text on " | " into an optional dimmed first line and an
 * emphasised main line.
 */
package cn.evvonia.cherrycall.ui.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.verto.TranslationMessage

// 自己消息气泡 = 浅绿
private val SelfBubbleGreen = Color(0.58431375f, 0.9254902f, 0.4117647f)

@Composable
fun TranslationOverlayView(viewModel: CallViewModel) {
    // Overlay colours are inverted against the system theme: dark theme gives a white backdrop
    // with black text, and light theme a black backdrop with white text.
    val darkTheme = androidx.compose.foundation.isSystemInDarkTheme()
    val bgColor = if (darkTheme) Color.White else Color.Black
    val textColor = if (darkTheme) Color.Black else Color.White
    val translateMessages = viewModel.translateMessages

    val listState = rememberLazyListState()

    // 新消息自动滚动到底部
    LaunchedEffect(translateMessages.size) {
        if (translateMessages.isNotEmpty()) {
            listState.animateScrollToItem(translateMessages.size - 1)
        }
    }

    // The empty click handler with no indication swallows taps on the backdrop without closing the
    // overlay or drawing a ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor.copy(alpha = 0.80f))
            // 吞掉所有触摸事件 → 阻止穿透到下层
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) { /* 消费点击，不做任何事 */ }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            // 标题栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
            ) {
                Text(
                    stringResource(R.string.translation_overlay_title),
                    modifier = Modifier.align(Alignment.Center),
                    color = textColor.copy(alpha = 0.9f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // A 48dp touch target wraps the 40dp close icon. Tapping it clears
                // showTranslationOverlay, which is how this view dismisses itself.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(48.dp)
                        .clickable(
                            indication = null,
                            interactionSource = remember { MutableInteractionSource() }
                        ) { viewModel.showTranslationOverlay.value = false },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.Close, "关闭",
                        modifier = Modifier.size(40.dp).alpha(0.8f), tint = textColor)
                }
            }

            HorizontalDivider(
                modifier = Modifier.fillMaxWidth(),
                thickness = 1.dp,
                color = textColor.copy(alpha = 0.15f)
            )

            // While there are no messages, a centred placeholder replaces the list, so listState
            // has nothing to scroll until the first message arrives.
            if (translateMessages.isEmpty()) {
                Text(
                    stringResource(R.string.translation_overlay_empty),
                    modifier = Modifier.fillMaxWidth().padding(top = 30.dp),
                    color = textColor.copy(alpha = 0.4f),
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // No key is supplied, so rows are tracked by list position.
                    items(items = translateMessages) { msg ->
                        TranslationBubbleRow(msg, darkTheme)
                    }
                }
            }
        }
    }
}

@Composable
internal fun TranslationBubbleRow(msg: TranslationMessage, darkTheme: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (msg.isSelf) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The Spacer goes before the bubble for own messages and after it for others, keeping at
        // least 40dp free on the opposite edge. weight(1f, fill = false) lets the bubble shrink to
        // its content while never crowding out that spacer.
        if (msg.isSelf) {
            Spacer(Modifier.width(40.dp))  // 自己：右侧对齐
            TranslationBubble(msg, darkTheme, Modifier.weight(1f, fill = false))
        } else {
            TranslationBubble(msg, darkTheme, Modifier.weight(1f, fill = false))
            Spacer(Modifier.width(40.dp))  // 别人：左侧对齐
        }
    }
}

// 气泡形状：自己 → 右上角小圆角，别人 → 左上角小圆角
@Composable
private fun TranslationBubble(msg: TranslationMessage, darkTheme: Boolean, modifier: Modifier = Modifier) {
    val bubbleShape = if (msg.isSelf)
        RoundedCornerShape(topStart = 10.dp, topEnd = 3.dp, bottomEnd = 10.dp, bottomStart = 10.dp)
    else
        RoundedCornerShape(topStart = 3.dp, topEnd = 10.dp, bottomEnd = 10.dp, bottomStart = 10.dp)

    // 自己 → 绿色气泡，别人 → 灰色/白色气泡；文字始终保持深色以确保在背景overlay下清晰
    val bubbleBg = if (msg.isSelf) {
        SelfBubbleGreen
    } else {
        // Other people's bubbles are light grey in dark theme, where the backdrop is white, and
        // plain white in light theme over the black backdrop. The text stays black in both cases.
        if (darkTheme) Color(0.88f, 0.88f, 0.88f) else Color.White
    }
    val textAlignVal: androidx.compose.ui.text.style.TextAlign =
        if (msg.isSelf) androidx.compose.ui.text.style.TextAlign.End
        else androidx.compose.ui.text.style.TextAlign.Start
    // limit = 2 splits only at the first " | ". For example, "Hello | 你好 | x" gives primary
    // "Hello" and secondary "你好 | x". Text without the separator yields one part, so secondaryText
    // is null. An empty remainder such as "Hello | " is dropped by takeIf, so that message also
    // uses the single-line layout.
    val parts = msg.text.split(" | ", limit = 2)
    val primaryText = parts[0]
    val secondaryText = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }  // 可选的第二行

    // widthIn(max=380.dp) — 短消息自然变窄，长消息到达 380dp 后自动换行
    Column(
        modifier = modifier.widthIn(max = 380.dp)
            .background(bubbleBg, bubbleShape)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalAlignment = if (msg.isSelf) Alignment.End else Alignment.Start
    ) {
        // With two parts, the first is shown at 13sp in 55% black above the second, which gets the
        // 15sp medium style. A single part uses that 15sp style on its own.
        if (secondaryText != null) {
            Text(primaryText,
                color = Color.Black.copy(alpha = 0.55f), fontSize = 13.sp,
                textAlign = textAlignVal, lineHeight = 18.sp)
            Text(secondaryText,
                color = Color.Black, fontSize = 15.sp,
                fontWeight = FontWeight.Medium, textAlign = textAlignVal, lineHeight = 21.sp)
        } else {
            Text(primaryText,
                color = Color.Black, fontSize = 15.sp,
                fontWeight = FontWeight.Medium, textAlign = textAlignVal, lineHeight = 21.sp)
        }
    }
}
