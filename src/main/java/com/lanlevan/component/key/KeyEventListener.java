/*
 * Single-method callback interface that hands one KeyEvent to a listener.
 */
package com.lanlevan.component.key;

import android.view.KeyEvent;

public interface KeyEventListener {
    void onKeyEvent(KeyEvent event);
}
