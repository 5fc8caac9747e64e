/*
 * Turns touches on a RecyclerView's children into item click and long-click callbacks. The
 * intercept hook passes events to a GestureDetector. A completed single tap reports a click for
 * the child under the finger and consumes the event. A long press is reported from inside the
 * detector's own callback. Both paths pass the child's adapter position.
 */
package com.beldario.appid1849.listeners;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * RecyclerView touch handler that delegates click and long-click events to a callback.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private ItemClickCallback listener;
    GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, ItemClickCallback listener) {
        this.listener = listener;
        // Returning true from onSingleTapUp is what lets onInterceptTouchEvent see a finished tap.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && RecyclerTouchListener.this.listener != null) {
                    RecyclerTouchListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector is fed only while a child is under the touch and a listener is set, so
        // touches on empty space never reach it.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
            return true;
        }
        // Returning false leaves the event to the RecyclerView, so scrolling still works.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disableIntercept) {

    }

    public interface ItemClickCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
