/*
 * Helpdesk screen that clears a cache through a shared helper and shows a fixed version label. It
 * hosts a HelpdeskFragment that gets the helpdesk HTML address as its "url" argument.
 */
package nl.melranex.apps.base.view;

import android.os.Bundle;
import android.widget.TextView;

import nl.melranex.apps.KotlinUtils;
import nl.melranex.apps.base.constants.CONSTANTS;
import nl.melranex.apps.spirogram.R;

public class HelpdeskActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_helpdesk);
        KotlinUtils.Companion.clearCache(this);

        TextView tv = findViewById(R.id.txtVersion);
        // The version shown is a fixed literal; it is not read from the package.
        tv.setText(getString(R.string.APP_VERSION) + ": 2.3.4 (286)");

        HelpdeskFragment fragment = new HelpdeskFragment();
        Bundle arguments = new Bundle();
        arguments.putString("url", CONSTANTS.HELPDESK_HTML);
        fragment.setArguments(arguments);
        // replace swaps out any fragment already in the container, so a recreated activity still
        // ends up with exactly one helpdesk fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.helpdeskFragment, fragment).commit();


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
