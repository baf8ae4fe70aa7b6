// Stand-in for ViewfinderView (com.github.jenly1314:viewfinderview), which is not served: zxing-lite's
// scan layout inflates it over the camera preview and keeps a reference; nothing else is called on it,
// so it is a plain view that draws no frame or laser.
package com.king.view.viewfinderview

import android.content.Context
import android.util.AttributeSet
import android.view.View

class ViewfinderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr)
