/*
 * Holds one overlay root view, either a RelativeLayout or a LinearLayout, and reports which kind
 * it holds through a key. The setters return this so calls can be chained.
 */
package ru.quavirix.wannawash.utils.view;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class OverlayViewContainer {
    public static final String KEY_RL = "rl";
    public static final String KEY_LL = "ll";

    private RelativeLayout mRl;
    private LinearLayout mLl;
    public OverlayViewContainer(){
    }

    public OverlayViewContainer setRl(RelativeLayout rl) {
        mRl = rl;
        return this;
    }

    public OverlayViewContainer setLl(LinearLayout ll) {
        mLl = ll;
        return this;
    }

    public RelativeLayout getRl() {
        return mRl;
    }

    public LinearLayout getLl() {
        return mLl;
    }

    /**
     * Returns KEY_RL whenever a RelativeLayout is set, even if a LinearLayout is set too, and
     * KEY_LL otherwise, including when neither is set.
     */
    public String contains(){
        return (mRl != null) ? KEY_RL:KEY_LL;
    }
}
