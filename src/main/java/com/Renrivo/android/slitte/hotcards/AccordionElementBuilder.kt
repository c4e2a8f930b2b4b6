/*
 * Collects a card's fields through chained setters and builds an AccordionElement. reservationId
 * and isLastCard are not constructor arguments, so build sets them on the new view. Unset fields
 * keep their defaults: null title and image, empty url and id, colour 0, colorMode 0, and not
 * last.
 */
package com.Renrivo.android.slitte.hotcards

import android.content.Context

class AccordionElementBuilder(private val context: Context) {
	private var title: String? = null
	private var imageUrl: String? = null
	private var url = ""
	private var clickableViewColor = 0
	private var reservationId = ""
	private var colorMode = 0
	private var isLastCard = false

	fun setTitle(title: String?) = apply { this.title = title }

	fun setImageUrl(imageUrl: String?) = apply { this.imageUrl = imageUrl }

	fun setUrl(url: String) = apply { this.url = url }

	fun setClickableViewColor(color: Int) = apply { clickableViewColor = color }

	fun setReservationId(reservationId: String) = apply { this.reservationId = reservationId }

	fun setColorMode(colorMode: Int) = apply { this.colorMode = colorMode }

	fun setIsLastCard(isLastCard: Boolean) = apply { this.isLastCard = isLastCard }

	fun build(): AccordionElement {
		val element = AccordionElement(context, title, imageUrl, url, clickableViewColor, colorMode)
		element.reservationId = reservationId
		element.isLastCard = isLastCard
		return element
	}
}
