/*
 * Supplies the tab, marker and map-fitting behaviour for the main activity, all working on the
 * instance from WWActivity.getInstance(). The tab listener switches between a weather tab and a
 * washers tab by recolouring the tab titles, hiding or showing the map fragment's view and
 * changing the options menu. Switching to washers also calls showAllOnMap to fit the camera around
 * every marker in markerList. The marker listener finds the markerList entry of a clicked marker
 * by its snippet and opens that washer.
 */
package ru.quavirix.wannawash.utils.handling;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import ru.quavirix.wannawash.R;
import ru.quavirix.wannawash.WWActivity;


public class ListenersManager {

    private static final String LOGTAG = "ListenersManager";

    /**
     * Only the tags "1" and "2" do anything, and any other tag is just logged. Any exception, such
     * as a null tag, a missing mapFragment view or a null menuShell in the weather branch, is
     * printed and skips the rest of that branch.
     */
    public TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        public void onTabChanged(String tag) {

            WWActivity wwActivity = WWActivity.getInstance();
            Log.i(LOGTAG, tag);
            try {
                if (tag.equals("1")) {

                    AnalyticsManager.tabPress("weather tab");

                    wwActivity.slidingPanel.collapsePane();

                    Animation a = AnimationUtils.loadAnimation(wwActivity, R.anim.map_hide);

                    // Tab 0's title gets base_text and tab 1's gets base_text_light, marking the
                    // weather tab as active. The washers branch swaps the two colours.
                    TextView tv = (TextView) wwActivity.tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
                    tv.setTextColor(wwActivity.getResources().getColor(R.color.base_text));
                    TextView tv1 = (TextView) wwActivity.tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
                    tv1.setTextColor(wwActivity.getResources().getColor(R.color.base_text_light));

                    // Visibility and animation change only when the state differs, so a view that
                    // is already hidden is not animated again.
                    if (wwActivity.mapFragment.getView().getVisibility() != View.INVISIBLE) {
                        wwActivity.mapFragment.getView().setVisibility(View.INVISIBLE);
                        wwActivity.mapFragment.getView().setAnimation(a);
                    }

                    wwActivity.showMenu = WWActivity.MENU_SHOW_SHARE;
                    // The options menu is rebuilt on menuShell with the share entry chosen by
                    // showMenu. The washers branch clears menuShell instead, when it exists.
                    wwActivity.onCreateOptionsMenu(wwActivity.menuShell);

                } else if (tag.equals("2")) {
                    AnalyticsManager.tabPress("washers tab");

                    wwActivity.slidingPanel.collapsePane();

                    Animation a = AnimationUtils.loadAnimation(wwActivity, R.anim.map_show);

                    TextView tv = (TextView) wwActivity.tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
                    tv.setTextColor(wwActivity.getResources().getColor(R.color.base_text_light));
                    TextView tv1 = (TextView) wwActivity.tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
                    tv1.setTextColor(wwActivity.getResources().getColor(R.color.base_text));

                    if (wwActivity.mapFragment.getView().getVisibility() != View.VISIBLE) {
                        wwActivity.mapFragment.getView().setVisibility(View.VISIBLE);
                        wwActivity.mapFragment.getView().setAnimation(a);
                    }


                    showAllOnMap();

                    if (wwActivity.menuShell != null)
                        wwActivity.menuShell.clear();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    public GoogleMap.OnMarkerClickListener markerListener = new GoogleMap.OnMarkerClickListener(){
        @Override
        public boolean onMarkerClick(Marker marker) {
            Log.i(LOGTAG, "Marker Click");
            WWActivity wwActivity = WWActivity.getInstance();

            try{
                for (int i = 0; i != wwActivity.markerList.size(); i++){
                    if (wwActivity.markerList.get(i).getMarker().getSnippet().equals(marker.getSnippet())){
                        AnalyticsManager.mapMarkerPress("washer marker");
                        wwActivity.showWasher(wwActivity.markerList.get(i).getJsonWasher());
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            return true;
        }
    };


    /**
     * Bounds are built from every marker position. build() on an empty builder throws
     * IllegalStateException, which is why the size is checked first, and with no markers the
     * camera does not move.
     */
    public void showAllOnMap(){
        WWActivity wwActivity = WWActivity.getInstance();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (int i = 0; i != wwActivity.markerList.size(); i++){
            boundsBuilder.include(wwActivity.markerList.get(i).getMarker().getPosition());
        }
        if (wwActivity.markerList.size() != 0){
            // The explicit width and height come from sizeSetter's "width" and "height" entries.
            // Padding is 0, so edge markers sit on the border.
            wwActivity.map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), wwActivity.sizeSetter.getMapWindowSize().get("width"), wwActivity.sizeSetter.getMapWindowSize().get("height"), 0));
        }

    }





}
