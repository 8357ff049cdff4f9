/*
 * Checks the app start. The database must hold the three spiro tables. The launcher activity
 * checks Play services: when they are available it opens the main menu and finishes, and when
 * ShadowPlayServices reports them missing it shows the error dialog and starts nothing.
 */
package nl.melranex.apps.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.dal.Database;

import org.junit.Test;

import standin.ShadowPlayServices;

public class StartTest extends AppTest {

    @Test
    public void theStartCreatesTheTablesAndOpensTheMainMenu() {
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every table; the set is the failure message, so a missing table
        // shows what was found.
        try (Cursor cursor = Database.getInstance().getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) tables.add(cursor.getString(0));
        }
        assertTrue(tables.toString(), tables.containsAll(Set.of("spiro_scores", "spiro_profile", "spiro_data")));

        // The package manager's launch intent starts the activity the manifest marks as the
        // launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CheckForGooglePlayServices launcher = start(CheckForGooglePlayServices.class, launch).get();
        assertTrue(launcher.isFinishing());
        assertEquals(MainMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void withoutPlayServicesTheLauncherShowsTheErrorDialog() {
        // Setting the shadow's availability to SERVICE_MISSING makes the availability check fail.
        ShadowPlayServices.availability = ConnectionResult.SERVICE_MISSING;
        start(CheckForGooglePlayServices.class);
        assertTrue(dialog().isShowing());
        assertNull(nextStarted());
    }
}
