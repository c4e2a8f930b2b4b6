// Stand-in for the web API and its sign-in, on this machine (okhttp's MockWebServer): serves the
// hot reservations from a JSON data file and tells each open web socket when that file changes.
package webapi

import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.timerTask

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONArray

class HotCardsServer(private val dataFile: File) {
	private val server = MockWebServer()
	private val sockets = CopyOnWriteArrayList<WebSocket>()
	private val watcher = Timer(true)

	val url: String
		get() = server.url("").toString().trimEnd('/')

	private val socketListener = object : WebSocketListener() {
		override fun onOpen(webSocket: WebSocket, response: Response) {
			sockets.add(webSocket)
		}

		override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
			sockets.remove(webSocket)
			webSocket.close(1000, null)
		}

		override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
			sockets.remove(webSocket)
		}
	}

	fun start() {
		server.dispatcher = object : Dispatcher() {
			override fun dispatch(request: RecordedRequest): MockResponse = when {
				request.getHeader("Authorization")?.startsWith("Bearer ") != true -> MockResponse().setResponseCode(401)
				request.path == SOCKET_PATH -> MockResponse().withWebSocketUpgrade(socketListener)
				request.path == HOT_PATH && request.method == "GET" -> hotReservations()
				else -> MockResponse().setResponseCode(404)
			}
		}
		server.start(InetAddress.getLoopbackAddress(), 0)

		var data = dataFile.readText()
		watcher.schedule(timerTask {
			val now = dataFile.readText()
			if (now != data) {
				data = now
				sockets.forEach { it.send("changed") }
			}
		}, 500, 500)
	}

	fun shutdown() {
		watcher.cancel()
		server.shutdown()
	}

	private fun hotReservations(): MockResponse {
		val reservations = JSONArray(dataFile.readText())
		if (reservations.length() == 0) return MockResponse().setResponseCode(204)
		return MockResponse().setHeader("Content-Type", "application/json").setBody(reservations.toString())
	}

	companion object {
		const val HOT_PATH = "/AccountService/v1.0/Reservation/Reservation/hot"
		const val SOCKET_PATH = "/AccountService/v1.0/Reservation/Reservation/socket"

		// Sign-in is not rebuilt: an unsigned JWT whose exp lies validSeconds ahead.
		fun token(validSeconds: Long = 3600): String {
			val encoder = Base64.getUrlEncoder().withoutPadding()
			val exp = System.currentTimeMillis() / 1000 + validSeconds
			return encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
				encoder.encodeToString("""{"sub":"user","exp":$exp}""".toByteArray()) + "."
		}
	}
}
