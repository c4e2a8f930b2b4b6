// Stand-in for the maker's Android extensions library.
package com.Renrivo.android.extensions

import android.app.Activity
import android.content.res.Resources

fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Activity.canShowScanner(): Boolean = !isFinishing && !isInMultiWindowMode
