/*
 * Detects a tap made with exactly nDetectTouches fingers. Touch events are fed through
 * onTouchEvent: a pointer-down that brings the count to that number records a start time, and a
 * pointer-up while the count still equals it, within 2000 ms, calls the listener set by
 * setListener. Without a listener nothing is reported.
 */
package com.norlavex.viewer

import android.view.MotionEvent

class MultiTapDetector(nDetectTouches: Int) {
  private var mNDetectTouches = nDetectTouches
  private var mTriggerTime: Long = -1

  private var mListener : MultiTapDetector.Listener? = null

  interface Listener {
    fun onMultiTap(nTap: Int)
  }

  fun onTouchEvent(ev: MotionEvent): Boolean {
    // Only secondary-pointer down and up events are handled; these occur only once a second finger
    // is down, so a count below 2 never fires.
    when (ev.getAction() and MotionEvent.ACTION_MASK) {
      MotionEvent.ACTION_POINTER_DOWN -> {
        if (ev.getPointerCount() == mNDetectTouches) {
          // getDownTime is the time the gesture's first finger went down, so the 2000 ms window
          // starts from that moment.
          mTriggerTime = ev.getDownTime()
        } else if (ev.getPointerCount() > mNDetectTouches) {
          mTriggerTime = -1
        }
      }

      MotionEvent.ACTION_POINTER_UP -> {
        // The pointer count on a pointer-up still includes the finger being lifted. For example,
        // with 3 fingers, the third finger down sets the time and the first finger lifted reports
        // 3.
        if (ev.getPointerCount() == mNDetectTouches) {

          if (ev.getEventTime() - mTriggerTime < 2000) {
            var listener = mListener
            if (null != listener) {
              listener.onMultiTap(mNDetectTouches)
              mTriggerTime = -1
              // true is returned only when the tap fires, so the caller can treat the event as
              // consumed.
              return true
            }
          }
          mTriggerTime = -1
        }
      }
    }

    return false
  }

  fun setListener(listener: MultiTapDetector.Listener) {
    mListener = listener
  }
}
