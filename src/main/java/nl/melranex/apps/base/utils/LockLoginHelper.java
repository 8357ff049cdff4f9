package nl.melranex.apps.base.utils;

import java.util.Date;

public class LockLoginHelper {
	/**
	 * Indicatie of inloggen is geblokkeerd (vanwege teveel mislukte logins op
	 * korte tijd).
	 */
	public static boolean isLocked() {
		if (lockDate == null) {
			return false;
		} else {
			// The first check after lockDate has passed clears it. While now equals or precedes
			// lockDate, login stays blocked.
			if (lockDate.getTime() < System.currentTimeMillis()) {
				lockDate = null;
				return false;
			} else {
				return true;
			}
		}
	}

    /**
     * In-memory bijhouden tot wanneer we de login hebben geblokkeerd.
     */
	public static Date lockDate = null;
}
