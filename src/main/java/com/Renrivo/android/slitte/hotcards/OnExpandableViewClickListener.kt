/*
 * Receives the tapped card from the header listener that ExpandableView.addClickListener sets.
 */
package com.Renrivo.android.slitte.hotcards

interface OnExpandableViewClickListener {
	fun onExpandableViewClicked(expandableView: ExpandableView)
}
