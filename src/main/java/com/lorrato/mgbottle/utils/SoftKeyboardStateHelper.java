package com.lorrato.mgbottle.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells when the soft keyboard opens or closes, from how much of the window the keyboard hides
 * below the root view. Listeners are called on the UI thread at layout.
 */
public class SoftKeyboardStateHelper {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);
        void onSoftKeyboardClosed();
    }

    /**
     * A hidden part taller than this (in dp) counts as an open keyboard, not a navigation bar.
     */
    private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

    private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
    private final View activityRootView;
    private boolean isSoftKeyboardOpened = false;

    public SoftKeyboardStateHelper(View activityRootView) {
        this.activityRootView = activityRootView;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboardState();
            }
        });
    }

    private void checkKeyboardState() {
        Rect r = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(r);
        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
        int minHeight = ScreenUtil.dip2px(activityRootView.getContext(), KEYBOARD_MIN_HEIGHT_DP);
        if (!isSoftKeyboardOpened && heightDiff > minHeight) {
            isSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : new ArrayList<>(listeners)) {
                listener.onSoftKeyboardOpened(heightDiff);
            }
        } else if (isSoftKeyboardOpened && heightDiff < minHeight) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : new ArrayList<>(listeners)) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }
}
