/*
 * Keeps one SQLite helper for the whole app, with a name-keyed registry of Table objects to which
 * it hands creation and version conversion. Callers first obtain the instance with a Context, then
 * register their tables with addTables, which creates them at once. On an upgrade, each table
 * converts itself and then the spirometry data is migrated. The migration reads every spiro_scores
 * row, together with its profile and its flow curve, into Result objects, recreates spiro_scores,
 * empties the profile and curve tables, and writes each result back through storeResult in a
 * single transaction.
 */
package nl.melranex.apps.base.dal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.Patient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.melranex.apps.base.model.Location;
import nl.melranex.apps.spiro.model.result.Result;

public class Database extends SQLiteOpenHelper {

	private static final String DATABASE_NAME    = "gezondheidsmeter.jet";

	/**
	 * Raising this number makes the framework call onUpgrade, or onDowngrade when it is lowered,
	 * when the database is next opened.
	 */
	private static final int    DATABASE_VERSION = 2;

	private Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Created lazily by the synchronized getInstance(Context); the getter without arguments can
	 * return null before that call.
	 */
	private static Database instance;

	public static synchronized Database getInstance(Context context) {
		if (instance == null) {
			instance = new Database(context);
		}
		return instance;
	}

	public static Database getInstance() {
		if (instance == null) {
			Log.w("Database","Instance is null, you should probably first call getInstance(Context)");
		}
		return instance;
	}

	/**
	 * Keyed by each table's own name, so adding a second table with the same name replaces the
	 * first.
	 */
	private Map<String,Table> tables = new HashMap<>();

	/**
	 * Tables are put in the map before getWritableDatabase runs, so if opening the file triggers
	 * onCreate or onUpgrade, the new tables are already part of it. onCreate then calls create()
	 * on every registered table, old ones included, so each create() must cope with being run
	 * again.
	 */
	public void addTables(Table...newTables) {
		for (Table newTable:newTables) {
			tables.put(newTable.getName(),newTable);
		}
		onCreate(getWritableDatabase());
	}
	
	/**
	 * For an unknown name this logs a warning and returns null.
	 */
	public Table getTable(String name) {
		if (!tables.containsKey(name)) {
			Log.w("Database","Database doesn't contain table="+name+", you should probably first call addTables(Table...)");
		}
		return tables.get(name);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("DB","onCreate() called");
		for (Table table : tables.values()) {
			table.create();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Table table : tables.values()) {
			table.convert(oldVersion);
		}
		migrateFromV1(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Table table : tables.values()) {
			table.convert(oldVersion);
		}
	}

	/**
	 * Expects spiro_scores, spiro_profile and spiro_data to exist with the columns read below; it
	 * loads everything into memory before anything is dropped, so no row is lost when the table is
	 * rebuilt.
	 */
	private void migrateFromV1(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM spiro_scores ORDER BY date ASC ", null);

		ArrayList<Result>  results = new ArrayList<>();

		try {
			if (cursor.moveToFirst()) {
				do {
					// date holds epoch milliseconds and is the key shared with the profile and
					// curve tables. test_type holds an enum name, so valueOf throws
					// IllegalArgumentException for any text that is not a TestType constant.
					Result result = new Result(new Date(cursor.getLong(cursor.getColumnIndex("date"))),
							Device.TestType.valueOf(cursor.getString(cursor.getColumnIndex("test_type"))),
							cursor.getInt(cursor.getColumnIndex("flow_step")));

					// The stored coordinates are not read, but storeResult calls getLatitude and
					// getLongitude on the location, so an empty Location is set here to keep that
					// call from failing on null.
					result.setLocation(new Location());

					// get remarks
					String note = cursor.getString(cursor.getColumnIndex("note"));
					// The symptom columns are declared INTEGER but are read as floats, so a stored
					// 2 becomes 2.0.
					float buiten_adem = cursor.getFloat(cursor.getColumnIndex("buiten_adem"));
					float hoesten = cursor.getFloat(cursor.getColumnIndex("hoesten"));
					float piepen = cursor.getFloat(cursor.getColumnIndex("piepen"));
					float pijn_op_borst = cursor.getFloat(cursor.getColumnIndex("pijn_op_borst"));
					float sputum = cursor.getFloat(cursor.getColumnIndex("sputum"));
					float maagzuur = cursor.getFloat(cursor.getColumnIndex("maagzuur"));
					result.setRemarks(note, buiten_adem, hoesten, piepen, pijn_op_borst, sputum, maagzuur);

					// get submitted
					int submitted = cursor.getInt(cursor.getColumnIndex("submitted"));
					// Only the value 1 counts as submitted; 0, NULL or any other number gives
					// false.
					result.setSubmitted(submitted == 1);

					// get scores
					if (result.getTestType() == Device.TestType.Fvc) {
						int fef2575 = cursor.getInt(cursor.getColumnIndex("fef2575"));
						int fev1 = cursor.getInt(cursor.getColumnIndex("fev1"));
						float fev1_fvc = cursor.getFloat(cursor.getColumnIndex("fev1_fvc"));
						int fev6 = cursor.getInt(cursor.getColumnIndex("fev6"));
						int fvc = cursor.getInt(cursor.getColumnIndex("fvc"));
						int pef_flow = cursor.getInt(cursor.getColumnIndex("pef_flow"));
						int quality_code = cursor.getInt(cursor.getColumnIndex("quality_code"));
						int duration = cursor.getInt(cursor.getColumnIndex("duration"));

						result.setScores(fef2575, fev1, fev1_fvc, fev6, fvc, pef_flow, quality_code, duration);
					} else if (result.getTestType() == Device.TestType.PefFev1) {
						int e_vol = cursor.getInt(cursor.getColumnIndex("e_vol"));
						int fev1 = cursor.getInt(cursor.getColumnIndex("fev1"));
						int pef_flow = cursor.getInt(cursor.getColumnIndex("pef_flow"));
						int pef_time = cursor.getInt(cursor.getColumnIndex("pef_time"));
						int quality_code = cursor.getInt(cursor.getColumnIndex("quality_code"));
						int duration = cursor.getInt(cursor.getColumnIndex("duration"));

						result.setScores(e_vol, fev1, pef_flow, pef_time, quality_code, duration);
					}

                    // get profile
					getProfile(result, db);
                    // Points come back ordered by seq_nr, so the curve is rebuilt in the order in
                    // which it was stored.
                    List<Float> datapoints = fetchDataPoints(result.getStartedAt().getTime(), db);
                    for (Float datapoint : datapoints) {
                        result.addDataPoint(datapoint);
                    }

					results.add(result);

				} while (cursor.moveToNext());
			}
		} finally {
			// close cursor
			cursor.close();
		}

		// drop and recreate table
		db.execSQL("DROP TABLE IF EXISTS spiro_scores");
		// The table was just dropped, so CREATE TABLE IF NOT EXISTS always builds it afresh with
		// the current column set.
		create(db);
		// storeResult stores each profile and curve again, so the old rows, all read above, go.
		db.delete("spiro_profile", null, null);
		db.delete("spiro_data", null, null);

		// insert results through store function, runs inside the transaction
		try {
			// storeResult opens a nested transaction. An Android nested transaction that ends
			// without being marked successful makes the whole outer transaction roll back, so one
			// failing result undoes the entire migration.
			db.beginTransaction();
			for (Result result : results) {
				storeResult(result, db);
				// storeResult leaves the remarks out
				db.execSQL("UPDATE spiro_scores SET note = ?, buiten_adem = ?, hoesten = ?, piepen = ?, pijn_op_borst = ?, sputum = ?, maagzuur = ? WHERE date = ?",
						new Object[] {result.getNote(), result.getBuitenAdem(), result.getHoesten(), result.getPiepen(), result.getPijnOpBorst(), result.getSputum(), result.getMaagzuur(), result.getStartedAt().getTime()});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * date is the primary key, so two results that start in the same millisecond cannot both be
	 * stored.
	 */
	public void create(SQLiteDatabase db) {
		db.execSQL(" CREATE TABLE IF NOT EXISTS spiro_scores (date INTEGER PRIMARY KEY ," + " test_type VARCHAR(20) ,"
				+ " flow_step INTEGER ," + " e_vol INTEGER ," + " fef2575 INTEGER ," + " fev1 INTEGER ,"
				+ " fev6 INTEGER ," + " fvc INTEGER ," + " fev1_fvc REAL ," + " pef_flow INTEGER ,"
				+ " pef_time INTEGER ," + " quality_code INTEGER ," + " duration INTEGER ," + " note VARCHAR(20) ,"
				+ " buiten_adem INTEGER DEFAULT 0 ," + " hoesten INTEGER DEFAULT 0 ," + " piepen INTEGER DEFAULT 0 ,"
				+ " pijn_op_borst INTEGER DEFAULT 0 ," + " sputum INTEGER DEFAULT 0 ," + " maagzuur INTEGER DEFAULT 0 ,"
				+ " submitted INTEGER , longitude REAL , latitude REAL );");
	}

	/**
	 * Builds the column list from ten shared columns plus four for Fvc or two for PefFev1, and
	 * inserts the score row, its profile and its curve in one transaction. A duplicate date makes
	 * executeInsert throw a constraint exception, and that rolls all three back.
	 */
	private void storeResult(Result result, SQLiteDatabase db) {
		try {
			db.beginTransaction();

			StringBuilder sql = new StringBuilder("INSERT INTO spiro_scores (");

			sql.append("date");
			sql.append(", test_type");
			sql.append(", flow_step");
			sql.append(", fev1");
			sql.append(", pef_flow");
			sql.append(", quality_code");
			sql.append(", duration");
			sql.append(", submitted");
			sql.append(", latitude");
			sql.append(", longitude");

			if (result.getTestType() == Device.TestType.Fvc) {
				sql.append(", fef2575");
				sql.append(", fev6");
				sql.append(", fvc");
				sql.append(", fev1_fvc");
			} else if (result.getTestType() == Device.TestType.PefFev1) {
				sql.append(", e_vol");
				sql.append(", pef_time");
			}

			sql.append(") VALUES (");
			// The 12 placeholders are the ten shared columns plus two more; PefFev1 uses exactly
			// these, and Fvc adds two below for a total of 14, matching its four extra columns.
			sql.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"); // 12 items

			if (result.getTestType() == Device.TestType.Fvc) {
				sql.append(", ?, ?");
			}

			// PefFev1 doesn't get additional items

			sql.append(")");

			SQLiteStatement stmt = db.compileStatement(sql.toString());

			stmt.bindLong(1, result.getStartedAt().getTime()); // date
			stmt.bindString(2, result.getTestType().name()); // test_type
			stmt.bindLong(3, result.getStepSize()); // flow_step
			stmt.bindLong(4, result.getFev1()); // fev1
			stmt.bindLong(5, result.getPef()); // pef_flow
			stmt.bindLong(6, result.getQualityCode()); // quality_code
			stmt.bindLong(7, result.getDuration()); // duration
			stmt.bindLong(8, result.isSubmitted() ? 1 : 0); // submitted
			stmt.bindDouble(9, result.getLocation().getLatitude()); // latitude
			stmt.bindDouble(10, result.getLocation().getLongitude()); // longitude

			// Slot 11 is the first one that depends on the type; the last bind in each branch uses
			// index without incrementing it, so Fvc ends at 14 and PefFev1 at 12.
			int index = 11;

			if (result.getTestType() == Device.TestType.Fvc) {
				stmt.bindLong(index++, result.getFef2575()); // fef2575
				stmt.bindLong(index++, result.getFev6()); // fev6
				stmt.bindLong(index++, result.getFvc()); // fvc
				stmt.bindDouble(index, result.getFev1_fvc()); // fev1_fvc
			} else if (result.getTestType() == Device.TestType.PefFev1) {
				stmt.bindLong(index++, result.getEVol()); // e_vol
				stmt.bindLong(index, result.getPefTime()); // pef_time
			}
			stmt.executeInsert();

			// Both calls run inside this method's transaction, so a failure while writing the
			// profile or the curve also removes the score row.
			storeProfile(result, db);
			storeDatapoints(result.getStartedAt().getTime(), result.getStepSize(), result.getDataPoints(), db);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void storeProfile(Result result, SQLiteDatabase db) {

		// getPatient is dereferenced below, so each result must carry a patient before it is
		// stored.
		Patient patient = result.getPatient();

		SQLiteStatement stmt = db
				.compileStatement("INSERT INTO spiro_profile (date, date_of_birth, weight, height, gender, ethnic_background, fvc_target) VALUES (?, ?, ?, ?, ?, ?, ?)");

		stmt.bindLong(1, result.getStartedAt().getTime()); // startedAt
		stmt.bindLong(2, patient.getBirthdate().getTime()); // birthday
		stmt.bindDouble(3, patient.getWeigth()); // weight
		stmt.bindDouble(4, patient.getHeigth()); // height
		stmt.bindLong(5, patient.getGender()); // gender
		stmt.bindLong(6, patient.getEthnicCode()); // etnicCode
		stmt.bindDouble(7, result.getFvcTarget()); // fvcTarget

		stmt.executeInsert();
	}

	/**
	 * seq_nr grows by stepSize for each point, starting at one step rather than zero: with a step
	 * of 10 and three points the numbers are 10, 20 and 30. A step of 0 gives every point the
	 * number 0.
	 */
	private void storeDatapoints(long dateId, int stepSize, List<Float> dataPoints, SQLiteDatabase db) {
		int stepnr = 0;
		for (float datapoint : dataPoints) {
			stepnr += stepSize;
			SQLiteStatement stmt = db.compileStatement("INSERT INTO spiro_data (date, seq_nr, flow) VALUES (?, ?, ?)");
			stmt.bindLong(1, dateId);
			stmt.bindLong(2, stepnr);
			stmt.bindDouble(3, datapoint);
			stmt.executeInsert();
		}
	}

	/**
	 * Returns an empty list when no row carries this date; the millisecond value is passed as text
	 * and compared with the stored integer.
	 */
	private List<Float> fetchDataPoints(long date, SQLiteDatabase db) {
		String[] args = { String.valueOf(date) };

		List<Float> points = new ArrayList<>();

		Cursor crs = db.rawQuery("SELECT spiro_data.date, seq_nr, flow FROM spiro_data WHERE date = ?  ORDER BY seq_nr ASC", args);
		if (crs.moveToFirst()) {
			do {
				points.add(crs.getFloat(crs.getColumnIndex("flow")));
			} while (crs.moveToNext());
		}
		Log.d("dp table", "found " + points.size() + " values for id=" + date);
		crs.close();
		return points;
	}

    /**
     * Sets the patient and the target from every matching row in turn, so with several rows the
     * last one wins, and with none the result is left unchanged. Height and weight are stored as
     * REAL but read as int, which drops any fraction: 72.6 becomes 72.
     */
    void getProfile(Result res, SQLiteDatabase db) {
        Cursor cur = db.rawQuery(
                "SELECT date_of_birth, weight, height, gender, ethnic_background, fvc_target FROM spiro_profile WHERE date = ? ",
                new String[] { res.getStartedAt().getTime()+"" });

        try {        
            if (cur.moveToFirst()) {
                do {
                    res.setPatient(new Patient(
                            new Date(cur.getLong(cur.getColumnIndex("date_of_birth"))),
                            cur.getInt(cur.getColumnIndex("height")),
                            cur.getInt(cur.getColumnIndex("weight")),
                            cur.getInt(cur.getColumnIndex("gender")),
                            cur.getInt(cur.getColumnIndex("ethnic_background"))
                    ));
                    res.setFvcTarget(cur.getFloat(cur.getColumnIndex("fvc_target")));

                } while (cur.moveToNext());
            }
        } finally {
            // and close the cursor
            cur.close();
        }
    }
}
