/*
 * Bridges raw RecyclerView touches to item callbacks. Every intercepted event over a child goes
 * through a GestureDetector. A completed single tap reports onItemClick, and a long press reports
 * onLongItemClick with the child's adapter position. onTouchEvent and
 * onRequestDisallowInterceptTouchEvent do nothing.
 */
package com.soltanor.cleaner.system.event;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

    private ItemClickListener itemClickListener;

    GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener itemClickListener){

        this.itemClickListener = itemClickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent report the tap's up event,
                // which is the condition checked in onInterceptTouchEvent.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (child != null && itemClickListener != null){

                    // The long press fires from the detector's own timer, with the child found
                    // under the press point.
                    itemClickListener.onLongItemClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View childView = rv.findChildViewUnder(e.getX(), e.getY());

        // Because of the && order, the detector is fed only while a child is under the finger and
        // a listener exists.
        if (childView != null && itemClickListener != null && gestureDetector.onTouchEvent(e)){

            itemClickListener.onItemClick(childView, rv.getChildAdapterPosition(childView));

            // Returning true claims the gesture, so later events go to the empty onTouchEvent.
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface ItemClickListener{

        void onItemClick(View v, int pos);
        void onLongItemClick(View v, int pos);
    }
}
