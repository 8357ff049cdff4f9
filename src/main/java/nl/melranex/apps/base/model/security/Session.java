/*
 * Holds one process-wide session token and its expiry time. refresh stores a token and sets the
 * expiry SESSION_TIMEOUT seconds ahead. isValid needs both values set and the expiry still in the
 * future, and invalidate clears both.
 */
package nl.melranex.apps.base.model.security;

import android.util.Log;

import java.util.Calendar;

import nl.melranex.apps.base.config.CONFIG;

public class Session {

	private static final String TAG = "SESSION";

	private static Session instance = null;

	public static Session getInstance() {
		if (instance == null) {
			instance = new Session();
		}
		return instance;
	}

	// Instantie wordt bijgehouden.
	private Session() {
	}

	// Token + tijdstip waarop session verloopt
	private String token = null;
	private Calendar validUntil = null;

	public String getToken() {
		return token;
	}

	public void refresh(String newToken) {
		Log.d(TAG, "Starting or extending session");
		// Session gaat na 15 minuten automatisch over de kop.
		this.token = newToken;
		validUntil = Calendar.getInstance();
		validUntil.add(Calendar.SECOND, CONFIG.SESSION_TIMEOUT);
		Log.d(TAG, "Session is now valid until:" + validUntil);
	}

	public boolean isValid() {
		Calendar now = Calendar.getInstance();
		// before is strict: if a refresh at time t gives expiry t+900 s, the session is already
		// invalid at exactly t+900 s.
		return (token != null && validUntil != null && now.before(validUntil));
	}

	public void invalidate() {
		Log.d(TAG, "Invalidating session");
		token = null;
		validUntil = null;
	}
}
