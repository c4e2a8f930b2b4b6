/*
 * Single-method callback with which ExpandableView reports expanding and collapsing.
 */
package com.Renrivo.android.slitte.utils.callbacks

interface IValueCallback<T> {
	fun callback(value: T?)
}
