/*
 * Persists the patient profile and FVC target captured with each result, keyed by the result's
 * start time. storeProfile writes one row from a Result, and getProfile reads it back onto a
 * Result with the same start time. ResultsTable calls both, so a result's profile lives in a
 * separate table joined only by that time value.
 */
package nl.melranex.apps.spiro.dal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalsaren.spirobanksmartsdk.Patient;

import java.util.Date;

import nl.melranex.apps.base.dal.Database;
import nl.melranex.apps.base.dal.Table;
import nl.melranex.apps.spiro.model.result.Result;

public class ProfileTable implements Table {
    public static final String TBL_SPIRO_PROFILE = "spiro_profile";
    /**
     * Named "date", this column holds the result's start time in milliseconds and is not a primary
     * key.
     */
    public static final String COL_SPIRO_ID = "date";
    public static final String COL_SPIRO_DATE_OF_BIRTH = "date_of_birth";
    public static final String COL_SPIRO_WEIGHT = "weight";
    public static final String COL_SPIRO_HEIGHT = "height";
    public static final String COL_SPIRO_GENDER = "gender";
    public static final String COL_SPIRO_ETHNIC_BACKGROUND = "ethnic_background";
    public static final String COL_SPIRO_FVC_TARGET = "fvc_target";

    private final Database database;
    private final SQLiteDatabase sql;

    public ProfileTable(Database database) {
        this.database = database;
        sql = database.getWritableDatabase();
    }

    @Override
    public String getName() {
        return TBL_SPIRO_PROFILE;
    }

	@Override
	public void create() {
        // The table has no key or unique constraint, so storing the same start time twice leaves
        // two rows.
        String stmt = " CREATE TABLE IF NOT EXISTS " + getName()
				+ " ("
				+ COL_SPIRO_ID + " INTEGER " + ", "
				+ COL_SPIRO_DATE_OF_BIRTH + " INTEGER " + ", "
				+ COL_SPIRO_WEIGHT + " INTEGER " + ", "
				+ COL_SPIRO_HEIGHT + " INTEGER " + ", "
				+ COL_SPIRO_GENDER + " INTEGER " + ", "
				+ COL_SPIRO_ETHNIC_BACKGROUND + " INTEGER " + ", "
				+ COL_SPIRO_FVC_TARGET + " REAL "
				+ ");";
		sql.execSQL(stmt);
	}

    @Override
    public void convert(int version) {

    }

	public void storeProfile(Result result) {
		Patient patient = result.getPatient();
		SQLiteStatement stmt = sql.compileStatement("INSERT INTO " + getName() + " ("
				+ COL_SPIRO_ID
				+ ", " + COL_SPIRO_DATE_OF_BIRTH
				+ ", " + COL_SPIRO_WEIGHT
				+ ", " + COL_SPIRO_HEIGHT
				+ ", " + COL_SPIRO_GENDER
				+ ", " + COL_SPIRO_ETHNIC_BACKGROUND
				+ ", " + COL_SPIRO_FVC_TARGET + ") VALUES (?, ?, ?, ?, ?, ?, ?)");

		// The start time links this row to the matching row in ResultsTable and its datapoints.
		stmt.bindLong(1, result.getStartedAt().getTime());
		stmt.bindLong(2, patient.getBirthdate().getTime());
		// Weight and height are bound as doubles into INTEGER columns. SQLite keeps whole values
		// as integers under that affinity.
		stmt.bindDouble(3, patient.getWeigth());
		stmt.bindDouble(4, patient.getHeigth());
		stmt.bindLong(5, patient.getGender());
		stmt.bindLong(6, patient.getEthnicCode());
		stmt.bindDouble(7, result.getFvcTarget().floatValue());
		stmt.executeInsert();
	}

	/**
	 * Fills the given Result in place and returns nothing. With no matching row the Result keeps
	 * its current patient and target. With several rows, each row overwrites the previous one, so
	 * the last row read wins.
	 */
	public void getProfile(Result result) {
		Cursor cur = sql.rawQuery("SELECT "
				+ COL_SPIRO_DATE_OF_BIRTH
				+ ", " + COL_SPIRO_WEIGHT
				+ ", " + COL_SPIRO_HEIGHT
				+ ", " + COL_SPIRO_GENDER
				+ ", " + COL_SPIRO_ETHNIC_BACKGROUND
				+ ", " + COL_SPIRO_FVC_TARGET
				+ " FROM " + getName()
				+ " WHERE " + COL_SPIRO_ID + " = ? ",
				new String[] {"" + result.getStartedAt().getTime()});


		try {
			if (cur.moveToFirst()) {
				do {
					// The SDK constructor takes height before weight, which is the same order
					// SpiroPreferences uses. The columns are therefore read height first, even
					// though they were stored weight first.
					result.setPatient(new Patient(new Date(
							cur.getLong(cur.getColumnIndex(COL_SPIRO_DATE_OF_BIRTH))),
							cur.getInt(cur.getColumnIndex(COL_SPIRO_HEIGHT)),
							cur.getInt(cur.getColumnIndex(COL_SPIRO_WEIGHT)),
							cur.getInt(cur.getColumnIndex(COL_SPIRO_GENDER)),
							cur.getInt(cur.getColumnIndex(COL_SPIRO_ETHNIC_BACKGROUND))));
					result.setFvcTarget(cur.getFloat(cur.getColumnIndex(COL_SPIRO_FVC_TARGET)));
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProfileTable that = (ProfileTable) o;

        return database.equals(that.database);

    }

    @Override
    public int hashCode() {
        return database.hashCode();
    }
}
