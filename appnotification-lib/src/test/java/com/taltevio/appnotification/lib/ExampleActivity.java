package com.taltevio.appnotification.lib;

import android.app.Activity;

/**
 * The README's example: an app's Activity that calls the library. The tests start it.
 */
public class ExampleActivity extends Activity {

    private static final String LABS_TOKEN = "demo-token";

    @Override
    protected void onResume() {
        super.onResume();
        TaltevioDevTools.getInstance().createUpdateNotification(this, LABS_TOKEN);
        TaltevioDevTools.getInstance().createUpdateDialog(this, LABS_TOKEN, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TaltevioDevTools.getInstance().removeUpdateDialog();
    }
}
