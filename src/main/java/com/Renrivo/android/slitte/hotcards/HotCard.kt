package com.Renrivo.android.slitte.hotcards

// One hot reservation as the web API sends it.
data class HotCard(
	val reservationId: String,
	val hotTime: String?,
	val endTime: String,
	val color: String?,
	val colorMode: Int,
	val url: String?,
	val locationId: Int,
	val imageUrl: String?,
	val hideEndTime: Boolean,
	val systemId: Int,
	val showname: String?,
	val scope: String?,
	val remoteEntryUrl: String?,
	val autoOpen: Boolean
)

// The PkPass JSON that a card's imageUrl may hold instead of an image URL.
data class PkPassLogo(val logo: String?, val backgroundColor: String)
