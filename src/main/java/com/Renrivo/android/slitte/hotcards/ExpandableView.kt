/*
 * Serves as the base for hot cards: a vertical layout whose subclass supplies a clickable header
 * and a content view in init. expand and collapse animate the content's layout height to 60% of
 * the display height or to 0 over 300 ms, and report through the callbacks given to setCallbacks.
 * Each card runs one animation at a time, because a new one cancels the last after removing its
 * listeners.
 */
package com.Renrivo.android.slitte.hotcards

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.widget.LinearLayout

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

// A card: a clickable header above a content view that expands and collapses.
abstract class ExpandableView(context: Context) : LinearLayout(context) {
	var reservationId = ""
	var hotCard: HotCard? = null
	var isLastCard = false
	var forceExpand = false

	var isExpanded = false
		private set
	var isExpandAnimationStarted = false
		private set
	val isExpandedOrAnimated: Boolean
		get() = isExpanded || isExpandAnimationStarted

	// Set by init() of the subclass.
	lateinit var clickableView: View
	lateinit var contentView: View

	private var expandCallback: IValueCallback<ExpandableView?>? = null
	private var collapseCallback: IValueCallback<ExpandableView>? = null
	private var animator: ValueAnimator? = null

	open fun init() {
		orientation = VERTICAL
	}

	open fun onExpandableViewAdded(view: ExpandableView) {
	}

	fun addClickListener(listener: OnExpandableViewClickListener) {
		clickableView.setOnClickListener { listener.onExpandableViewClicked(this) }
	}

	fun setCallbacks(expand: IValueCallback<ExpandableView?>, collapse: IValueCallback<ExpandableView>) {
		expandCallback = expand
		collapseCallback = collapse
	}

	// Reports to the expand callback when the animation starts and again when it ends.
	fun expand() {
		// On a 2000 px tall display the content opens to 1200 px. The callback runs twice, first
		// with isExpandAnimationStarted true and then with isExpanded true.
		animateContent((resources.displayMetrics.heightPixels * 0.6f).toInt(), 300, {
			isExpandAnimationStarted = true
			expandCallback?.callback(this)
		}, {
			isExpandAnimationStarted = false
			isExpanded = true
			expandCallback?.callback(this)
		})
	}

	fun collapse(instant: Boolean) {
		// The flags are cleared as the animation starts, so isExpandedOrAnimated turns false
		// before the content is hidden and the collapse callback runs at the end.
		animateContent(0, if (instant) 0 else 300, {
			isExpandAnimationStarted = false
			isExpanded = false
			forceExpand = false
		}, {
			contentView.visibility = GONE
			collapseCallback?.callback(this)
		})
	}

	private fun animateContent(height: Int, duration: Long, onStart: () -> Unit, onEnd: () -> Unit) {
		// Listeners go before cancel, because cancel would otherwise run the old onEnd and could
		// hide content that a new expand is opening.
		animator?.removeAllListeners()
		animator?.cancel()

		contentView.visibility = VISIBLE
		val params = contentView.layoutParams
		// A negative height, such as WRAP_CONTENT or MATCH_PARENT, counts as 0, so the animation
		// starts from a closed view.
		animator = ValueAnimator.ofInt(params.height.coerceAtLeast(0), height)
		animator?.duration = duration
		animator?.addUpdateListener {
			params.height = it.animatedValue as Int
			contentView.layoutParams = params
		}
		animator?.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationStart(animation: Animator) = onStart()

			override fun onAnimationEnd(animation: Animator) = onEnd()
		})
		animator?.start()
	}
}
