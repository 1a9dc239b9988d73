/*
 * Turns touch events on a view into swipe callbacks by passing them to a GestureDetector whose
 * fling handler chooses a direction. The dominant axis of movement decides between horizontal and
 * vertical. A swipe must exceed both a distance threshold and a speed threshold to count.
 * Subclasses override the onSwipe methods to act on each direction.
 */
package com.taldatra.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener{ 
    private final GestureDetector gestureDetector;
    /**
     * Display density, read once in the constructor from the activity's default display.
     */
    private float density;
    
    public SwipeListener(Activity ctx) { 
        gestureDetector = new GestureDetector(ctx, new GestureHandler());
        
        DisplayMetrics metrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
    }

    /**
     * Every event, including the initial down, must reach the detector for a fling to be
     * recognized.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
    
    public void onSwipeRight(){
    	
    	throw new NullPointerException();
    	
    } 
    
    public void onSwipeLeft(){
    	
    	throw new NullPointerException();
    }
    
    public void onSwipeUp(){
    	
    }
    
    public void onSwipeDown(){
    	
    }
    
    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener{
        
        /**
         * Compared against raw pixel distances, without density scaling.
         */
        private final int SWIPE_DISTANCE = 75;
        private float SWIPE_VELOCITY = 300;
        
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY) {
            try {
                
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                
                //Scale the horizontal velocity threshold by the screen density
                float scaledVelocity = SWIPE_VELOCITY * density;

                    // Equal horizontal and vertical travel falls to the vertical branch.
                    if(Math.abs(diffX) > Math.abs(diffY)){
                        
                        if (Math.abs(diffX) > SWIPE_DISTANCE && Math.abs(velocityX) 
                        > scaledVelocity) {
                            
                            if (diffX > 0) {
                                
                                onSwipeRight();
                            } else {
                                
                                onSwipeLeft();
                            }
                        }
                        
                    }else{
                         
                        // The vertical check compares against the unscaled SWIPE_VELOCITY.
                        if (Math.abs(diffY) > SWIPE_DISTANCE && Math.abs(velocityY) 
                        > SWIPE_VELOCITY) {
                            if (diffY > 0) {
                                    onSwipeDown();
                            } else {
                                    onSwipeUp();
                            }
                        }
                    }

            } catch (Exception e) {
                    // Exceptions thrown by the swipe callbacks are caught and printed here, so
                    // they do not propagate out of touch handling.
                    e.printStackTrace();
            }
            
            return false;
        }
    }
}
