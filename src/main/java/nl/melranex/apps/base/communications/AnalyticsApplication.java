/*
 * An Application subclass that adds nothing to the platform's default behaviour.
 */
package nl.melranex.apps.base.communications;

import android.app.Application;

public class AnalyticsApplication extends Application {
}
