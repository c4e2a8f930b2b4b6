/*
 * Builds one hot card view. init lays out a 56 dp header with a 36 dp logo and a one-line title on
 * the card's colour, then a hidden white web view of height 0, and hands both to the base class as
 * clickableView and contentView. init must therefore run before click listeners, expand or
 * collapse are used. The logo is fetched in the background and set on the main thread, and the
 * content URL loads when the card is added and again on each language change.
 */
package com.Renrivo.android.slitte.hotcards

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.Renrivo.android.extensions.dpToPx
import com.tobit.javaLogger.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// A hot card: a header in the card's colour with logo and title, above the card's web content.
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class AccordionElement(
	context: Context,
	val title: String?,
	val imageUrl: String?,
	val url: String,
	val clickableViewColor: Int,
	val colorMode: Int
) : ExpandableView(context) {
	override fun init() {
		super.init()

		val header = LinearLayout(context)
		header.orientation = HORIZONTAL
		header.gravity = Gravity.CENTER_VERTICAL
		header.setBackgroundColor(clickableViewColor)
		header.setPadding(12.dpToPx(), 0, 12.dpToPx(), 0)

		val logo = ImageView(context)
		header.addView(logo, LayoutParams(36.dpToPx(), 36.dpToPx()))
		loadLogo(logo)

		val titleView = TextView(context)
		titleView.text = title
		titleView.maxLines = 1
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
		// colorMode 1 marks a light card colour, which needs dark text.
		titleView.setTextColor(if (colorMode == 1) Color.BLACK else Color.WHITE)
		// Zero width with weight 1 gives the title the space left after the logo, so a long title
		// stays inside the row.
		val titleParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
		titleParams.marginStart = 12.dpToPx()
		header.addView(titleView, titleParams)

		addView(header, LayoutParams(MATCH_PARENT, 56.dpToPx()))
		clickableView = header

		val webView = WebView(context)
		webView.settings.javaScriptEnabled = true
		webView.setBackgroundColor(Color.WHITE)
		webView.visibility = GONE
		addView(webView, LayoutParams(MATCH_PARENT, 0))
		contentView = webView
	}

	override fun onExpandableViewAdded(view: ExpandableView) {
		updateLanguage()
	}

	// (Re)loads the content with the current language in place of ##lang##.
	fun updateLanguage() {
		// Only the first locale's language code, such as de, goes into the URL; a url without
		// ##lang## loads unchanged.
		val language = resources.configuration.locales[0].language
		(contentView as WebView).loadUrl(url.replace("##lang##", language))
	}

	private fun loadLogo(logo: ImageView) {
		// A null or unparsable imageUrl leaves the logo empty and sends no request.
		val logoUrl = imageUrl?.toHttpUrlOrNull() ?: return

		client.newCall(Request.Builder().url(logoUrl).build()).enqueue(object : Callback {
			override fun onFailure(call: Call, e: IOException) {
				Log.w(TAG, e, "hot card logo not loaded")
			}

			override fun onResponse(call: Call, response: Response) {
				// use closes the response even when decoding fails; a body that is not an image
				// gives null, and the logo stays empty.
				val bitmap = response.use { it.body?.byteStream()?.let(BitmapFactory::decodeStream) }
				if (bitmap != null) {
					// OkHttp calls back on its own thread, so the bitmap is posted to the main
					// looper before it touches the view.
					Handler(Looper.getMainLooper()).post { logo.setImageBitmap(bitmap) }
				}
			}
		})
	}

	companion object {
		private val TAG: String = AccordionElement::class.java.name
		/**
		 * One client is shared by all cards, so connection pool and threads are not made per card.
		 */
		private val client = OkHttpClient()
	}
}
