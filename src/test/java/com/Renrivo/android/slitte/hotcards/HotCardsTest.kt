/*
 * Robolectric tests that run SlitteActivity against a MockWebServer serving as the web API. They
 * check which cards show and how they look, expanding, collapsing, bar visibility and page margin,
 * card widths, keyboard lift, language reload, failure handling, socket-driven rechecks and two
 * AccordionLayout helpers. OkHttp answers on its own threads and posts to the main looper, so
 * tests poll with waitUntil, which also runs queued main-looper tasks, and use idle to move
 * Robolectric's clock past animations and delayed retries.
 */
package com.Renrivo.android.slitte.hotcards

import android.graphics.Color
import android.graphics.Insets
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.google.gson.Gson

import java.time.Duration
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import webapi.HotCardsServer

@RunWith(RobolectricTestRunner::class)
class HotCardsTest {
	private val server = MockWebServer()
	/**
	 * Counts only authorised card requests, not socket upgrades or 401s, so a test can see that a
	 * request reached the server.
	 */
	private val hotRequests = AtomicInteger()
	/**
	 * Card requests get this answer, 204 unless a test changes it. Volatile because the dispatcher
	 * reads it on server threads.
	 */
	@Volatile private var answer = MockResponse().setResponseCode(204)
	/**
	 * The server side of the app's socket, kept so that a test can push a message.
	 */
	@Volatile private var socket: WebSocket? = null

	private lateinit var controller: ActivityController<SlitteActivity>
	private val activity get() = controller.get()
	private val layout get() = activity.accordionLayout!!
	private val overlay get() = layout.findViewById<View>(R.id.hotcards_overlay_view)

	@Before
	fun setUp() {
		server.dispatcher = object : Dispatcher() {
			override fun dispatch(request: RecordedRequest): MockResponse {
				if (request.path == HotCardsServer.SOCKET_PATH) {
					return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
						override fun onOpen(webSocket: WebSocket, response: Response) {
							socket = webSocket
						}

						override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
							webSocket.close(1000, null)
						}
					})
				}
				// Any other request must carry exactly the current token, or it gets a 401 and is
				// not counted.
				if (request.getHeader("Authorization") != "Bearer " + LoginManager.getInstance().currentToken) {
					return MockResponse().setResponseCode(401)
				}
				hotRequests.incrementAndGet()
				return answer
			}
		}
		server.start()
		// server.url("") ends in a slash and the app appends paths that start with one, so the
		// slash is trimmed.
		SlitteApp.webApiUrl = server.url("").toString().trimEnd('/')
		// Companion state outlives each test; with hotCardsChecked false, onResume runs the first
		// check.
		SlitteApp.hotCardsChecked = false
		SlitteApp.currentTappId = 0
		LoginManager.getInstance().currentToken = HotCardsServer.token()
	}

	@After
	fun tearDown() {
		server.shutdown()
		// The socket manager is a singleton that opens no new socket while it holds one, so the
		// test waits for the shutdown to drop it before the next test.
		waitUntil { HotCardsWebSocketManager.getInstance().webSocket == null }
	}

	/**
	 * Later pairs replace defaults of the same key: card("old", "hotTime" to PAST) keeps every
	 * field except hotTime.
	 */
	private fun card(id: String, vararg fields: Pair<String, Any>): JSONObject = JSONObject(
		mapOf(
			"reservationId" to id, "hotTime" to FUTURE, "endTime" to FUTURE, "showname" to "Card $id",
			"url" to "https://tapp.example/$id", "locationId" to 12, "systemId" to 3, "colorMode" to 0
		) + fields
	)

	private fun serve(vararg cards: JSONObject) {
		answer = MockResponse().setBody(cards.joinToString(",", "[", "]"))
	}

	/**
	 * beforeResume runs after onCreate, when the views exist, and before onResume starts the first
	 * check, so its settings apply to the first cards fetched.
	 */
	private fun start(beforeResume: () -> Unit = {}) {
		controller = Robolectric.buildActivity(SlitteActivity::class.java).create()
		beforeResume()
		controller.start().resume().visible()
	}

	/**
	 * Up to 250 rounds about 20 ms apart, running posted main-looper tasks each round; after
	 * roughly 5 s it fails with "timed out".
	 */
	private fun waitUntil(condition: () -> Boolean) {
		repeat(250) {
			shadowOf(Looper.getMainLooper()).idle()
			if (condition()) return
			Thread.sleep(20)
		}
		assertTrue("timed out", condition())
	}

	/**
	 * One second covers the 300 ms card animations but stays short of the 5 s retry.
	 */
	private fun idle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

	private fun cards(): List<AccordionElement> =
		(0 until layout.cardsLayout!!.childCount).mapNotNull { layout.cardsLayout!!.getChildAt(it) as? AccordionElement }

	private fun titles() = cards().map { it.title }

	/**
	 * Idles after the cards arrive, so that opening animations such as autoOpen finish.
	 */
	private fun startWith(vararg cards: JSONObject) {
		serve(*cards)
		start()
		waitUntil { cards().size == cards.size }
		idle()
	}

	/**
	 * Sets the flag as onResume does before a check. The wait ends once a new request is counted
	 * and the flag is back to false, which the tests treat as the end of the check; the sleep and
	 * idle let the posted result apply.
	 */
	private fun recheck() {
		val requests = hotRequests.get()
		SlitteApp.hotCardsChecked = true
		layout.checkHotCards(activity)
		waitUntil { hotRequests.get() > requests && !SlitteApp.hotCardsChecked }
		Thread.sleep(200)
		idle()
	}

	private fun tap(card: ExpandableView) {
		card.clickableView.performClick()
		idle()
	}

	private fun pageMargin() = (activity.currentWebView!!.layoutParams as FrameLayout.LayoutParams).bottomMargin

	private fun lastLoaded(card: AccordionElement) = shadowOf(card.contentView as WebView).lastLoadedUrl

	@Test
	fun startShowsTheCardsOfTheWebApi() {
		startWith(card("a"), card("b"))

		assertEquals(listOf("Card a", "Card b"), titles())
		assertEquals(View.VISIBLE, layout.visibility)
		assertEquals(0f, layout.cardsLayout!!.translationY)
	}

	@Test
	fun cardRulesHideExpiredRebuildChangedRemoveGoneAndClearOn204() {
		// old has a past hotTime and ended a past endTime, and the test expects neither to show.
		serve(card("a"), card("b"), card("old", "hotTime" to PAST), card("ended", "endTime" to PAST))
		start()
		waitUntil { cards().size == 2 }
		assertEquals(listOf("Card a", "Card b"), titles())
		val before = cards()

		serve(card("a", "showname" to "Changed"), card("b"))
		recheck()
		// The changed card a is rebuilt and moved after b, while the unchanged b keeps its view
		// instance.
		assertEquals(listOf("Card b", "Changed"), titles())
		assertSame(before[1], cards()[0])
		assertNotSame(before[0], cards()[1])

		serve(card("b"))
		recheck()
		assertEquals(listOf("Card b"), titles())

		answer = MockResponse().setResponseCode(204)
		recheck()
		assertEquals(emptyList<String>(), titles())
		assertEquals(View.GONE, layout.visibility)
	}

	@Test
	fun cardLookTakesItsColourAndUrlFromTheCard() {
		// A PkPass JSON in imageUrl gives the header its backgroundColor and the logo its URL.
		val pkPass = """{"logo": "https://logo.example/p.png", "backgroundColor": "rgb(12, 34, 56)"}"""
		startWith(card("red", "color" to "FF0000"), card("pass", "imageUrl" to pkPass), card("plain"))
		val (red, pass, plain) = cards()

		// A colour without # reads as hex, so FF0000 gives Color.RED; a card with no colour gets
		// the app's main colour.
		assertEquals(Color.RED, red.clickableViewColor)
		assertEquals(Color.rgb(12, 34, 56), pass.clickableViewColor)
		assertEquals("https://logo.example/p.png", pass.imageUrl)
		assertEquals(activity.getColor(R.color.chayns_app_main_color), plain.clickableViewColor)
		// The wrapper URL carries lang from the default en locale, the card url percent-encoded as
		// bundleUrl, ids, colour and colour mode, empty scope and remoteEntryUrl for absent
		// fields, and the version 7026 that getUserAgent also uses.
		assertEquals(
			"https://hotcards.example/wrapper/?lang=en&bundleUrl=https%3A%2F%2Ftapp.example%2Fplain&reservationId=plain" +
				"&systemId=3&locationId=12&hotCardColor=1E6FB8&hotCardColorMode=0&scope=&remoteEntryUrl=&AppVersion=7026&OS=Android",
			lastLoaded(plain)
		)
	}

	@Test
	fun tapExpandsACardAndAnotherTapSwitchesToIt() {
		startWith(card("a"), card("b"), card("auto", "autoOpen" to true))
		val (a, b, auto) = cards()
		assertTrue(auto.isExpanded)
		assertEquals(View.VISIBLE, overlay.visibility)

		tap(a)
		assertTrue(a.isExpanded)
		assertFalse(auto.isExpanded)
		// The row turns vertical while a card is open.
		assertEquals(LinearLayout.VERTICAL, layout.cardsLayout!!.orientation)

		tap(b)
		assertTrue(b.isExpanded)
		assertFalse(a.isExpanded)
		assertEquals(View.VISIBLE, overlay.visibility)
	}

	@Test
	fun overlayTapCollapsesAllAndRestoresTheRow() {
		startWith(card("a"), card("b"))
		val (a, b) = cards()
		tap(b)

		overlay.performClick()
		idle()

		assertFalse(b.isExpanded)
		assertEquals(View.GONE, overlay.visibility)
		assertEquals(LinearLayout.HORIZONTAL, layout.cardsLayout!!.orientation)
		// A negative marginEnd makes the next card start 40 px after a's left edge; for a card 280
		// px wide it is -240, so the cards overlap.
		assertEquals(40 - a.width, (a.layoutParams as LinearLayout.LayoutParams).marginEnd)
	}

	@Test
	fun barStaysHiddenOnTheTappsInLandscapeAndWhenThePageSaysSoAndTheMarginFollowsIt() {
		serve(card("a"))
		// Each lambda runs inside start and reads activity at that moment, so it acts on the newly
		// created activity.
		val hidden = listOf<() -> Unit>(
			{ SlitteApp.currentTappId = activity.smartClientTappId },
			{ SlitteApp.currentTappId = activity.cardsTappId },
			{ SlitteApp.currentTappId = activity.calendarTappId },
			{ activity.currentWebView!!.showHotCards = false },
			{ shadowOf(activity).setInMultiWindowMode(true) },
			{ RuntimeEnvironment.setQualifiers("+land") }
		)
		for (setting in hidden) {
			SlitteApp.hotCardsChecked = false
			start(setting)
			waitUntil { cards().size == 1 }
			idle()
			assertEquals(View.GONE, layout.visibility)
			SlitteApp.currentTappId = 0
		}

		// Qualifiers persist between starts, so portrait is restored before the case where the bar
		// shows.
		RuntimeEnvironment.setQualifiers("+port")
		SlitteApp.hotCardsChecked = false
		startWith(card("a"))
		assertTrue(layout.cardsLayout!!.height > 0)
		// The page's bottom margin follows the bar's height and drops to 0 once the bar hides.
		assertEquals(layout.cardsLayout!!.height, pageMargin())

		answer = MockResponse().setResponseCode(204)
		recheck()
		assertEquals(0, pageMargin())
	}

	@Test
	fun configurationChangeRecomputesTheCardWidths() {
		startWith(card("a"), card("b"))
		assertEquals(listOf(280, 280), cards().map { it.layoutParams.width })

		// configurationChange reaches onConfigurationChanged, which has the layout recompute the
		// card widths.
		RuntimeEnvironment.setQualifiers("+land")
		controller.configurationChange()
		idle()
		assertEquals(listOf(430, 430), cards().map { it.layoutParams.width })

		RuntimeEnvironment.setQualifiers("w1024dp-h768dp")
		controller.configurationChange()
		idle()
		assertEquals(listOf(360, 360), cards().map { it.layoutParams.width })
	}

	@Test
	fun keyboardLiftsAnExpandedCard() {
		startWith(card("a"))
		tap(cards()[0])
		val params = layout.cardsLayout!!.layoutParams as RelativeLayout.LayoutParams
		// For a 500 px keyboard the lift is 500 minus the keyboard margin dimension, minus the
		// navigation bar height when there is one.
		var lift = 500 - activity.resources.getDimension(R.dimen.hotcard_bottom_margin_keyboard).toInt()
		if (SlitteApp.hasNavigationBar(activity)) lift -= SlitteApp.getNavigationBarHeight(activity)

		// This reaches the decor listener set in onCreate, which passes on only a changed keyboard
		// height.
		activity.window.decorView.dispatchApplyWindowInsets(keyboard(500))
		assertEquals(lift, params.bottomMargin)

		activity.window.decorView.dispatchApplyWindowInsets(keyboard(0))
		assertEquals(0, params.bottomMargin)

		layout.updateBottomMargin(100)
		idle()
		assertEquals(113, params.bottomMargin)
	}

	/**
	 * Insets with only an IME bottom of the given height, as an open keyboard gives.
	 */
	private fun keyboard(height: Int) =
		WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height)).build()

	@Test
	fun languageChangeReloadsTheContent() {
		startWith(card("a"))

		RuntimeEnvironment.setQualifiers("de")
		controller.configurationChange()
		idle()

		assertTrue(lastLoaded(cards()[0])!!.startsWith("https://hotcards.example/wrapper/?lang=de&"))
	}

	@Test
	fun failures() {
		// The test expects this token to read as expired, so no card request reaches the server.
		LoginManager.getInstance().currentToken = HotCardsServer.token(-60)
		start()
		idle()
		assertEquals(0, hotRequests.get())

		// Nothing listens on the first address, so the request fails and is retried after 5 s.
		val closed = MockWebServer()
		closed.start()
		closed.shutdown()
		SlitteApp.webApiUrl = closed.url("").toString().trimEnd('/')
		LoginManager.getInstance().currentToken = HotCardsServer.token()
		serve(card("a"))
		SlitteApp.hotCardsChecked = true
		layout.checkHotCards(activity)
		waitUntil { !SlitteApp.hotCardsChecked }
		// The address is restored before the retry, which the test expects to read webApiUrl again
		// and reach the live server.
		SlitteApp.webApiUrl = server.url("").toString().trimEnd('/')
		// No retry has run at 4.9 s; the next 200 ms pass the 5 s mark.
		idle(4900)
		Thread.sleep(300)
		assertEquals(0, hotRequests.get())
		idle(200)
		waitUntil { cards().size == 1 }

		answer = MockResponse().setResponseCode(500)
		val shown = cards()
		recheck()
		assertEquals(shown, cards())
		assertEquals(View.VISIBLE, layout.visibility)

		// A body that is no card list, or one that breaks off, keeps the cards and later checks still run.
		answer = MockResponse().setBody("<html>")
		recheck()
		// The body breaks off mid-transfer.
		answer = MockResponse().setBody(card("b").toString()).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
		recheck()
		assertEquals(shown, cards())
		serve(card("b"))
		recheck()
		assertEquals(listOf("Card b"), titles())
	}

	@Test
	fun socketMessageMakesTheCardsFollowTheServer() {
		startWith(card("a"))
		waitUntil { socket != null }

		serve(card("a"), card("b"))
		// Any text works: onMessage posts a check that fetches the new list.
		socket!!.send("changed")
		waitUntil { cards().size == 2 }
	}

	@Test
	fun parseISO8601ReadsTheTimeAsUtcAndRefusesOtherText() {
		val layout = AccordionLayout(RuntimeEnvironment.getApplication())
		val zone = TimeZone.getDefault()
		try {
			// With Berlin as the default zone, a time parsed in the local zone would not match the
			// UTC reading expected.
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
			assertEquals(1906873680000, layout.parseISO8601("2030-06-05T07:08"))
			for (text in listOf(null, "", "tomorrow")) assertEquals(-1, layout.parseISO8601(text))
		} finally {
			TimeZone.setDefault(zone)
		}
	}

	@Test
	fun equalCardComparesIdAndEveryShownField() {
		val layout = AccordionLayout(RuntimeEnvironment.getApplication())
		val gson = Gson()
		fun parse(json: JSONObject) = gson.fromJson(json.toString(), HotCard::class.java)
		val a = parse(card("a"))

		assertTrue(layout.equalCard(a, parse(card("a"))))
		assertFalse(layout.equalCard(a, null))
		assertFalse(layout.equalCard(a, parse(card("b"))))
		// A difference in any one of these fields alone makes the cards unequal.
		for (field in listOf("color" to "FF0000", "hotTime" to PAST, "endTime" to PAST, "imageUrl" to "x", "systemId" to 4)) {
			assertFalse(field.first, layout.equalCard(a, parse(card("a", field))))
		}
	}

	@Test
	fun unreadablePkPassColourFallsBackToTheDefault() {
		val pkPass = """{"logo": "", "backgroundColor": "blue"}"""
		// The card's own FF0000 is expected to give way to the default colour when the PkPass
		// colour is unreadable.
		startWith(card("pass", "imageUrl" to pkPass, "color" to "FF0000"))

		assertEquals(activity.getColor(R.color.chayns_app_main_color), cards()[0].clickableViewColor)
		assertEquals("https://img.example/v1/images/53e7e8ff-d5be-eb11-80db-0025905a8161.png", cards()[0].imageUrl)
	}

	companion object {
		/**
		 * Times without a zone, far before and far after the test run.
		 */
		private const val FUTURE = "2099-01-01T10:00:00"
		private const val PAST = "2001-01-01T10:00:00"
	}
}
