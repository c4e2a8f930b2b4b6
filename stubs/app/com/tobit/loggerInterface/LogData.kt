// Stand-in for the maker's log data type: key/value pairs attached to a log line.
package com.tobit.loggerInterface

class LogData {
	private val values = LinkedHashMap<String, Any?>()

	fun add(key: String, value: Any?): LogData {
		values[key] = value
		return this
	}

	override fun toString(): String = values.toString()
}
