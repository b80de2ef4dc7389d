/*
 * Entry activity that passes key presses unchanged to PandoraEntryActivity.
 */
package com.lanlevan.ext;

import android.view.KeyEvent;

import io.dcloud.PandoraEntryActivity;

public class DTPandoraEntryActivity extends PandoraEntryActivity {


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
