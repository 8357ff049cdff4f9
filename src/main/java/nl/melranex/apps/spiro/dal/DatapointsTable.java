/*
 * Stores and reads one result's flow curve as rows keyed by the result's start time and a running
 * volume. storeDatapoints and fetchDataPoints are the only data methods, and both go through the
 * writable connection taken in the constructor.
 */
package nl.melranex.apps.spiro.dal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nl.melranex.apps.base.dal.Database;
import nl.melranex.apps.base.dal.Table;

public class DatapointsTable implements Table {
    public static final String TBL_SPIRO_DATA = "spiro_data";
    /**
     * Despite its name, this column holds the result's start time in milliseconds, the same key
     * ResultsTable uses.
     */
    public static final String COL_SPIRO_ID = "date";
    /**
     * Stored as "seq_nr", it holds the cumulative volume at each sample rather than an index.
     */
    public static final String COL_SPIRO_DATA_VOL = "seq_nr";
    public static final String COL_SPIRO_DATA_FLOW = "flow";

    private final Database database;
    private final SQLiteDatabase sql;

    public DatapointsTable(Database database) {
        this.database = database;
        sql = database.getWritableDatabase();
    }

    @Override
    public String getName() {
        return TBL_SPIRO_DATA;
    }

    @Override
    public void create() {
        Log.d("DPT", "create() called");
        String stmt = " CREATE TABLE IF NOT EXISTS " + getName()
                + " ("
                + COL_SPIRO_ID + " INTEGER " + ", "
                + COL_SPIRO_DATA_VOL + " INTEGER " + ", "
                + COL_SPIRO_DATA_FLOW + " REAL " + ", "
                + "PRIMARY KEY(" + COL_SPIRO_ID + ", " + COL_SPIRO_DATA_VOL + ")"
                + ");";
        Log.d("DPT", "executing query: " + stmt);
        sql.execSQL(stmt);
        Log.d("DPT", "DPT created");
    }

    @Override
    public void convert(int version) {

    }

    /**
     * Volume is accumulated before each insert, so the first sample sits at flowStep, not 0. For
     * example, flowStep 10 and three flows are stored at volumes 10, 20 and 30. An empty list
     * inserts nothing.
     */
    public void storeDatapoints(long id, int flowStep, List<Float> datapoints) {
        int vol = 0;

        for (float flow : datapoints) {
            vol += flowStep;

            SQLiteStatement stmt = sql.compileStatement("INSERT INTO " + getName() + " ("
                    + COL_SPIRO_ID + ", " + COL_SPIRO_DATA_VOL + ", " + COL_SPIRO_DATA_FLOW
                    + ") VALUES (?, ?, ?)");
            stmt.bindLong(1, id);
            stmt.bindLong(2, vol);
            stmt.bindDouble(3, flow);
            stmt.executeInsert();
        }
    }

    /**
     * Returns the flows ordered by ascending volume and drops the volume itself. A caller
     * rebuilding the x-axis needs the step size stored with the result. An unknown id gives an
     * empty list.
     */
    public List<Float> fetchDataPoints(long id) {
        Cursor cur = sql.rawQuery("SELECT "
                        + getName() + "." + COL_SPIRO_ID + ", " + COL_SPIRO_DATA_VOL + ", " + COL_SPIRO_DATA_FLOW
                        + " FROM " + getName()
                        + " WHERE " + COL_SPIRO_ID + " = ? "
                        + " ORDER BY " + COL_SPIRO_DATA_VOL + " ASC",
                new String[]{String.valueOf(id)});

        List<Float> dataPoints = new ArrayList<>();
        if (cur.moveToFirst()) {
            do {
                dataPoints.add(cur.getFloat(cur.getColumnIndex(COL_SPIRO_DATA_FLOW)));
            } while (cur.moveToNext());
        }
        Log.d("dp table", "found "+dataPoints.size() + " values for id="+id);
        cur.close();
        return dataPoints;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DatapointsTable that = (DatapointsTable) o;

        return database.equals(that.database);

    }

    @Override
    public int hashCode() {
        return database.hashCode();
    }
}
