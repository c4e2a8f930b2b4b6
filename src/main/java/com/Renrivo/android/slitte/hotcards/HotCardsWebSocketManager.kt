/*
 * A process-wide singleton that opens the hot-cards web socket with the user's bearer token and
 * the device user agent. Each text message posts a check for the current activity to the main
 * thread. When the server closes the socket or it fails, drop clears the field, so a later
 * startWebSocketConnection can connect again.
 */
package com.Renrivo.android.slitte.hotcards

import android.os.Handler
import android.os.Looper

import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.tobit.javaLogger.Log

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// Keeps one web socket to the web API open; any message on it makes the hot cards re-check.
class HotCardsWebSocketManager private constructor() {
	private val client = OkHttpClient()

	var webSocket: WebSocket? = null
		private set

	@Synchronized
	fun startWebSocketConnection() {
		// Returns at once while a socket is held or the token has expired, so repeated calls open
		// at most one socket.
		if (webSocket != null || LoginManager.getInstance().isWebTokenExpired) return

		val request = Request.Builder().url(
			"${SlitteApp.webApiUrl}/AccountService/v1.0/Reservation/Reservation/socket"
		).header(
			"Authorization", "Bearer " + LoginManager.getInstance().currentToken
		).header("User-Agent", SlitteApp.getUserAgent(true)).build()

		webSocket = client.newWebSocket(request, object : WebSocketListener() {
			override fun onMessage(webSocket: WebSocket, text: String) {
				Handler(Looper.getMainLooper()).post {
					SlitteActivity.instance?.let { it.accordionLayout?.checkHotCards(it) }
				}
			}

			override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
				// 1000 is the normal-closure code that answers the server's close.
				webSocket.close(1000, null)
				drop(webSocket)
			}

			override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
				Log.w(TAG, t, "hot cards web socket failed")
				drop(webSocket)
			}
		})
	}

	// A closed or failed socket is dropped, so that the next check opens a new one.
	@Synchronized
	private fun drop(socket: WebSocket) {
		// The comparison is by identity, so a late callback from an older socket cannot clear a
		// newer one.
		if (webSocket == socket) webSocket = null
	}

	companion object {
		private val TAG: String = HotCardsWebSocketManager::class.java.name
		private val instance = HotCardsWebSocketManager()

		fun getInstance(): HotCardsWebSocketManager = instance
	}
}
