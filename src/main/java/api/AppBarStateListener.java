/*
 * Turns an app bar's vertical offset into one of three states and reports each change to a
 * subclass. onOffsetChanged classifies the offset and calls onStateChanged only when the new state
 * differs from currentState.
 */
package api;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {

    // 1: fully expanded, 2: fully collapsed, 3: in between
    public int currentState = 3;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        final int newState;
        if (verticalOffset == 0) {
            newState = 1;
            if (currentState != 1) {
                onStateChanged(appBarLayout, newState);
            }
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            newState = 2;
            if (currentState != 2) {
                onStateChanged(appBarLayout, newState);
            }
        } else {
            newState = 3;
            if (currentState != 3) {
                onStateChanged(appBarLayout, newState);
            }
        }
        // Stored after the callback, so onStateChanged still sees the previous state in
        // currentState.
        currentState = newState;
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, int state);
}
