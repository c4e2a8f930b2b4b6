// Stand-in for the maker's display helper: the current display's size and orientation.
package com.Renrivo.android.helpers

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display

@Suppress("DEPRECATION")
class DisplayHelper(private val context: Context) {
	val size: Point
		get() {
			val point = Point()
			context.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).getRealSize(point)
			return point
		}

	val isLandScape: Boolean
		get() = size.let { it.x > it.y }
}
