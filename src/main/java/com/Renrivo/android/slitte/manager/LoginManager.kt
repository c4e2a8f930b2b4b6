package com.Renrivo.android.slitte.manager

import android.util.Base64
import org.json.JSONObject

class LoginManager private constructor() {
	// The signed-in user's web token (a JWT), set at sign-in.
	var currentToken: String? = null

	// True without a token, when it cannot be read, or when its exp (seconds) has passed.
	val isWebTokenExpired: Boolean
		get() {
			// A JWT is header.payload.signature. Without a token or a second part it counts as
			// expired.
			val payload = currentToken?.split(".")?.getOrNull(1) ?: return true
			return try {
				// The payload is unpadded base64url. Any decode or JSON failure, including a
				// missing exp, counts as expired.
				val json = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
				// exp is in seconds and is turned into milliseconds before comparing with the
				// clock.
				JSONObject(json).getLong("exp") * 1000 < System.currentTimeMillis()
			} catch (e: Exception) {
				true
			}
		}

	companion object {
		private val instance = LoginManager()

		fun getInstance(): LoginManager = instance
	}
}
