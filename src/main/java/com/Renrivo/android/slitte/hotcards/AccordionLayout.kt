/*
 * Shows a stack of expandable hot cards at the bottom of a relative layout, above a tinted
 * overlay, and keeps that stack in sync with a server list. checkHotCards fetches the list over
 * HTTP, createCards compares it with viewList by reservationId, and checkHotCard builds or drops
 * single cards, which addCustomView and removeCustomView attach to or detach from cardsLayout.
 * While collapsed, the cards sit side by side with negative end margins so they overlap. Expanding
 * one switches cardsLayout to vertical and fades in the overlay. cardsArray, viewList,
 * numberOfCards and cardsCounter are shared state that these paths update together, mostly on the
 * main dispatcher.
 */
package com.Renrivo.android.slitte.hotcards

import android.animation.Animator
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.Renrivo.android.extensions.canShowScanner
import com.Renrivo.android.extensions.dpToPx
import com.Renrivo.android.helpers.DisplayHelper
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
class AccordionLayout : RelativeLayout, OnExpandableViewClickListener {
	/**
	 * Every constructor routes through init, so each instance builds its overlay, card row and
	 * HTTP client the same way whichever inflation path is used.
	 */
	constructor(context: Context) : super(context) {
		init(context)
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		init(context)
	}

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
		init(context)
	}

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(
		context,
		attrs,
		defStyle,
		defStyleRes
	) {
		init(context)
	}

	/**
	 * Duration in milliseconds of the card layout transition; onExpandableViewClicked also waits
	 * this long before expanding the first card so the stacking transition can run first.
	 */
	private val layoutTransitionDuration = 200L

	private var activity: Activity? = null
	private lateinit var cardLayoutTransition: LayoutTransition

	private lateinit var dummyViewParams: LinearLayout.LayoutParams
	private lateinit var displayHelper: DisplayHelper
	private lateinit var screenSize: Point

	/**
	 * Width in pixels given to every card; set by calculateCardMaxWidth and reused for new cards
	 * and for the overlap margin math.
	 */
	private var maxWidth = 0
	/**
	 * 40 dp in pixels. Each card beyond the first adds this much left padding to the collapsed
	 * phone row, e.g. three cards at density 3 get 2 * 120 = 240 px.
	 */
	private var paddingOffset = 0
	/**
	 * 40 dp in pixels: the visible slice of each collapsed card, because every card except the
	 * last gets marginEnd = marginOffset - width.
	 */
	private var marginOffset = 0

	/**
	 * Card data from the server, with cards appended and removed as views are built or dropped; it
	 * can hold cards that have no view yet.
	 */
	private var cardsArray: Array<HotCard>? = null
	/**
	 * Managed card views in insertion order; indexes into it are taken to match the order of card
	 * children in cardsLayout.
	 */
	private val viewList: ArrayList<ExpandableView> = ArrayList()

	/**
	 * Set by onKeyboardHeightChanged; while true, expand and collapse first hide the keyboard and
	 * wait before changing the layout.
	 */
	private var isKeyboardOpen = false

	private lateinit var dummyView: View
	/**
	 * Counts cards built by checkHotCard and is compared with cardsArray.size - 1 to decide which
	 * card is marked last; remove and child removal overwrite it.
	 */
	var cardsCounter = 0

	//Variables, used to provide improved positioning code for explicit width values
	private var realWidth = 0
	/**
	 * Negative top margin (-10 dp) used while expanded so the stacked cards overlap vertically.
	 */
	private var cardTopMargin = 0f
	private var previousTabletDevice = false
	private var isTabletDevice = false
		set(value) {
			println("new isTabletDevice: $value")
			field = value
		}

	private lateinit var client: OkHttpClient
	private lateinit var dispatcher: Dispatcher
	/**
	 * Guards checkHotCards against overlapping requests; every callback path and the exception
	 * handler clear it.
	 */
	private var requestInProgress = false
	/**
	 * Blocks onExpandableViewClicked while an expand is under way; expandCallback and
	 * resetCardsWidth clear it.
	 */
	private var expandAnimationStarted = false
	private var overlayView: View? = null
	var cardsLayout: LinearLayout? = null
	/**
	 * Number of ExpandableView children in cardsLayout, kept by the hierarchy listener and
	 * resynced by removeCustomView.
	 */
	var numberOfCards = 0

	var showAccordionLayout = true
	/**
	 * Delay in milliseconds after which an attached layout transition is dropped if it is no
	 * longer running.
	 */
	private val clearTransitionTimer: Long = 1000
	private var checkHotCardsHandler: Handler? = null
	/**
	 * Consecutive failed fetches. The retry delay grows linearly with it, and a successful
	 * response resets it.
	 */
	private var numberOfCheckTries = 0

	/**
	 * Forwards the language update only to children that are AccordionElement; other
	 * ExpandableView types are skipped.
	 */
	fun updateLanguage() {
		for (expandableView in viewList) {
			if (expandableView is AccordionElement) {
				expandableView.updateLanguage()
			}
		}
	}

	/**
	 * Receives expand notifications registered through setCallbacks. A null view, or one whose
	 * expand animation has started, leaves the click guard set. Otherwise the guard is released,
	 * collapse(false) runs on every other expanded card (matched by a different reservationId),
	 * and after 500 ms the overlay is hidden if no card counts as expanded by then.
	 */
	private val expandCallback: IValueCallback<ExpandableView?> = object : IValueCallback<ExpandableView?> {
		override fun callback(expandableView: ExpandableView?) {
			cardsLayout?.orientation = LinearLayout.VERTICAL

			if (expandableView == null || expandableView.isExpandAnimationStarted) {
				expandAnimationStarted = true
			} else {
				expandAnimationStarted = false
				for (view in viewList) {
					if (view.reservationId != expandableView.reservationId && view.isExpandedOrAnimated) {
						view.collapse(false)
					}
				}
				Handler(Looper.getMainLooper()).postDelayed({ if (!isCardExpanded) toggleOverlay(false) }, 500)
			}
		}
	}

	/**
	 * Runs after a card collapses. With the keyboard open, it waits 500 ms and hides the keyboard
	 * first. Then, only if no card is still expanded, it restores the phone left padding of (cards
	 * - 1) * paddingOffset and lays the cards out again as an overlapping row through
	 * resetCardsWidth.
	 */
	private val collapseCallback: IValueCallback<ExpandableView> = object : IValueCallback<ExpandableView> {
		override fun callback(view: ExpandableView?) {
			val handler = Handler(Looper.getMainLooper())
			val delay: Long = if (isKeyboardOpen) 500 else 0

			handler.postDelayed({
				if (isKeyboardOpen) {
					forceHideKeyboard()
				}
				if (!isCardExpanded) {
					if (!isTabletDevice) {
						if (cardsArray != null && cardsArray?.isNotEmpty() == true) {
							cardsLayout?.setPadding(((cardsArray?.size)?.minus(1))?.times(paddingOffset) ?: 0, 0, 0, 0)
						}
					}
					resetCardsWidth()
				}
			}, delay)
		}
	}

	/**
	 * Hides the soft keyboard through the window token of the activity's focused view, or of a new
	 * view when nothing has focus, posting the call to the main dispatcher.
	 */
	private fun forceHideKeyboard() {
		val inputMethodManager =
			SlitteActivity.instance?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

		val focus = SlitteActivity.instance?.currentFocus ?: View(SlitteActivity.instance)

		CoroutineScope(Dispatchers.Main).launch { inputMethodManager.hideSoftInputFromWindow(focus.windowToken, 0) }
	}

	/**
	 * Builds the child tree once: the full-size overlay first and cardsLayout after it, so the
	 * cards draw above the overlay. It also fixes the pixel offsets from the system display
	 * density, sizes cards through calculateCardMaxWidth and creates a single-request HTTP client.
	 */
	private fun init(context: Context) {
		activity = if (context is Activity) {
			context
		} else {
			null
		}

		val metrics = Resources.getSystem().displayMetrics
		val margin = (20 * metrics.density).toInt()
		cardsArray = emptyArray()

		cardLayoutTransition = LayoutTransition()
		cardLayoutTransition.setDuration(layoutTransitionDuration)

		displayHelper = DisplayHelper(context)
		screenSize = displayHelper.size

		marginOffset = (40 * Resources.getSystem().displayMetrics.density).toInt()
		paddingOffset = (40 * Resources.getSystem().displayMetrics.density).toInt()

		cardTopMargin = (-10 * Resources.getSystem().displayMetrics.density)

		// Both branches yield screenSize.x: 1920x1080 gives 1920 and 1080x1920 gives 1080.
		realWidth = if (screenSize.x > screenSize.y) {
			screenSize.x.coerceAtLeast(screenSize.y)
		} else {
			screenSize.x.coerceAtMost(screenSize.y)
		}

		overlayView = View(context)
		overlayView?.id = R.id.hotcards_overlay_view
		val overlay = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
		overlayView?.setBackgroundColor(ContextCompat.getColor(context, R.color.hotcard_overlay))
		overlayView?.visibility = GONE
		// Tapping the dimmed area around the cards collapses all of them.
		overlayView?.setOnClickListener {
			collapseAllCards()
		}
		addView(overlayView, overlay)

		cardsLayout = LinearLayout(context)
		// Keeps numberOfCards and the overlap margins in step with the children of cardsLayout.
		// addCustomView adds to viewList before calling addView, so here the newest card is
		// viewList[numberOfCards - 1] and the one before it is at numberOfCards - 2.
		cardsLayout?.setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
			override fun onChildViewAdded(parent: View, child: View) {
				if (child is ExpandableView) {
					numberOfCards++

					if (!(SlitteActivity.instance != null && SlitteApp.currentTappId == SlitteActivity.instance?.smartClientTappId) && !(SlitteActivity.instance != null && SlitteApp.currentTappId == SlitteActivity.instance?.cardsTappId) && !(SlitteActivity.instance != null && SlitteApp.currentTappId == SlitteActivity.instance?.calendarTappId) && displayHelper.isLandScape == false) {
						// The row is shown only when currentTappId matches none of the three
						// listed ids and the screen is in portrait; the same test decides
						// auto-open in addCustomView.
						changeVisibility(VISIBLE)
					}
					val params = child.layoutParams as LinearLayout.LayoutParams
					// A card added while another is expanded joins the vertical stack with the
					// negative top margin instead of the row.
					if (isCardExpanded) {
						params.topMargin = cardTopMargin.toInt()
						params.marginEnd = 0
					}
					params.width = maxWidth
					child.layoutParams = params
					// The card before the new one has isLastCard recomputed and gets marginEnd =
					// marginOffset - maxWidth, e.g. 120 - 960 = -840 px, so the new card covers
					// all but 120 px of it.
					if (numberOfCards > 1 && numberOfCards - 2 > -1 && numberOfCards - 2 < viewList.size) {
						val sView = viewList[numberOfCards - 2]
						if (cardsArray != null && cardsArray?.isNotEmpty() == true) {
							sView.isLastCard = (cardsCounter == cardsArray!!.size - 1)

							if (!isCardExpanded) {
								val sViewParams = sView.layoutParams
								var sViewMarginParams: LinearLayout.LayoutParams? = null

								if (sViewParams is LinearLayout.LayoutParams) {
									sViewMarginParams = sViewParams
								}

								println("marginEnd: ${(marginOffset - maxWidth)}, marginOffset: $marginOffset, cardMaxWidth: $maxWidth")

								sViewMarginParams?.marginEnd = (marginOffset - maxWidth)

								sView.layoutParams = sViewMarginParams

								requestLayout()
							}
						}
					}
				}
			}

			// On removal, the count drops and the layout hides when no card is left. The new final
			// view is marked last, and on phones the collapsed row gives back one paddingOffset of
			// left padding before the margins are recomputed.
			override fun onChildViewRemoved(parent: View, child: View) {
				if (child is ExpandableView) {
					if (numberOfCards >= 1) {
						numberOfCards--
						cardsCounter = numberOfCards
					}

					if (numberOfCards < 1) {
						changeVisibility(GONE)
						return
					}

					if (numberOfCards - 1 < viewList.size && numberOfCards - 1 > -1) {
						val sView = viewList[numberOfCards - 1]
						sView.isLastCard = true
					}

					if (!isTabletDevice) {
						if (!isCardExpanded) {
							cardsLayout?.setPadding(cardsLayout!!.paddingLeft - paddingOffset, 0, 0, 0)
						}
					}
					resetCardsWidth()
				}
			}
		})
		// Unclipped children and padding keep cards placed with negative margins, or translated
		// during the slide-in, visible outside the layout bounds.
		cardsLayout?.orientation = LinearLayout.HORIZONTAL
		cardsLayout?.clipChildren = false
		cardsLayout?.clipToPadding = false

		// A tiny placeholder child, visible only while the cards are stacked vertically; at
		// density 3 its size is (0.15).toInt() = 0 px.
		val dummyViewSize = (0.05f * metrics.density).toInt()
		dummyView = View(context)
		dummyViewParams = LinearLayout.LayoutParams(dummyViewSize, dummyViewSize)
		dummyView.visibility = GONE
		cardsLayout?.addView(dummyView, dummyViewParams)

		calculateCardMaxWidth(context)

		val cardsParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
		cardsParams.marginEnd = margin
		cardsParams.marginStart = margin
		// The card row is anchored to the bottom with 20 dp side margins; updateBottomMargin and
		// onKeyboardHeightChanged later move it up.
		cardsParams.addRule(ALIGN_PARENT_BOTTOM)
		cardsParams.addRule(CENTER_IN_PARENT)

		cardsLayout?.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
		addView(cardsLayout, cardsParams)

		dispatcher = Dispatcher()
		// With maxRequests = 1, this client runs one call at a time and queues any others.
		dispatcher.maxRequests = 1
		client = OkHttpClient.Builder().dispatcher(dispatcher).build()
	}

	/**
	 * Recomputes the screen size, the tablet flag and the card width. A device counts as a tablet
	 * from the app flag or from a width above the tablet_width dimension, and tablets get a fixed
	 * card width instead of screen width minus marginOffset.
	 */
	private fun calculateCardMaxWidth(context: Context) {
		screenSize = displayHelper.size

		realWidth = if (screenSize.x > screenSize.y) {
			screenSize.x.coerceAtLeast(screenSize.y)
		} else {
			screenSize.x.coerceAtMost(screenSize.y)
		}

		isTabletDevice = SlitteApp.isTablet || realWidth > context.resources.getDimension(R.dimen.tablet_width)
			.toInt()
		previousTabletDevice = isTabletDevice
		maxWidth = if (!previousTabletDevice) {
			// For example, a phone 1080 px wide at density 3 gets 1080 - 120 = 960 px.
			realWidth - marginOffset
		} else {
			context.resources.getDimension(R.dimen.hotcard_tablet_max_width).toInt()
		}
	}

	/**
	 * Reapplies maxWidth to every card after a configuration change, on the main dispatcher and
	 * only when cards exist. Collapsed cards get the overlap margin, except the last, which gets
	 * 0. A collapsed phone row gets (cards - 1) * paddingOffset of left padding; every other case
	 * gets none.
	 */
	fun onConfigurationChanged(_context: Context) {
		calculateCardMaxWidth(_context)

		if (cardsArray != null && cardsArray?.isNotEmpty() == true) {
			CoroutineScope(Dispatchers.Main).launch {
				for ((index, view) in viewList.withIndex()) {
					val tempParams = view.layoutParams as LinearLayout.LayoutParams
					view.layoutParams = LinearLayout.LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT)
					tempParams.width = maxWidth

					if (!isCardExpanded) {
						if (index == viewList.size - 1) {
							tempParams.marginEnd = 0
						} else {
							tempParams.marginEnd = marginOffset - maxWidth
						}
					} else {
						val paramsCard = view.layoutParams as LinearLayout.LayoutParams
						paramsCard.topMargin = cardTopMargin.toInt()
					}

					view.layoutParams = tempParams
				}
				if (!isTabletDevice && !isCardExpanded && cardsArray?.isEmpty() != true) {
					cardsLayout?.setPadding(paddingOffset * (cardsArray!!.size - 1), 0, 0, 0)
				} else {
					cardsLayout?.setPadding(0, 0, 0, 0)
				}
			}
		}
	}

	/**
	 * Lays the cards out again as a horizontal overlapping row with a temporary transition, but
	 * only when nothing is expanded; the click guard is cleared either way. The card at index
	 * numberOfCards - 1 keeps marginEnd 0, the others get marginOffset minus their own width, and
	 * all top margins are reset.
	 */
	private fun resetCardsWidth() {
		if (!isCardExpanded) {
			CoroutineScope(Dispatchers.Main).launch {
				cardsLayout?.layoutTransition = cardLayoutTransition
				dummyView.visibility = GONE

				Handler(Looper.getMainLooper()).postDelayed({
					// The transition is detached after clearTransitionTimer unless it is still
					// running, so later child changes are not animated by default.
					if (cardsLayout?.layoutTransition == null || cardsLayout?.layoutTransition?.isRunning != true) {
						cardsLayout?.layoutTransition = null
					}
				}, clearTransitionTimer)

				cardsLayout?.orientation = LinearLayout.HORIZONTAL

				for ((index, view) in viewList.withIndex()) {
					val tempParams = view.layoutParams as? LinearLayout.LayoutParams
					if (index == numberOfCards - 1) {
						tempParams?.marginEnd = 0
					} else if (tempParams != null) {
						tempParams.marginEnd = marginOffset - tempParams.width
					}
					tempParams?.topMargin = 0
					view.layoutParams = tempParams
					view.requestLayout()
				}
				cardsLayout?.requestLayout()
			}
		}

		expandAnimationStarted = false
	}

	/**
	 * Order matters here. The view enters viewList before addView so the hierarchy listener can
	 * find the previous card by index, and callbacks are set before a possible auto-open. A card
	 * whose hotCard has autoOpen opens at once, under the same tapp and orientation test used to
	 * show the row.
	 */
	private fun addCustomView(view: ExpandableView) {
		view.init()
		view.clipChildren = false
		view.clipToPadding = false
		viewList.add(view)
		view.addClickListener(this)
		val viewParams = LinearLayout.LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT)
		viewParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
		view.layoutParams = viewParams

		cardsLayout?.addView(view)

		if (!isTabletDevice) {
			if (!isCardExpanded) {
				if (cardsArray != null && cardsArray?.isNotEmpty() == true) {
					cardsLayout?.setPadding(((cardsArray?.size)?.minus(1))?.times(paddingOffset) ?: 0, 0, 0, 0)
				}
			}
		}

		cardsLayout?.requestLayout()
		view.onExpandableViewAdded(view)
		view.setCallbacks(expandCallback, collapseCallback)

		val shouldExpand = !(SlitteActivity.instance != null && SlitteApp.currentTappId == SlitteActivity.instance?.smartClientTappId) && !(SlitteActivity.instance != null && SlitteApp.currentTappId == SlitteActivity.instance?.cardsTappId) && !(SlitteActivity.instance != null && SlitteApp.currentTappId == SlitteActivity.instance?.calendarTappId) && displayHelper.isLandScape == false

		if (view.hotCard?.autoOpen == true && shouldExpand) {
			onExpandableViewClicked(view)
		}
	}

	/**
	 * Detaches a card. If it was expanded, collapseCallback resets the layout, and if it was
	 * expanded or animating, the overlay is hidden. Every viewList entry with the same
	 * reservationId is dropped, the child is removed (which fires onChildViewRemoved), and the
	 * card leaves cardsArray. With no views left, the counters and the array are reset.
	 */
	internal fun removeCustomView(view: ExpandableView) {
		if (view.isExpanded) {
			collapseCallback.callback(view)
		}

		if (view.isExpandedOrAnimated) {
			CoroutineScope(Dispatchers.Main).launch {
				toggleOverlay(false)
			}
		}

		val iterator = viewList.iterator()

		while (iterator.hasNext()) {
			val current = iterator.next()

			if ((current.reservationId).equals(other = view.reservationId, ignoreCase = false)) {
				iterator.remove()
			}
		}

		cardsLayout?.removeView(view)

		// The hierarchy listener has already decremented numberOfCards; this resyncs it with
		// viewList.
		numberOfCards = viewList.size

		cardsArray = remove(view.reservationId)

		if (numberOfCards < 1) {
			cardsCounter = 0
			cardsArray = emptyArray()
		}
	}

	/**
	 * Handles a tap on a card. isCardExpanded is read once, before any change. On the first
	 * expansion from the row, all cards are stacked vertically, padding is removed, the
	 * placeholder is shown, and the expand waits layoutTransitionDuration. When a card is already
	 * open, the tapped one expands at once. Tapping an open card collapses it and hides the
	 * overlay.
	 */
	override fun onExpandableViewClicked(expandableView: ExpandableView) {
		if (expandAnimationStarted) {
			return
		}
		expandAnimationStarted = true

		// keyboard is open so we close it and wait a moment before opening the Cards
		var delay: Long = 0
		if (isKeyboardOpen) {
			delay = 300
			forceHideKeyboard()
		}

		Handler(Looper.getMainLooper()).postDelayed({
			val cardExpanded = isCardExpanded

			for (view in viewList) {
				CoroutineScope(Dispatchers.Main).launch {
					// stack the cards on top of each other before the first card is expanded
					if (!cardExpanded) {
						val params = view.layoutParams as? LinearLayout.LayoutParams
						params?.marginEnd = 0
						params?.topMargin = cardTopMargin.toInt()
						view.layoutParams = params
					}
				}

				if (view != expandableView && view.isExpandedOrAnimated) {
					view.collapse(false)
				}
			}

			CoroutineScope(Dispatchers.Main).launch {
				if (!cardExpanded) {
					cardsLayout?.layoutTransition = cardLayoutTransition
					cardsLayout?.orientation = LinearLayout.VERTICAL
					cardsLayout?.setPadding(0, 0, 0, 0)
					dummyView.visibility = VISIBLE
				}
			}

			val expandDelay = if (cardExpanded) 0 else layoutTransitionDuration

			if (!expandableView.isExpandedOrAnimated) {
				Handler(Looper.getMainLooper()).postDelayed({
					expandableView.expand()
					expandableView.forceExpand = true
					toggleOverlay(true)
				}, expandDelay)
			} else {
				expandableView.collapse(false)
				toggleOverlay(false)
			}
		}, delay)
	}

	/**
	 * Fetches the hot card list unless a request is in flight or the web token has expired. The
	 * callbacks run off the main thread, and card and view changes are moved to the main
	 * dispatcher. The websocket connection is started on every call that passes both checks.
	 */
	fun checkHotCards(mContext: Context) {
		try {
			if (requestInProgress) {
				return
			}

			if (LoginManager.getInstance().isWebTokenExpired) {
				return
			}

			val request = Request.Builder().url(
				"${SlitteApp.webApiUrl}/AccountService/v1.0/Reservation/Reservation/hot"
			).header(
				"Accept", "application/json"
			).header(
				"Authorization", "Bearer " + LoginManager.getInstance().currentToken
			).header("User-Agent", SlitteApp.getUserAgent(true)).get().build()
			requestInProgress = true

			client.newCall(request).enqueue(object : Callback {
				// A retry is scheduled only while the app is in the foreground, with a linearly
				// growing delay: 5 s after the first failure, 10 s after the second and 15 s after
				// the third. Pending retries are cancelled first, so at most one is queued.
				override fun onFailure(call: Call, e: IOException) {
					if (checkHotCardsHandler == null) {
						checkHotCardsHandler = Handler(Looper.getMainLooper())
					}
					checkHotCardsHandler?.removeCallbacksAndMessages(null)
					if (SlitteApp.isAppForeground) {
						numberOfCheckTries++
						checkHotCardsHandler?.postDelayed(
							{ checkHotCards(mContext) }, 5000L * numberOfCheckTries
						)
					}
					Log.w(TAG, e, "Get HotCards - onFailure")
					requestInProgress = false
					SlitteApp.hotCardsChecked = false
				}

				override fun onResponse(call: Call, response: Response) {
					SlitteApp.hotCardsChecked = false

					val body = try {
						response.body?.string()
					} catch (e: IOException) {
						Log.w(TAG, e, "Get HotCards - body not read")
						null
					}

					val data = LogData().add("responseCode", response.code).add("body", body)

					if (response.code == 204) {
						// no hot cards available -> remove all cards
						CoroutineScope(Dispatchers.Main).launch {
							cardsLayout?.removeAllViews()
							viewList.clear()
							changeVisibility(GONE)
							cardsArray = emptyArray()
							numberOfCards = 0
							cardsCounter = 0
						}
						requestInProgress = false
						return
					}

					// Any code below 300 with a body counts as success: retries are reset and the
					// body is parsed as a JSON array of HotCard. A body that fails to parse is
					// logged and dropped.
					if (response.code < 300 && body != null) {
						numberOfCheckTries = 0
						checkHotCardsHandler?.removeCallbacksAndMessages(null)
						val gson = Gson()
						val cards = try {
							gson.fromJson(body, Array<HotCard>::class.java)
						} catch (e: JsonParseException) {
							Log.w(TAG, e, "Get HotCards - invalid body")
							requestInProgress = false
							return
						}

						// The cards and views are only touched on the main thread.
						CoroutineScope(Dispatchers.Main).launch {
							cardsArray = cards
							createCards(mContext)
						}

						// The activity's hotCardsHeight is read a second later; its value is not
						// used here.
						Handler(Looper.getMainLooper()).postDelayed({ SlitteActivity.instance?.hotCardsHeight }, 1000)

						requestInProgress = false
						return
					}

					// Codes of 300 and above, and responses without a body, are only logged with
					// their code and body.
					Log.w(TAG, "Get HotCards - Error", data)
					requestInProgress = false
				}
			})

			HotCardsWebSocketManager.getInstance().startWebSocketConnection()
		} catch (e: Exception) {
			e.printStackTrace()
			requestInProgress = false
			Log.w(TAG, e, "Get HotCards Exception")
		}
	}

	/**
	 * Compares cardsArray with viewList by reservationId. Unknown cards are built through
	 * checkHotCard. Known cards whose fields differ per equalCard are removed and rebuilt with
	 * animation. Views whose card is no longer in the array are removed. A null or empty array
	 * clears every card and counter.
	 */
	private fun createCards(mContext: Context) {
		if (cardsArray != null && cardsArray?.isNotEmpty() == true) {
			for (item in cardsArray!!) {
				if (getExpandableView(item.reservationId) == null) {
					CoroutineScope(Dispatchers.Main).launch {
						checkHotCard(mContext, item, false)
					}
				} else {
					val view: ExpandableView? = getExpandableView(item.reservationId)
					if (!equalCard(item, view?.hotCard)) {
						CoroutineScope(Dispatchers.Main).launch {
							val v = getExpandableView(item.reservationId)

							if (v != null) removeCustomView(v)

							checkHotCard(mContext, item, true)
						}
					}
				}
			}

			if (viewList.size > 0) {
				// Iterates over a copy, so removals from viewList cannot disturb the loop.
				for (view in viewList.toList()) {
					val card = cardsArray?.find {
						it.reservationId.equals(other = view.reservationId, ignoreCase = false)
					}

					if (card == null) {
						CoroutineScope(Dispatchers.Main).launch {
							removeCustomView(view)
						}
					}
				}
			}
		} else {
			CoroutineScope(Dispatchers.Main).launch {
				cardsLayout?.removeAllViews()

				viewList.clear()

				changeVisibility(GONE)

				cardsArray = emptyArray()

				numberOfCards = 0
				cardsCounter = 0
			}
		}
	}

	/**
	 * Parses a local date and minute as yyyy-MM-dd'T'HH:mm in the default zone, then adds that
	 * zone's offset, so a zone at +1 h yields the parsed instant plus 3,600,000 ms. Null, empty or
	 * unparsable input yields -1.
	 */
	fun parseISO8601(dateString: String?): Long {
		var timestamp: Long = -1
		try {
			if (dateString.isNullOrEmpty()) {
				return -1
			}
			val calendar = Calendar.getInstance(TimeZone.getDefault())
			val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm")
			simpleDateFormat.calendar = calendar
			calendar.time = simpleDateFormat.parse(dateString)
			timestamp =
				calendar.timeInMillis + TimeZone.getDefault().getOffset(calendar.timeInMillis)
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return timestamp
	}

	/**
	 * Fades the overlay in or out over 200 ms and returns early when it is already in the
	 * requested state. A fade-in makes the overlay visible as it starts; a fade-out sets it to
	 * GONE only when it ends.
	 */
	internal fun toggleOverlay(show: Boolean) {
		if ((show && overlayView?.visibility == VISIBLE) || (!show && overlayView?.visibility == GONE)) return

		val animation: Animation =
			AlphaAnimation((if (show) 0f else 1f), (if (show) 1f else 0f))
		animation.setAnimationListener(object : Animation.AnimationListener {
			override fun onAnimationStart(animation: Animation) {
				if (show) {
					overlayView?.visibility = VISIBLE
				}
			}

			override fun onAnimationEnd(animation: Animation) {
				if (!show) {
					overlayView?.visibility = GONE
				}
			}

			override fun onAnimationRepeat(animation: Animation) {
			}
		})
		animation.interpolator = DecelerateInterpolator()
		animation.duration = 200

		overlayView?.clearAnimation()
		overlayView?.animation = animation
		animation.start()

		// After hiding, the activity's hotCardsHeight is read once 300 ms have passed.
		if (!show) {
			Handler(Looper.getMainLooper()).postDelayed({ SlitteActivity.instance?.hotCardsHeight }, 300)
		}
	}

	/**
	 * Returns a new array with the card added at the end, or null when cardsArray is null;
	 * cardsArray itself is left unchanged.
	 */
	fun append(element: HotCard): Array<HotCard>? {
		val asList = cardsArray?.toMutableList()
		asList?.add(element)
		return asList?.toTypedArray()
	}

	/**
	 * Returns a new array without any card of that reservationId and sets cardsCounter to its
	 * size; an empty array is returned as it is.
	 */
	fun remove(reservationId: String): Array<HotCard> {
		if (cardsArray?.isEmpty() == true) {
			return cardsArray as Array<HotCard>
		}

		val list: MutableList<HotCard> = cardsArray!!.toMutableList()

		val iterator = list.iterator()

		while (iterator.hasNext()) {
			if ((iterator.next().reservationId).equals(other = reservationId, ignoreCase = false)) {
				iterator.remove()
			}
		}

		cardsCounter = list.size

		return list.toTypedArray()
	}

	/**
	 * Decides whether a card gets a view. Both times are cut at their last colon before parsing,
	 * dropping the seconds: ...T10:30:45 becomes ...T10:30. A string with no colon after index 0
	 * is kept whole. A shown card is removed when its hot time is missing or either time is
	 * already past. An unshown card is built only when both times are now or later; otherwise it
	 * is dropped from cardsArray.
	 */
	fun checkHotCard(mContext: Context, card: HotCard, animate: Boolean) {
		val cardView = getExpandableView(card.reservationId)

		val userFrom = card.hotTime

		val startTime: Long
		val expires: Long

		var imageUrl: String?

		val hotTimeFrom: String? = if (userFrom?.isNotEmpty() == true) {
			val index = userFrom.lastIndexOf(":").let { if (it > 0) it else userFrom?.length }
			userFrom?.substring(0, index!!)
		} else {
			null
		}

		startTime = parseISO8601(hotTimeFrom)

		val userTill = card.endTime
		val index = userTill.lastIndexOf(":").let { if (it > 0) it else userTill.length }
		val hotTimeTill = userTill.substring(0, index)
		expires = parseISO8601(hotTimeTill)

		if (cardView != null) {
			if (card.hotTime == null || card.hotTime?.isEmpty() == true) {
				CoroutineScope(Dispatchers.Main).launch {
					if (animate) {
						cardsLayout?.layoutTransition = cardLayoutTransition
					}
					removeCustomView(cardView)
				}
			} else {
				if (startTime < System.currentTimeMillis() || expires < System.currentTimeMillis()) {
					CoroutineScope(Dispatchers.Main).launch {
						if (animate) {
							cardsLayout?.layoutTransition = cardLayoutTransition
						}
						removeCustomView(cardView)
					}
				}
			}
			return
		} else {
			if (startTime >= System.currentTimeMillis() && expires >= System.currentTimeMillis()) {
				// The color stays the default app color unless card.color parses as a hex color
				// once a leading # is added; an invalid value is logged and the default kept.
				var color = ContextCompat.getColor(mContext, R.color.chayns_app_main_color)

				if (!card.color.isNullOrBlank()) {
					try {
						color = Color.parseColor("#${card.color}")
					} catch (exception: NumberFormatException) {
						Log.i(TAG, exception, "hot card color invalid")
					}
				}

				imageUrl = "https://images.example/l/${card.locationId}?size=75"

				if (!card.imageUrl.isNullOrEmpty()) {
					// An imageUrl that holds a JSON object is read as PkPassLogo. Its logo, or a
					// fixed image when the logo is empty, becomes the image. Its comma-separated
					// backgroundColor keeps only digits per part, e.g. "rgb(12, 34, 56)" gives 12,
					// 34, 56 and #0c2238. Any failure there restores the default color. A non-JSON
					// imageUrl is used directly as the image.
					if (isJSONValid(card.imageUrl)) {
						val gson = Gson()
						try {
							val pkPassLogo = gson.fromJson(card.imageUrl, PkPassLogo::class.java)
							imageUrl = if (!pkPassLogo.logo.isNullOrEmpty()) {
								pkPassLogo.logo
							} else {
								"https://img.example/v1/images/53e7e8ff-d5be-eb11-80db-0025905a8161.png"
							}
							val rgbValues = pkPassLogo.backgroundColor.split(",")
							val red = rgbValues[0].filter { char -> char.isDigit() }.toInt()
							val green = rgbValues[1].filter { char -> char.isDigit() }.toInt()
							val blue = rgbValues[2].filter { char -> char.isDigit() }.toInt()
							color = Color.parseColor("#${String.format("%02x%02x%02x", red, green, blue)}")
						} catch (e: Exception) {
							Log.w(TAG, e, "PkPass color invalid")
							color = ContextCompat.getColor(mContext, R.color.chayns_app_main_color)
						}
					} else {
						imageUrl = card.imageUrl
					}
				}

				// Without a card color, the color chosen above is sent as six hex digits without
				// alpha, e.g. 0xFF336699 becomes 336699.
				val hexColor: String? = if (card.color.isNullOrBlank()) {
					String.format("%06X", (0xFFFFFF and color))
				} else {
					card.color
				}

				// The wrapper URL carries card data as query parameters. The bundle and remote
				// entry URLs are encoded, and ##lang## is sent exactly as written here.
				val cardUrl = mContext.resources.getString(R.string.hotcards_wrapper_url) +
					"?lang=##lang##" +
					"&bundleUrl=${Uri.encode(card.url)}" +
					"&reservationId=${card.reservationId}" +
					"&systemId=${card.systemId}" +
					"&locationId=${card.locationId}" +
					"&hotCardColor=$hexColor" +
					"&hotCardColorMode=${card.colorMode}" +
					"&scope=${card.scope ?: ""}" +
					"&remoteEntryUrl=${Uri.encode(card.remoteEntryUrl ?: "")}" +
					"&AppVersion=7026" +
					"&OS=Android"

				// The card is appended before the last-card test, so isLastCard is true when
				// cardsCounter equals the new last index. cardsCounter is incremented after the
				// view is built.
				if (cardsArray != null && cardsArray?.contains(card) == false) cardsArray = append(card)

				// When no cards are known, the new card counts as last.
				val isLastCard = if (cardsArray != null && cardsArray?.isNotEmpty() == true) {
					cardsCounter == cardsArray!!.size - 1
				} else {
					true
				}

				val view = AccordionElementBuilder(mContext)
					.setTitle(card.showname)
					.setImageUrl(imageUrl)
					.setUrl(cardUrl)
					.setClickableViewColor(color)
					.setReservationId(card.reservationId)
					.setColorMode(card.colorMode)
					.setIsLastCard(isLastCard).build()

				view.hotCard = card

				cardsCounter++

				CoroutineScope(Dispatchers.Main).launch {
					// The check is repeated on the main dispatcher, so a card queued twice is
					// attached only once.
					if (getExpandableView(card.reservationId) == null) {
						if (animate) {
							cardsLayout?.layoutTransition = cardLayoutTransition
						}

						addCustomView(view)

						Handler(Looper.getMainLooper()).postDelayed({
							if (cardsLayout?.layoutTransition == null || cardsLayout?.layoutTransition?.isRunning != true) {
								cardsLayout?.layoutTransition = null
							}
						}, clearTransitionTimer)
					}
				}
			} else {
				// hot time or end time has already passed -> remove it
				cardsArray = remove(card.reservationId)
			}
		}
	}

	/**
	 * Lifts the card row to height plus 13 dp, e.g. height + 39 px at density 3, on the main
	 * dispatcher.
	 */
	fun updateBottomMargin(height: Int) {
		val defaultMargin = 13.dpToPx()

		CoroutineScope(Dispatchers.Main).launch {
			(cardsLayout?.layoutParams as? LayoutParams)?.bottomMargin = height + defaultMargin
			cardsLayout?.requestLayout()
		}
	}

	/**
	 * Shows or hides the row. GONE is forced when the activity cannot show the scanner. An
	 * unchanged state returns early, also resetting the fragment bottom margin when the row is
	 * gone. Showing while a card is expanded skips the animation. Otherwise, showing needs at
	 * least one card and showHotCards on the current web view, and slides cardsLayout up from 200
	 * dp to 0 over 300 ms, or with no duration when withAnimation is false. If those conditions
	 * fail, the row is hidden.
	 */
	fun changeVisibility(v: Int, withAnimation: Boolean = true) {
		var visibility = v

		if (activity?.canShowScanner() == false) {
			visibility = GONE
		}

		if (visibility == getVisibility()) {
			if (visibility == GONE) {
				SlitteActivity.instance?.updateFragmentBottomMargin(0, true, 0f)
			}
			return
		}
		if (visibility == VISIBLE && isCardExpanded) {
			setVisibility(VISIBLE)
			return
		}

		val delay: Long = if (withAnimation) 300 else 0

		// The activity's hotCardsHeight is read after the same delay as the slide.
		Handler(Looper.getMainLooper()).postDelayed({ SlitteActivity.instance?.hotCardsHeight }, delay)

		if (visibility != GONE) {
			try {
				if (
					numberOfCards > 0 &&
					SlitteActivity.instance?.currentWebView?.showHotCards == true
				) {
					if (getVisibility() == VISIBLE) return

					val displayMetrics = Resources.getSystem().displayMetrics
					val animStartValue = 200 * displayMetrics.density
					val animEndValue = 0f

					val slideInAnimator = ValueAnimator.ofFloat(animStartValue, animEndValue)

					slideInAnimator.duration = delay

					slideInAnimator.addUpdateListener { animation ->
						cardsLayout?.let {
							it.translationY = animation.animatedValue as Float
						}
						cardsLayout?.requestLayout()
					}

					var slideInStarted = false
					slideInAnimator.addListener(object : Animator.AnimatorListener {
						override fun onAnimationStart(animation: Animator) {
							slideInStarted = true
							// Visibility switches when the slide starts, not when it is scheduled.
							setVisibility(VISIBLE)
						}

						override fun onAnimationEnd(animation: Animator) {
						}

						override fun onAnimationCancel(animation: Animator) {
						}

						override fun onAnimationRepeat(animation: Animator) {
						}
					})

					if (!slideInStarted) {
						CoroutineScope(Dispatchers.Main).launch {
							slideInAnimator.start()
						}
					}
				} else {
					CoroutineScope(Dispatchers.Main).launch {
						setVisibility(GONE)
						SlitteActivity.instance?.updateFragmentBottomMargin(0, true, 0f)
					}
				}
			} catch (e: Exception) {
				Log.d(TAG, e, "Failed to show cards...")
			}
		} else {
			CoroutineScope(Dispatchers.Main).launch {
				setVisibility(GONE)
				SlitteActivity.instance?.updateFragmentBottomMargin(0, true, 0f)
			}
		}

		println("view visibility $visibility")
	}

	/**
	 * Returns the first view whose reservationId matches exactly, comparing case-sensitively, or
	 * null.
	 */
	private fun getExpandableView(resId: String?): ExpandableView? {
		val iterator = viewList.iterator()

		while (iterator.hasNext()) {
			val view = iterator.next()

			if ((view.reservationId).equals(other = resId, ignoreCase = false)) {
				return view
			}
		}

		return null
	}

	/**
	 * Only a JSON object passes; arrays and plain strings fail.
	 */
	private fun isJSONValid(test: String): Boolean {
		try {
			JSONObject(test)
		} catch (ex: JSONException) {
			return false
		}
		return true
	}

	/**
	 * True when any card reports isExpandedOrAnimated or has forceExpand set. Within this class,
	 * only collapseAllCards clears forceExpand.
	 */
	val isCardExpanded: Boolean
		get() {
			var expanded = false
			for (view in viewList) {
				if (view.isExpandedOrAnimated || view.forceExpand) {
					expanded = true
				}
			}
			return expanded
		}

	/**
	 * Collapses every open card, after hiding the keyboard and waiting 300 ms if it was open, then
	 * clears forceExpand on all cards and hides the overlay. When nothing was open, it still runs
	 * collapseCallback with the first view so stacked cards return to the row.
	 */
	fun collapseAllCards() {
		var isAnyCardExpanded = false

		var delay: Long = 0
		if (isKeyboardOpen) {
			delay = 300
			forceHideKeyboard()
		}

		Handler(Looper.getMainLooper()).postDelayed({
			for (view in viewList) {
				if (view.isExpandedOrAnimated) {
					view.collapse(false)
					isAnyCardExpanded = true
				}
				view.forceExpand = false
			}
			if (!isAnyCardExpanded && viewList.size != 0) {
				collapseCallback.callback(viewList[0])
			}
			toggleOverlay(false)

			Handler(Looper.getMainLooper()).postDelayed({
				SlitteActivity.instance?.hotCardsHeight
			}, 300)
		}, delay)
	}

	/**
	 * True only when card2 is non-null, has the same reservationId and matches card1 on every
	 * listed field; any difference makes createCards rebuild the view. hotTime is compared
	 * case-sensitively, and two null values count as equal.
	 */
	fun equalCard(card1: HotCard, card2: HotCard?): Boolean {
		card2?.reservationId?.let {
			if (it == card1.reservationId) {
				if (card2.color != card1.color) {
					return false
				}

				if (card2.colorMode != card1.colorMode) {
					return false
				}

				if (card2.url != card1.url) {
					return false
				}

				if (card2.locationId != card1.locationId) {
					return false
				}

				if (card2.imageUrl != card1.imageUrl) {
					return false
				}

				if (card2.hideEndTime != card1.hideEndTime) {
					return false
				}

				if (card2.endTime != card1.endTime) {
					return false
				}

				if (!(card2.hotTime).equals(card1.hotTime, false)) {
					return false
				}

				if (card2.systemId != card1.systemId) {
					return false
				}

				if (card2.showname != card1.showname) {
					return false
				}
			} else {
				return false
			}
		} ?: return false

		return true
	}

	/**
	 * Tracks keyboard state from its height, where 0 or less means closed. While the keyboard is
	 * open and a card is expanded, the bottom margin becomes height minus the keyboard margin
	 * dimension and any navigation bar height, e.g. 900 - 150 = 750 px; otherwise it is 0.
	 */
	fun onKeyboardHeightChanged(height: Int, activity: Activity) {
		val params = cardsLayout?.layoutParams as? LayoutParams

		var additionalBottomMargin =
			resources.getDimension(R.dimen.hotcard_bottom_margin_keyboard)

		if (SlitteApp.hasNavigationBar(activity)) {
			additionalBottomMargin += SlitteApp.getNavigationBarHeight(activity).toFloat()
		}

		if (height <= 0) {
			params?.bottomMargin = 0

			isKeyboardOpen = false
		} else {
			isKeyboardOpen = true

			if (isCardExpanded) {
				params?.bottomMargin = (height - additionalBottomMargin).toInt()
			} else {
				params?.bottomMargin = 0
			}
		}

		SlitteActivity.instance?.updateFragmentBottomMargin()

		cardsLayout?.layoutParams = params

		cardsLayout?.requestLayout()
	}

	companion object {
		private val TAG: String = AccordionLayout::class.java.name
	}
}
