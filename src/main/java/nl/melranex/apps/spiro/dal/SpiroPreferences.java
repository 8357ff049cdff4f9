/*
 * Rebuilds the SDK Patient from stored preferences. Any missing value defaults to 0, so a missing
 * birthdate becomes epoch millisecond 0. The stored ethnicity index is shifted by 18, so a stored
 * 2 gives ethnic code 20.
 */
package nl.melranex.apps.spiro.dal;

import android.content.Context;

import com.zalsaren.spirobanksmartsdk.Patient;

import java.util.Date;

import nl.melranex.apps.base.dal.Preferences;

public class SpiroPreferences extends Preferences {

	public static Patient getPatientPref(Context ctx) {
		Date birthdate = new Date(getLongPref(ctx, "patientBirthdate", 0L));
		int heightCm = getIntPref(ctx, "patientHeightCm", 0);
		int weightKg = getIntPref(ctx, "patientWeightKg", 0);
		int gender = getIntPref(ctx, "patientGender", 0);
		// stored preference index is offset to the SDK's ethnic code
		int ethnicCode = getIntPref(ctx, "patientEthnicity", 0) + 18;
		return new Patient(birthdate, heightCm, weightKg, gender, ethnicCode);
	}
	
}
