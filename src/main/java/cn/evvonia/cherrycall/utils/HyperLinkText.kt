/*
 * Renders body text with one embedded link: the first occurrence of linkText is styled and tagged
 * with url, and a tap on it opens url through the URI handler.
 */
@file:JvmName("HyperLinkTextKt")

package cn.evvonia.cherrycall.utils

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import cn.evvonia.cherrycall.R

/**
 * Passing a custom style discards linkColor, and color only sets the base text colour.
 */
@Composable
fun HyperlinkText(
    fullText: String,
    linkText: String,
    url: String,
    modifier: Modifier = Modifier,
    color: Color,
    linkColor: Color = colorResource(R.color.blue_0075bf),
    style: SpanStyle = SpanStyle(color = linkColor, fontWeight = FontWeight.Medium, textDecoration = TextDecoration.Underline)
) {
    val annotatedText = buildAnnotatedString {

        // For "Read the terms now" with linkText "terms", this appends "Read the ", then the
        // styled "terms", then " now".
        append(fullText.substringBefore(linkText))

        pushStringAnnotation(tag = "URL", annotation = url)
        withStyle(style = style) {
            append(linkText)
        }
        // pop() ends the URL tag so the trailing text is not clickable.
        pop()

        append(fullText.substringAfter(linkText))
    }

    val textStyle = MaterialTheme.typography.bodyMedium.copy(color = color)
    val uriHandler = LocalUriHandler.current
    // The lambda is rebuilt when the text or handler changes, and taps outside the tagged span
    // find no annotation and do nothing.
    val onClick = remember<(Int) -> Unit>(annotatedText, uriHandler) {
        { offset: Int ->
            annotatedText.getStringAnnotations("URL", offset, offset)
                .firstOrNull()?.let { annotation ->
                    uriHandler.openUri(annotation.item)
                }
        }
    }

    ClickableText(text = annotatedText, modifier = modifier, style = textStyle, onClick = onClick)
}
