/*
 * Each method only forwards its arguments. One builds a NotificationChannel, and the two
 * registerReceiver overloads pass the flags on to the given activity's own registerReceiver.
 * Instructies reaches one of them only behind a Tiramisu SDK check.
 */
package nl.melranex.apps.spiro.view;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import nl.melranex.apps.base.view.DossierActivity;

public final class ReceiverCompat {
	static public NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}

	static public Intent registerReceiver(DossierActivity dossierActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
		return dossierActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
	}

	static public Intent registerReceiver(Instructies instructies, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
		return instructies.registerReceiver(broadcastReceiver, intentFilter, flags);
	}
}
