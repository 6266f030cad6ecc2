/*
 * Turns an array of RadioButtons into a rating bar in which the rating equals the number of
 * leading checked buttons. The click handlers and setRate both write mRate and update the checked
 * states to match.
 */
package ru.quavirix.wannawash.utils.view;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

public class RateController {
    private static final String LOGTAG = "RateController";

    private byte mRate;
    private RadioButton[] mRadioButtonArray;
    public RateController(RadioButton[] radioButtonArray){
        mRadioButtonArray = radioButtonArray;
        initRateSystem();
    }

    public void setClickable(boolean clickable){
        for(int i = 0; i != mRadioButtonArray.length; i++){
            mRadioButtonArray[i].setClickable(clickable);
        }
    }

    /**
     * Unchecks every button, then checks the first rate buttons; rate 3 checks indexes 0 to 2. The
     * rate must lie between 0 and the array length.
     */
    public void setRate(byte rate){
        mRate = rate;
        for(int i = 0; i != mRadioButtonArray.length; i++){
            mRadioButtonArray[i].setChecked(false);
        }
        for(int i = 0; i != mRate; i++){
            mRadioButtonArray[i].setChecked(true);
        }
    }

    public byte getRate(){
        return mRate;
    }

    /**
     * Each listener captures its own index, because the loop variable cannot be used inside the
     * anonymous class.
     */
    private void initRateSystem(){
        for(int i = 0; i != mRadioButtonArray.length; i++){
            final int count = i;
            mRadioButtonArray[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton rb = (RadioButton) v;
                    // Tapping the button at index count sets the rate to count + 1. With five
                    // buttons, tapping index 2 gives a rate of 3, checks indexes 0 and 1 and
                    // unchecks 3 and 4.
                    mRate = (byte) (count+1);
                    Log.i(LOGTAG, "Rate: "+ mRate);
                    if(rb.isChecked()){
                        for(int k = 0; k != count; k++){
                            mRadioButtonArray[k].setChecked(true);
                        }
                    }
                    // Buttons after the tapped one are always unchecked, whether or not the tapped
                    // one ended up checked.
                    for(int k = count + 1; k != mRadioButtonArray.length; k++) {
                        mRadioButtonArray[k].setChecked(false);
                    }
                }
            });
        }
    }
}
