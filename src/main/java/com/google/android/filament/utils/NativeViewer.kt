/*
 * Forwards Android surface lifecycle and touch input to a viewer in the native filament-utils-jni
 * library, loaded when the class initializes.
 */
package com.google.android.filament.utils

import android.view.MotionEvent
import android.view.Surface

/*
 * Filament Viewer implemented in native code.
 */
class NativeViewer {

    companion object {
        init {
            System.loadLibrary("filament-utils-jni")
        }
    }

    external fun onSurfaceCreated(surface: Surface?)
    external fun onSurfaceChanged(width: Int, height: Int)
    external fun onSurfaceDestroyed()

    external fun onTouchEvent(action: Int, x: Float, y: Float)
    /**
     * Passes only the masked action and first-pointer coordinates, and always reports the event as
     * consumed.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        onTouchEvent(event.actionMasked, event.x, event.y)
        return true
    }
}
