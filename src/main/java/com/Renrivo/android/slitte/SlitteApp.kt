/*
 * Holds process-wide state in a companion object that the activity, the hot cards code and the
 * tests read and write: the web API base URL, the current tapp id, and the foreground and
 * hot-cards-checked flags. It also gives helpers for the tablet check, the user agent and the
 * navigation bar, all read from platform resources.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.app.Application
import android.content.res.Resources
import android.os.Build

class SlitteApp : Application() {
	companion object {
		// The web API that the hot cards are read from; runs and tests point it at this machine.
		var webApiUrl = "https://webapi.example"

		var currentTappId = 0
		var isAppForeground = false
		var hotCardsChecked = false

		val isTablet: Boolean
			get() = Resources.getSystem().configuration.smallestScreenWidthDp >= 600

		fun getUserAgent(withDevice: Boolean): String {
			// The agent is rebuilt on each call; maker and model are added only when withDevice is
			// true, as the web socket request asks.
			val agent = "Slitte/7026 (Android ${Build.VERSION.RELEASE})"
			return if (withDevice) "$agent ${Build.MANUFACTURER} ${Build.MODEL}" else agent
		}

		fun hasNavigationBar(activity: Activity): Boolean {
			val id = activity.resources.getIdentifier("config_showNavigationBar", "bool", "android")
			return id > 0 && activity.resources.getBoolean(id)
		}

		fun getNavigationBarHeight(activity: Activity): Int {
			val id = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
			return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
		}
	}
}
