/*
 * Works out view sizes as fixed tenths of the default display's current height in pixels. Every
 * value divides the height by 10 with integer division before scaling, so any remainder is
 * dropped.
 */
package ru.quavirix.wannawash.utils.handling;

import android.app.Activity;
import android.view.Display;
import android.view.ViewGroup;

import java.util.HashMap;

public class SizeSetter {
    private Display mDisplay;
    public SizeSetter(Activity activity){
        mDisplay = activity.getWindowManager().getDefaultDisplay();
    }

    /**
     * Sets the height to six tenths of the display height. A 1915 px height gives 191 * 6 = 1146.
     */
    public void setOverlayParams(ViewGroup.LayoutParams params){
        int height = mDisplay.getHeight();
        params.height = (height/10)*6;
    }

    public int getOverlayHeight(){
        int height = mDisplay.getHeight();
        return (height/10)*6;
    }

    public int getDisplayHeight(){
        return mDisplay.getHeight();
    }

    /**
     * Five and a half tenths of the height, truncated. 1915 gives 191 * 5.5 = 1050.5, which
     * becomes 1050.
     */
    public int getMapBottomPadding(){
        int height = mDisplay.getHeight();
        return (int)((height/10)*5.5);
    }

    /**
     * The "height" entry is seven tenths of the display height (1920 gives 1344); "width" is the
     * full display width.
     */
    public HashMap<String, Integer> getMapWindowSize(){
        HashMap<String, Integer> displaySize = new HashMap<String, Integer>();
        int height = mDisplay.getHeight();
        int width = mDisplay.getWidth();
        int topPadding = height/10*7;
        displaySize.put("height", topPadding);
        displaySize.put("width", width);
        return displaySize;
    }
}
