/*
 * Connects the action-bar SearchView to one of two searches, chosen by the activity's searchMode:
 * a geocoded place search or a washer search. Typing starts a single background thread that counts
 * down a shared seconds counter and then posts the search to the Handler made in showSearchMenu.
 * Further typing only resets the counter and the query text. Submitting interrupts that thread and
 * searches at once. A place search chains two API callbacks, address to LatLng and then LatLng to
 * location data, and then drops a gray marker whose info window click saves the place.
 */
package ru.quavirix.wannawash.utils.handling;

import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.AbstractMap;
import java.util.ArrayList;

import ru.quavirix.wannawash.R;
import ru.quavirix.wannawash.WWActivity;
import ru.quavirix.wannawash.library.API;
import ru.quavirix.wannawash.library.AlertDialoger;
import ru.quavirix.wannawash.utils.view.OverlaysManager;

public class SearchManager {
    private static final String LOGTAG = "SearchCustomPlaceManager";
    /**
     * Seconds left before the pending automatic search fires; the text listener writes it and the
     * countdown thread decrements it.
     */
    private static int mRefreshTime;

    /**
     * At most one countdown thread is kept; while it is alive, new text reuses it instead of
     * starting another.
     */
    private static Thread mSearchThread;
    private static Handler mHandler;
    /**
     * Latest query text, read by the countdown thread only when it fires, so the search always
     * uses the newest text.
     */
    private static String mSearchString;

    public static void showSearchMenu(Menu menu, boolean expandActionView){
        final WWActivity wwActivity = WWActivity.getInstance();
        // The Handler binds to the looper of the thread calling showSearchMenu, so the posted
        // automatic search runs there and not on the countdown thread.
        mHandler = new Handler();
        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if(expandActionView) {
            searchItem.expandActionView();
        }

        // Search mode 0: custom place search, 1: washer search
        if(wwActivity.searchMode == 0) {
            searchView.setQueryHint(wwActivity.getString(R.string.write_your_city));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchView.clearFocus();
                // The submit searches now, so the pending debounce search is cancelled.
                if (mSearchThread != null) {
                    mSearchThread.interrupt();
                    mSearchThread = null;
                }
                if(wwActivity.searchMode == 0) {
                    AnalyticsManager.search("place_search");
                    searchCustomPlace(s);
                } else if(wwActivity.searchMode == 1) {
                    AnalyticsManager.search("washer_search");
                    searchWasher(s);
                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Debounce: search runs after 3 seconds without further changes
                if (mSearchThread != null && mSearchThread.isAlive()) {
                    mRefreshTime = 3;
                    mSearchString = s;
                } else {
                    mRefreshTime = 3;
                    mSearchString = s;
                    mSearchThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Each one-second sleep is interruptible. A submit interrupts it,
                                // and the InterruptedException skips the post, so the automatic
                                // search never runs.
                                while (mRefreshTime != 0) {
                                    Thread.sleep(1000);
                                    mRefreshTime--;
                                }

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (wwActivity.searchMode == 0) {
                                            AnalyticsManager.search("auto_place_search");
                                            searchCustomPlace(mSearchString);
                                        } else if(wwActivity.searchMode == 1) {
                                            AnalyticsManager.search("auto_washer_search");
                                            searchWasher(mSearchString);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    mSearchThread.start();
                }
                return false;
            }
        });
    }

    private static void searchCustomPlace(final String s){
        try {
            final WWActivity wwActivity = WWActivity.getInstance();
            // The map is cleared first so only the new search marker remains; the my-location
            // marker is added back afterwards.
            if(wwActivity.map != null) wwActivity.map.clear();
            // First callback: the address resolves to a LatLng, which then drives the
            // location-data request. Each listener is set to null after its first result.
            wwActivity.api.setOnLatLngTakenListener(new API.OnLatLngTakenListener() {
                @Override
                public void onTaken(final LatLng latLng) {
                    wwActivity.api.setOnLocationDataTakenListener(new API.OnLocationDataTakenListener() {
                        @Override
                        public void onTaken(ArrayList<AbstractMap.SimpleEntry<String, String>> data) {
                            // Joins every value with ", " and puts none after the last. Values
                            // "Moscow" and "Russia" give "Moscow, Russia"; empty data gives an
                            // empty snippet.
                            String dataLine = "";
                            for (int i = 0; i != data.size(); i++) {
                                if (i == data.size() - 1) {
                                    dataLine += data.get(i).getValue();
                                } else {
                                    dataLine += data.get(i).getValue() + ", ";
                                }
                            }


                            final Marker mapMarker = wwActivity.map.addMarker(new MarkerOptions()
                                    .title(wwActivity.getString(R.string.choose_place))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gray_point))
                                    .snippet(dataLine)
                                    .position(latLng));

                            mapMarker.showInfoWindow();

                            // The info window click handler captures this search's data, replacing
                            // the handler from any earlier search.
                            SearchManager.setOnChangePlaceInfoWindowListener(data);

                            // Centers the camera on the found point at zoom 12, with no bearing or
                            // tilt.
                            wwActivity.map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 12, 0, 0)));
                            wwActivity.api.setOnLocationDataTakenListener(null);
                            wwActivity.addMyLocationMarker();
                        }
                    });
                    wwActivity.api.getLocationData(wwActivity, latLng);
                    wwActivity.api.setOnLatLngTakenListener(null);
                }
            });
            // Adds the my-location marker back right after the clear, before the geocoding request
            // starts.
            wwActivity.addMyLocationMarker();
            wwActivity.api.getLatLngFromAddress(wwActivity, s);
        } catch (Exception e){
            Log.w(LOGTAG, "Cant get location from search name");
        }
    }

    /**
     * Replaces the map's info window click handler. A click marks the location as a custom place,
     * stores the marker position and shows the home overlay.
     */
    public static void setOnChangePlaceInfoWindowListener(final ArrayList<AbstractMap.SimpleEntry<String, String>> data) {
        final WWActivity wwActivity = WWActivity.getInstance();
        wwActivity.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Log.i(LOGTAG, "Info window click");
                AlertDialoger.showSaveCustomPlace(wwActivity);
                wwActivity.prefs.setCustomPlace(true);
                wwActivity.prefs.setLocation(marker.getPosition());
                OverlaysManager.showHomeOverlay();
                // Every entry keyed "administrative_area_level_2" sets the city name and reloads
                // it, so duplicates trigger one load each. With no such entry, the city is left
                // unchanged.
                for (int i = 0; i != data.size(); i++) {
                    if (data.get(i).getKey().equals("administrative_area_level_2")) {
                        wwActivity.prefs.setCityName(data.get(i).getValue());
                        wwActivity.api.loadCityName(wwActivity);
                    }
                }
            }
        });
    }

    private static void searchWasher(String name){
        final WWActivity wwActivity = WWActivity.getInstance();
        wwActivity.api.searchWasher(wwActivity, name);
    }
}
