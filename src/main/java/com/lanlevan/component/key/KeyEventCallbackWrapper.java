/*
 * Wraps an activity as its window's callback so key events can be watched without changing
 * behaviour. dispatchKeyEvent shows each event to the optional listener first. Every method, that
 * one included, then hands its arguments unchanged to the Activity method of the same name and
 * returns that method's result. The listener is a mutable field and can be swapped or cleared at
 * any time.
 */
package com.lanlevan.component.key;

import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Window callback set in place of the activity's: each key event goes to the KeyEventListener first,
 * and every call is passed on to the activity.
 */
public class KeyEventCallbackWrapper implements Window.Callback {
    /**
     * Every call is delegated to this activity; it is fixed at construction, so one wrapper serves
     * one window.
     */
    private final Activity activity;
    /**
     * Null until set; setting it back to null stops the watching.
     */
    private KeyEventListener keyEventListener;

    public KeyEventCallbackWrapper(Activity activity) {
        this.activity = activity;
    }

    public void setKeyEventListener(KeyEventListener keyEventListener) {
        this.keyEventListener = keyEventListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener only observes: it cannot consume the event, because the activity always
        // receives it next and the activity's result is the one returned.
        if (keyEventListener != null) {
            keyEventListener.onKeyEvent(event);
        }
        return activity.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Shortcut keys skip the listener; only dispatchKeyEvent notifies it.
        return activity.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch and other motion events go straight to the activity.
        return activity.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return activity.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return activity.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return activity.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return activity.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return activity.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return activity.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return activity.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return activity.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        activity.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        activity.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        activity.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        activity.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        activity.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        activity.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return activity.onSearchRequested();
    }

    /**
     * Both the plain overload and the SearchEvent overload are forwarded, so the activity sees a
     * search whichever one the window calls.
     */
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return activity.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return activity.onWindowStartingActionMode(callback);
    }

    /**
     * Likewise both action-mode overloads, with and without a type, reach the activity.
     */
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return activity.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        activity.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        activity.onActionModeFinished(mode);
    }
}
