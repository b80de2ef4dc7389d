// Stand-in for the uni-app host's launcher activity: opens the app's entry activity (the activity that
// answers the io.dcloud.PandoraEntryActivity action in the manifest) and closes.
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PandoraEntry extends Activity {
    public static final String ACTION_ENTRY = "io.dcloud.PandoraEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(ACTION_ENTRY).setPackage(getPackageName()));
        finish();
    }
}
