package cn.evvonia.cherrycall.utils

import android.net.Uri

/**
 * 解析 tel: URI，返回只含数字、+、*、# 的号码；失败返回 null
 * 例：tel:10086 -> "10086"
 */
 fun parseTelNumber(uri: Uri?): String? {
    if (uri == null || !("tel".equals(uri.scheme, ignoreCase = true))) return null
    // schemeSpecificPart：tel: 后面的部分，但不包含 scheme 本身
    val spec = uri.schemeSpecificPart
    val core = spec.substringBefore(';')  // 去掉 ;ext=...
    val out = buildString {
        for (c in core) {
            // Separators are dropped, so tel:+1-202-555 gives "+1202555".
            if (c in '0'..'9' || c=='+' || c=='*' || c=='#') append(c)
        }
    }
    // Null is returned instead of "".
    return out.ifEmpty { null }
}
