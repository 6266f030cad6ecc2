/*
 * Holds one shared callback that runs when AnimationManager reports an event end and sets up the
 * settings screen. It locks the navigation drawer closed, hides the drawer indicator, titles the
 * action bar with the settings string and binds the Fahrenheit checkbox to wwActivity.prefs.
 */
package ru.quavirix.wannawash.utils.handling;

import android.support.v4.widget.DrawerLayout;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.quavirix.wannawash.R;
import ru.quavirix.wannawash.WWActivity;
import ru.quavirix.wannawash.utils.view.AnimationManager;


public class AppSettingsManager {

    public static AnimationManager.OnEventEndListener appSettingsFahrenheitListener = new AnimationManager.OnEventEndListener(){
        @Override
        public void onEnd() {
            final WWActivity wwActivity = WWActivity.getInstance();

            wwActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            wwActivity.drawerToggle.setDrawerIndicatorEnabled(false);

            wwActivity.getSupportActionBar().setTitle(wwActivity.getString(R.string.settings));

            final CheckBox cbFahrenheit = (CheckBox)wwActivity.findViewById(R.id.cb_fahrenheit_degrees);
            // The box is synced from prefs before the new listener is attached, so this first
            // setChecked does not run that listener. Each later run replaces the listener.
            cbFahrenheit.setChecked(wwActivity.prefs.getFahrenheitDegrees());
            cbFahrenheit.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged (CompoundButton btnView, boolean isChecked) {
                    wwActivity.prefs.setFahrenheitDegrees(isChecked);
                }
            });
        }
    };


}
