/*
 * Runs open and close view animations, one at a time across the whole app. A static flag blocks
 * any new open or close until the running one ends. When it ends, the view's visibility is set,
 * the flag is cleared and the optional callback is run.
 */
package ru.quavirix.wannawash.utils.view;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import ru.quavirix.wannawash.utils.handling.AnalyticsManager;

public class AnimationManager {
    private final static String LOGTAG = "AnimationListenerManager";
    /**
     * Static, so it is shared by every AnimationManager instance; two instances still cannot
     * animate at the same time.
     */
    private static boolean isAnimationRunning = false;

    public static boolean isAnimationRunning() {
        return isAnimationRunning;
    }

    /**
     * A call made while another animation runs is dropped and only logged. The view stays as it is
     * and onEventEndListener is never called.
     */
    public void close(final View view, Animation closeAnimation, final OnEventEndListener onEventEndListener){
        if(!isAnimationRunning) {
            isAnimationRunning = true;
            closeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view goes INVISIBLE rather than GONE, so it keeps its layout space after
                    // closing.
                    view.setVisibility(View.INVISIBLE);
                    // The flag is cleared before the callback, so the callback can start the next
                    // open or close right away.
                    isAnimationRunning = false;
                    if (onEventEndListener != null) {
                        onEventEndListener.onEnd();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(closeAnimation);
        } else{
            Log.w(LOGTAG, "Sorry, last animation still running");
        }
    }

    public void open(final View view, Animation openAnimation, final OnEventEndListener onEventEndListener){
        if(!isAnimationRunning) {
            isAnimationRunning = true;
            openAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is made VISIBLE only when the animation ends, not when it starts.
                    view.setVisibility(View.VISIBLE);
                    isAnimationRunning = false;
                    if (onEventEndListener != null) {
                        onEventEndListener.onEnd();
                    }

                    // The open event is reported after the callback has run.
                    AnalyticsManager.openOverlay(view);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(openAnimation);
        } else{
            Log.w(LOGTAG, "Sorry, last animation still running");
        }
    }

    public interface OnEventEndListener{
        void onEnd();
    }
}
