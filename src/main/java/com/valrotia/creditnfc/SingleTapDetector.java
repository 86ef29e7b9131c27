/*
 * A gesture listener that reports every single-tap-up as handled, leaving other gestures at their
 * defaults.
 */
package com.valrotia.creditnfc;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Simple tap GestureListener
 */
public class SingleTapDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }
}
