// Stand-in for the device: runs SlitteActivity under Robolectric against HotCardsServer and prints
// the hot cards bar each time it changes. Not part of the plain test run; start it with
// mvn test -Dtest=HotCardsDevice [-Dhotcards.data=FILE] [-Dhotcards.seconds=N]
package webapi

import android.os.Looper
import android.view.View
import android.webkit.WebView

import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.hotcards.AccordionElement
import com.Renrivo.android.slitte.hotcards.AccordionLayout
import com.Renrivo.android.slitte.manager.LoginManager

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HotCardsDevice {
	@Test
	fun run() {
		val server = HotCardsServer(File(System.getProperty("hotcards.data", "stubs/server/hotcards.json")))
		server.start()
		SlitteApp.webApiUrl = server.url
		LoginManager.getInstance().currentToken = HotCardsServer.token()

		val layout = Robolectric.buildActivity(SlitteActivity::class.java).setup().get().accordionLayout!!
		val end = System.currentTimeMillis() + 1000 * System.getProperty("hotcards.seconds", "30").toLong()
		var shown = ""
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
			val bar = describe(layout)
			if (bar != shown) {
				println(bar)
				shown = bar
			}
			Thread.sleep(100)
		}
		server.shutdown()
	}

	private fun describe(layout: AccordionLayout): String {
		val cards = (0 until layout.cardsLayout!!.childCount).mapNotNull { layout.cardsLayout!!.getChildAt(it) as? AccordionElement }
		return "hot cards bar: ${if (layout.visibility == View.VISIBLE) "shown" else "hidden"}, ${cards.size} card(s)" +
			cards.joinToString("") {
				"\n  ${it.title} | #${"%06X".format(0xFFFFFF and it.clickableViewColor)} | ${if (it.isExpanded) "expanded" else "collapsed"} | ${shadowOf(it.contentView as WebView).lastLoadedUrl}"
			}
	}
}
