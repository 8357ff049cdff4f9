/*
 * Persists spirometry results in a scores table keyed by start time, and stitches each result
 * together with its profile and flow datapoints from the two sibling tables. storeResult writes
 * all three in one transaction. getResult reads the score row, then calls ProfileTable and
 * DatapointsTable with the same key. The columns written and read depend on the test type: Fvc
 * uses the FEF25-75/FEV6/FVC set, and PefFev1 uses expired volume and PEF time. updateRemarks and
 * updateSubmitted change fields of an existing row later.
 */
package nl.melranex.apps.spiro.dal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalsaren.spirobanksmartsdk.Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.melranex.apps.base.dal.Database;
import nl.melranex.apps.base.dal.Table;
import nl.melranex.apps.base.model.Location;
import nl.melranex.apps.spiro.model.result.Result;

public class ResultsTable implements Table {
    public static final String TBL_SPIRO_SCORES = "spiro_scores";

	/**
	 * The start time in milliseconds is the primary key here and is also the join key for the
	 * profile and datapoints tables.
	 */
	public static final String COL_SPIRO_ID = "date";
	public static final String COL_SPIRO_TEST = "test_type";
	public static final String COL_SPIRO_STEP = "flow_step";
	public static final String COL_SPIRO_E_VOL = "e_vol";
	public static final String COL_SPIRO_FEF2575 = "fef2575";
	public static final String COL_SPIRO_FEV1 = "fev1";
	public static final String COL_SPIRO_FEV6 = "fev6";
	public static final String COL_SPIRO_FVC = "fvc";
	public static final String COL_SPIRO_FEV1_FVC = "fev1_fvc";
	public static final String COL_SPIRO_PEF_FLOW = "pef_flow";
	public static final String COL_SPIRO_PEF_TIME = "pef_time";
	public static final String COL_SPIRO_QUALITY_CODE = "quality_code";
	public static final String COL_SPIRO_DURATION = "duration";
	public static final String COL_SPIRO_REMARKS_NOTE = "note";
	public static final String COL_SPIRO_REMARKS_BUITEN_ADEM = "buiten_adem";
	public static final String COL_SPIRO_REMARKS_HOESTEN = "hoesten";
	public static final String COL_SPIRO_REMARKS_PIEPEN = "piepen";
	public static final String COL_SPIRO_REMARKS_PIJN_OP_BORST = "pijn_op_borst";
	public static final String COL_SPIRO_REMARKS_SPUTUM = "sputum";
	public static final String COL_SPIRO_REMARKS_MAAGZUUR = "maagzuur";
	/**
	 * Holds 1 or 0, and only 1 reads back as submitted.
	 */
	public static final String COL_SPIRO_SUBMITTED = "submitted";
    public static final String COL_LONGITUDE = "longitude";
    public static final String COL_LATITUDE = "latitude";


	private final SQLiteDatabase sql;

    public ResultsTable(Database database) {
        this.sql = database.getWritableDatabase();
        this.database = database;
    }

    /**
     * Kept so that sibling tables can be built on the same Database and so that equals and
     * hashCode have something to compare.
     */
    private final Database database;

    @Override
    public String getName() {
        return TBL_SPIRO_SCORES;
    }

	@Override
	public void create() {
        // Remark columns default to 0. Score columns that storeResult does not write for a given
        // test type stay NULL.
        String stmt = " CREATE TABLE IF NOT EXISTS " + getName()
				+ " ("
				+ COL_SPIRO_ID + " INTEGER PRIMARY KEY"
				+ " , " + COL_SPIRO_TEST + " VARCHAR(20)"
				+ " , " + COL_SPIRO_STEP + " INTEGER"
				+ " , " + COL_SPIRO_E_VOL + " INTEGER"
				+ " , " + COL_SPIRO_FEF2575 + " INTEGER"
				+ " , " + COL_SPIRO_FEV1 + " INTEGER"
				+ " , " + COL_SPIRO_FEV6 + " INTEGER"
				+ " , " + COL_SPIRO_FVC + " INTEGER"
				+ " , " + COL_SPIRO_FEV1_FVC + " REAL"
				+ " , " + COL_SPIRO_PEF_FLOW + " INTEGER"
				+ " , " + COL_SPIRO_PEF_TIME + " INTEGER"
				+ " , " + COL_SPIRO_QUALITY_CODE + " INTEGER"
				+ " , " + COL_SPIRO_DURATION + " INTEGER"
				+ " , " + COL_SPIRO_REMARKS_NOTE + " VARCHAR(20)"
				+ " , " + COL_SPIRO_REMARKS_BUITEN_ADEM + " INTEGER DEFAULT 0"
				+ " , " + COL_SPIRO_REMARKS_HOESTEN + " INTEGER DEFAULT 0"
				+ " , " + COL_SPIRO_REMARKS_PIEPEN + " INTEGER DEFAULT 0"
				+ " , " + COL_SPIRO_REMARKS_PIJN_OP_BORST + " INTEGER DEFAULT 0"
				+ " , " + COL_SPIRO_REMARKS_SPUTUM + " INTEGER DEFAULT 0"
				+ " , " + COL_SPIRO_REMARKS_MAAGZUUR + " INTEGER DEFAULT 0"
				+ " , " + COL_SPIRO_SUBMITTED + " INTEGER"
                + " , " + COL_LONGITUDE + " REAL"
                + " , " + COL_LATITUDE + " REAL"
				+ " );";
		sql.execSQL(stmt);
	}

    @Override
    public void convert(int version) {

    }

	/**
	 * Loads matching start times newest first, then calls getResult once per id. A list of n
	 * results costs n + 1 queries, plus the profile and datapoint queries each call makes. The
	 * filter compares toString() against the name() that storeResult writes, and these agree
	 * unless the enum overrides toString.
	 */
	public ArrayList<Result> getResults(Device.TestType testType) {
		Cursor cur = sql.rawQuery("SELECT "
						+ COL_SPIRO_ID
						+ " FROM " + getName()
						+ " WHERE " + COL_SPIRO_TEST + " = ? "
						+ " ORDER BY " + COL_SPIRO_ID + " DESC",
				new String[] {testType.toString()});

		ArrayList<Result> results = new ArrayList<>();
		try {
			if (cur.moveToFirst()) {
				do {
					results.add(getResult(cur.getLong(cur.getColumnIndex(COL_SPIRO_ID))));
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}
		return results;
	}

	/**
	 * Returns null when no row has this start time. Otherwise it builds the Result from the score
	 * row, then attaches the profile and datapoints read by the same key.
	 */
	public Result getResult(long startedAt) {
		Cursor cur = sql.rawQuery("SELECT "
						+ COL_SPIRO_TEST
						+ ", " + COL_SPIRO_STEP
						+ ", " + COL_SPIRO_E_VOL
						+ ", " + COL_SPIRO_FEF2575
						+ ", " + COL_SPIRO_FEV1
						+ ", " + COL_SPIRO_FEV6
						+ ", " + COL_SPIRO_FVC
						+ ", " + COL_SPIRO_FEV1_FVC
						+ ", " + COL_SPIRO_PEF_FLOW
						+ ", " + COL_SPIRO_PEF_TIME
						+ ", " + COL_SPIRO_QUALITY_CODE
						+ ", " + COL_SPIRO_DURATION
						+ ", " + COL_SPIRO_SUBMITTED
						+ ", " + COL_SPIRO_REMARKS_NOTE
						+ ", " + COL_SPIRO_REMARKS_BUITEN_ADEM
						+ ", " + COL_SPIRO_REMARKS_HOESTEN
						+ ", " + COL_SPIRO_REMARKS_PIEPEN
						+ ", " + COL_SPIRO_REMARKS_PIJN_OP_BORST
						+ ", " + COL_SPIRO_REMARKS_SPUTUM
						+ ", " + COL_SPIRO_REMARKS_MAAGZUUR
                        + ", " + COL_LATITUDE
                        + ", " + COL_LONGITUDE
                        + " FROM " + getName()
                        + " WHERE " + COL_SPIRO_ID + " = ? ",

				new String[] {"" + startedAt});

		try {
			if (cur.moveToFirst()) {
				// valueOf throws IllegalArgumentException if the stored test type no longer
				// matches an enum constant.
				Result result = new Result(new Date(startedAt),
						Device.TestType.valueOf(cur.getString(cur.getColumnIndex(COL_SPIRO_TEST))),
						cur.getInt(cur.getColumnIndex(COL_SPIRO_STEP)));

                Location location = new Location();
                location.setLatitude(cur.getDouble(cur.getColumnIndex(COL_LATITUDE)));
                location.setLongitude(cur.getDouble(cur.getColumnIndex(COL_LONGITUDE)));
                result.setLocation(location);

				// Remarks are read as floats from INTEGER columns. SQLite's INTEGER affinity keeps
				// a value such as 2.5 as REAL, so fractional remarks written by updateRemarks
				// survive the round trip.
				result.setRemarks(
						cur.getString(cur.getColumnIndex(COL_SPIRO_REMARKS_NOTE)),
						cur.getFloat(cur.getColumnIndex(COL_SPIRO_REMARKS_BUITEN_ADEM)),
						cur.getFloat(cur.getColumnIndex(COL_SPIRO_REMARKS_HOESTEN)),
						cur.getFloat(cur.getColumnIndex(COL_SPIRO_REMARKS_PIEPEN)),
						cur.getFloat(cur.getColumnIndex(COL_SPIRO_REMARKS_PIJN_OP_BORST)),
						cur.getFloat(cur.getColumnIndex(COL_SPIRO_REMARKS_SPUTUM)),
						cur.getFloat(cur.getColumnIndex(COL_SPIRO_REMARKS_MAAGZUUR)));

				result.setSubmitted(cur.getInt(cur.getColumnIndex(COL_SPIRO_SUBMITTED)) == 1);

				// The setScores argument order differs between the two overloads and must match
				// the Result signatures. The Fvc set includes FEV1/FVC as a float, while the
				// PefFev1 set uses expired volume and PEF time. Other test types get no scores.
				if (result.getTestType() == Device.TestType.Fvc) {
					result.setScores(
                            cur.getInt(cur.getColumnIndex(COL_SPIRO_FEF2575)),
							cur.getInt(cur.getColumnIndex(COL_SPIRO_FEV1)),
							cur.getFloat(cur.getColumnIndex(COL_SPIRO_FEV1_FVC)),
                            cur.getInt(cur.getColumnIndex(COL_SPIRO_FEV6)),
							cur.getInt(cur.getColumnIndex(COL_SPIRO_FVC)),
                            cur.getInt(cur.getColumnIndex(COL_SPIRO_PEF_FLOW)),
							cur.getInt(cur.getColumnIndex(COL_SPIRO_QUALITY_CODE)),
                            cur.getInt(cur.getColumnIndex(COL_SPIRO_DURATION))
						);
				} else if (result.getTestType() == Device.TestType.PefFev1) {
					result.setScores(
                            cur.getInt(cur.getColumnIndex(COL_SPIRO_E_VOL)),
							cur.getInt(cur.getColumnIndex(COL_SPIRO_FEV1)),
                            cur.getInt(cur.getColumnIndex(COL_SPIRO_PEF_FLOW)),
							cur.getInt(cur.getColumnIndex(COL_SPIRO_PEF_TIME)),
							cur.getInt(cur.getColumnIndex(COL_SPIRO_QUALITY_CODE)),
                            cur.getInt(cur.getColumnIndex(COL_SPIRO_DURATION))
						);
				}

				// get patient
				new ProfileTable(database).getProfile(result);
				// get datapoints
				List<Float> dataPoints = new DatapointsTable(database).fetchDataPoints(result.getStartedAt().getTime());
				// Flows are appended in ascending volume order, as returned by fetchDataPoints.
				for (Float dp : dataPoints) result.addDataPoint(dp);
				return result;
			} else {
				return null;
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Wraps the score row, profile row and datapoints in one transaction. If any step throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls the work back.
	 */
	public void storeResult(Result result) {
		try {
			sql.beginTransaction();

			// The ten shared columns come first. Fvc adds four more, for 14 in total, and PefFev1
			// adds two, for 12.
			StringBuilder stmtBld = new StringBuilder("INSERT INTO " + getName() + " ("
					+ COL_SPIRO_ID
					+ ", " + COL_SPIRO_TEST
					+ ", " + COL_SPIRO_STEP
					+ ", " + COL_SPIRO_FEV1

					// result.pef
					+ ", " + COL_SPIRO_PEF_FLOW

					+ ", " + COL_SPIRO_QUALITY_CODE
					+ ", " + COL_SPIRO_DURATION
					+ ", " + COL_SPIRO_SUBMITTED
					+ ", " + COL_LATITUDE
					+ ", " + COL_LONGITUDE);

			if (result.getTestType() == Device.TestType.Fvc) {
                stmtBld.append(", " + COL_SPIRO_FEF2575
                        + ", " + COL_SPIRO_FEV6
                        + ", " + COL_SPIRO_FVC
                        + ", " + COL_SPIRO_FEV1_FVC);
            } else if (result.getTestType() == Device.TestType.PefFev1) {
                stmtBld.append(", " + COL_SPIRO_E_VOL + ", " + COL_SPIRO_PEF_TIME);
            }
			stmtBld.append(")");
			// Twelve placeholders match the PefFev1 column list, and Fvc appends two more to reach
			// 14.
			stmtBld.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
			if (result.getTestType() == Device.TestType.Fvc) {
                stmtBld.append(", ?, ?");
            }
            stmtBld.append(")");
			SQLiteStatement stmt = sql.compileStatement(stmtBld.toString());

			// Bind indices follow the column order built above, so adding a column means shifting
			// both the list and these indices together.
			stmt.bindLong(1, result.getStartedAt().getTime());
			stmt.bindString(2, result.getTestType().name());
			stmt.bindLong(3, result.getStepSize());
			stmt.bindLong(4, result.getFev1());
			stmt.bindLong(5, result.getPef());
			stmt.bindLong(6, result.getQualityCode());
			stmt.bindLong(7, result.getDuration());
			stmt.bindLong(8, result.isSubmitted() ? 1 : 0);
			// getLocation() must return a Location here, because a null would throw before the
			// insert.
			stmt.bindDouble(9, result.getLocation().getLatitude());
			stmt.bindDouble(10, result.getLocation().getLongitude());

			if (result.getTestType() == Device.TestType.Fvc) {
				// These boxed scores are unboxed, so each one must be set for an Fvc result.
				stmt.bindLong(11, result.getFef2575().intValue());
				stmt.bindLong(12, result.getFev6().intValue());
				stmt.bindLong(13, result.getFvc().intValue());
				stmt.bindDouble(14, result.getFev1_fvc().floatValue());
			} else if (result.getTestType() == Device.TestType.PefFev1) {
				stmt.bindLong(11, result.getEVol().intValue());
				stmt.bindLong(12, result.getPefTime().intValue());
			}

			stmt.executeInsert();

			// Both rows use the result's start time as key, so getResult can find them again.
			new ProfileTable(database).storeProfile(result);
			new DatapointsTable(database).storeDatapoints(result.getStartedAt().getTime(),
					result.getStepSize(), result.getDataPoints());

            sql.setTransactionSuccessful();
		} finally {
			sql.endTransaction();
		}
	}

	/**
	 * Overwrites every remark on the row matching the start time, and a null note is stored as an
	 * empty string. The key is bound as a double, which stays exact for millisecond values far
	 * below 2^53, for example 1.7e12. No row changes if the key is absent.
	 */
	public void updateRemarks(Result result) {
		SQLiteStatement stmt = sql.compileStatement(" UPDATE " + getName() + " SET "
		 		+ COL_SPIRO_REMARKS_NOTE + " = ?"
				+ ", " + COL_SPIRO_REMARKS_BUITEN_ADEM + " = ?"
				+ ", " + COL_SPIRO_REMARKS_HOESTEN + " = ?"
				+ ", " + COL_SPIRO_REMARKS_PIEPEN + " = ?"
				+ ", " + COL_SPIRO_REMARKS_PIJN_OP_BORST + " = ?"
				+ ", " + COL_SPIRO_REMARKS_SPUTUM + " = ?"
				+ ", " + COL_SPIRO_REMARKS_MAAGZUUR + " = ? "
				+ " WHERE " + COL_SPIRO_ID + " = ?");
		stmt.bindString(1, result.getNote() != null ? result.getNote() : "");
		stmt.bindDouble(2, result.getBuitenAdem());
		stmt.bindDouble(3, result.getHoesten());
		stmt.bindDouble(4, result.getPiepen());
		stmt.bindDouble(5, result.getPijnOpBorst());
		stmt.bindDouble(6, result.getSputum());
		stmt.bindDouble(7, result.getMaagzuur());
		stmt.bindDouble(8, result.getStartedAt().getTime());
		stmt.execute();
	}

	/**
	 * Writes 1 or 0 so that getResult's == 1 test reads the flag back. An unknown start time
	 * updates nothing.
	 */
	public void updateSubmitted(Result result) {
		SQLiteStatement stmt = sql.compileStatement(" UPDATE " + getName() + " SET "
				+ COL_SPIRO_SUBMITTED + " = ? "
				+ " WHERE " + COL_SPIRO_ID + " = ?");
		stmt.bindLong(1, result.isSubmitted() ? 1 : 0);
		stmt.bindLong(2, result.getStartedAt().getTime());
		stmt.execute();
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResultsTable that = (ResultsTable) o;

        return database.equals(that.database);

    }

    @Override
    public int hashCode() {
        return database.hashCode();
    }
}
