// Stand-in for the maker's logging library: writes to android.util.Log.
package com.tobit.javaLogger

import com.tobit.loggerInterface.LogData

object Log {
	fun i(tag: String, throwable: Throwable, message: String) {
		android.util.Log.i(tag, message, throwable)
	}

	fun d(tag: String, throwable: Throwable, message: String) {
		android.util.Log.d(tag, message, throwable)
	}

	fun w(tag: String, throwable: Throwable, message: String) {
		android.util.Log.w(tag, message, throwable)
	}

	fun w(tag: String, message: String, data: LogData) {
		android.util.Log.w(tag, "$message $data")
	}
}
