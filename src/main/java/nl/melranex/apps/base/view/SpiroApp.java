/*
 * Application subclass that defers onCreate to its base class and, in initDatabase, registers the
 * profile, results and datapoints tables with the shared Database instance.
 */
package nl.melranex.apps.base.view;

import nl.melranex.apps.base.dal.Database;
import nl.melranex.apps.spiro.dal.DatapointsTable;
import nl.melranex.apps.spiro.dal.ProfileTable;
import nl.melranex.apps.spiro.dal.ResultsTable;

public class SpiroApp extends GezondheidsmeterApplication {

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    protected void initDatabase() {
        Database db = Database.getInstance(this);
        db.addTables(new ProfileTable(db), new ResultsTable(db), new DatapointsTable(db));
    }
}
