/*
 * Wraps an activity's existing Window.Callback so key events reach a WakoPlayerView before the
 * window's normal dispatch, while every other callback passes through unchanged. WakoPlayerView
 * builds it in installWindowKeyInterceptor around the callback it finds on the window. It later
 * restores that callback only if this wrapper is still the window's current one. Because a wrapper
 * can stay in the chain after its view detaches, key dispatch checks attachment on every event
 * instead of relying on removal.
 */
package app.syvoro.wakoplayer

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/**
 * Forwarding implementation of `Window.Callback`. Every method defers
 * straight to the captured `target`, except `dispatchKeyEvent`, which first
 * offers the event to the player view while that view is attached to a window.
 */
class WindowKeyInterceptor(
    private val target: Window.Callback,
    private val view: WakoPlayerView,
) : Window.Callback {

    /**
     * The remaining overrides only delegate, so menus, touch, focus and accessibility behave
     * exactly as the wrapped callback defines.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean =
        target.dispatchGenericMotionEvent(event)

    /**
     * handleWindowLevelKey decides by key code and lock state. A true result ends dispatch here,
     * so the window never sees that key.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Forward untouched when the owning view is no longer attached to a window.
        if (!view.isAttachedToWindow) return target.dispatchKeyEvent(event)
        // A false result hands the event to the wrapped callback unchanged, exactly as if no
        // wrapper were installed.
        if (view.handleWindowLevelKey(event)) return true
        return target.dispatchKeyEvent(event)
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean =
        target.dispatchKeyShortcutEvent(event)

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean =
        target.dispatchPopulateAccessibilityEvent(event)

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean =
        target.dispatchTouchEvent(event)

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean =
        target.dispatchTrackballEvent(event)

    override fun onActionModeFinished(mode: ActionMode?) =
        target.onActionModeFinished(mode)

    override fun onActionModeStarted(mode: ActionMode?) =
        target.onActionModeStarted(mode)

    override fun onAttachedToWindow() =
        target.onAttachedToWindow()

    override fun onContentChanged() =
        target.onContentChanged()

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean =
        target.onCreatePanelMenu(featureId, menu)

    override fun onCreatePanelView(featureId: Int): View? =
        target.onCreatePanelView(featureId)

    override fun onDetachedFromWindow() =
        target.onDetachedFromWindow()

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean =
        target.onMenuItemSelected(featureId, item)

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean =
        target.onMenuOpened(featureId, menu)

    override fun onPanelClosed(featureId: Int, menu: Menu) =
        target.onPanelClosed(featureId, menu)

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean =
        target.onPreparePanel(featureId, view, menu)

    override fun onSearchRequested(): Boolean =
        target.onSearchRequested()

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) =
        target.onWindowAttributesChanged(attrs)

    override fun onWindowFocusChanged(hasFocus: Boolean) =
        target.onWindowFocusChanged(hasFocus)

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? =
        target.onWindowStartingActionMode(callback)

    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean =
        target.onSearchRequested(searchEvent)

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? =
        target.onWindowStartingActionMode(callback, type)
}
