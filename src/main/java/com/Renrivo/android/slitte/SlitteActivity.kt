package com.Renrivo.android.slitte

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.webkit.WebView
import android.widget.FrameLayout

import com.Renrivo.android.slitte.hotcards.AccordionLayout

class SlitteActivity : Activity() {
	// The tapps on which the hot cards bar stays hidden.
	val smartClientTappId = 1
	val cardsTappId = 2
	val calendarTappId = 3

	var currentWebView: SlitteWebView? = null
	var accordionLayout: AccordionLayout? = null
	private var keyboardHeight = 0

	// The bar's height while it is shown, else 0. Reading it moves the page's bottom margin along.
	val hotCardsHeight: Int
		get() {
			val height = barHeight()
			updateFragmentBottomMargin(height)
			return height
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Set first in onCreate, so socket messages reach the most recently created activity.
		instance = this

		val root = FrameLayout(this)
		currentWebView = SlitteWebView(this)
		root.addView(currentWebView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

		// GONE until cards come, so that they slide in.
		accordionLayout = AccordionLayout(this)
		accordionLayout?.visibility = View.GONE
		root.addView(accordionLayout, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

		setContentView(root)

		// The keyboard's height, from the IME insets before the decor consumes them.
		window.decorView.setOnApplyWindowInsetsListener { view, insets ->
			val height = insets.getInsets(WindowInsets.Type.ime()).bottom
			// Only a changed height is forwarded, so repeated insets with the same keyboard height
			// do not move the cards again.
			if (height != keyboardHeight) {
				keyboardHeight = height
				accordionLayout?.onKeyboardHeightChanged(height, this)
			}
			// Hands the insets on to the decor's own handling and returns its result, so the
			// window still lays out around the bars.
			view.onApplyWindowInsets(insets)
		}
	}

	override fun onResume() {
		super.onResume()
		SlitteApp.isAppForeground = true

		// A check starts only while no other one is running. The flag is set before the call, and
		// the check clears it when done.
		if (!SlitteApp.hotCardsChecked) {
			SlitteApp.hotCardsChecked = true
			accordionLayout?.checkHotCards(this)
		}
	}

	override fun onPause() {
		super.onPause()
		SlitteApp.isAppForeground = false
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		accordionLayout?.onConfigurationChanged(this)
		accordionLayout?.updateLanguage()
	}

	/**
	 * The margin is height plus offset truncated to whole pixels: height 120 and offset -20.5f
	 * give 100.
	 */
	fun updateFragmentBottomMargin(height: Int = barHeight(), animate: Boolean = false, offset: Float = 0f) {
		val params = currentWebView?.layoutParams as? FrameLayout.LayoutParams ?: return
		val margin = height + offset.toInt()

		// Without animation, or when the margin is already right, it is set at once and no
		// animator is created.
		if (!animate || params.bottomMargin == margin) {
			params.bottomMargin = margin
			currentWebView?.layoutParams = params
			return
		}

		// Animates from the current margin. Reassigning the same params object on each frame makes
		// the page lay out again.
		val animator = ValueAnimator.ofInt(params.bottomMargin, margin)
		animator.duration = 200
		animator.addUpdateListener {
			params.bottomMargin = it.animatedValue as Int
			currentWebView?.layoutParams = params
		}
		animator.start()
	}

	private fun barHeight(): Int {
		val layout = accordionLayout ?: return 0
		// A visible bar whose cardsLayout is null counts as 0.
		return if (layout.visibility == View.VISIBLE) layout.cardsLayout?.height ?: 0 else 0
	}

	companion object {
		var instance: SlitteActivity? = null
	}
}

// The page; it hides the hot cards bar when it sets showHotCards to false.
class SlitteWebView(context: Context) : WebView(context) {
	var showHotCards = true
}
