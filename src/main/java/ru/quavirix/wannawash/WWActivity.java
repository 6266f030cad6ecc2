/*
 * Runs the app's single main screen: a Google map, a sliding-up panel, a navigation drawer and a
 * set of overlay layouts that are looked up by name in OverlaysManager.sOverlaysMap and swapped
 * with open/close animations. onCreate wires the views, rating controls, tabs and listeners.
 * onStart connects the location client, onConnected stores the position in Prefs and asks API for
 * the city name, and the city-name callback then opens either the home overlay or a review chat.
 * Each button handler registers a listener on the shared API object before it starts the request,
 * so that callback decides which overlay comes next. The options menu shown is chosen by the
 * showMenu field and built by calling onCreateOptionsMenu directly with the kept menuShell.
 */
package ru.quavirix.wannawash;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.vk.sdk.VKUIHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.jalveno.sharinglib.Sharing;
import ru.quavirix.wannawash.library.API;
import ru.quavirix.wannawash.library.AlertDialoger;
import ru.quavirix.wannawash.library.DeviceUuidFactory;
import ru.quavirix.wannawash.library.MarkerContainer;
import ru.quavirix.wannawash.library.Prefs;
import ru.quavirix.wannawash.utils.Utils;
import ru.quavirix.wannawash.utils.handling.AnalyticsManager;
import ru.quavirix.wannawash.utils.handling.AppSettingsManager;
import ru.quavirix.wannawash.utils.handling.ListenersManager;
import ru.quavirix.wannawash.utils.handling.SearchManager;
import ru.quavirix.wannawash.utils.handling.ServicesShell;
import ru.quavirix.wannawash.utils.handling.SizeSetter;
import ru.quavirix.wannawash.utils.view.AnimationManager;
import ru.quavirix.wannawash.utils.view.ChangeLogDialog;
import ru.quavirix.wannawash.utils.view.OverlaysManager;
import ru.quavirix.wannawash.utils.view.RateController;
import ru.quavirix.wannawash.utils.view.ScrollViewManager;

/**
 * The activity is its own connection-callback and connection-failure listener, which is why
 * onCreate passes this three times when it builds the LocationClient.
 */
@SuppressWarnings({"deprecation", "unused", "deprecated"})
public class WWActivity extends ActionBarActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	//--------Constants------------------//

	public final static String PATH_TO_SCREENSHOT = "/sdcard/wannawash_screenshot.jpg";

	// The four MENU_SHOW_* values are compared with equals in onCreateOptionsMenu to pick the menu
	// resource to inflate; a null showMenu or any other string leaves the menu empty after it is
	// cleared.
	public final static String MENU_SHOW_SHARE = "share_menu";
	public final static String MENU_SHOW_FAVORITE = "favorite_menu";
	public final static String MENU_SHOW_ACCEPT = "accept_menu";
	public final static String MENU_SHOW_SEARCH = "search_menu";

	// Page loaded into the in-app WebView by clickOffer once the web overlay has finished opening.
	private final static String URL_OFFER = "http://carcare.example/offerta_apps.html";
	private final static String URL_GOOGLE_PLAY = "http://play.google.com/store/apps/details?id=ru.quavirix.wannawash";
	private final static String URL_WIKI = "https://wiki.carcare.example/";
	private final static String LOGTAG = "WWActivity";
	// Sender id passed to GoogleCloudMessaging.register from the background task at the end of
	// onCreate.
	private final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	//--------Variables------------------//

	private static WWActivity sActivity = null;
	// Inner task classes are created through this instance with the asyncTagAdders.new
	// ...Task(...) syntax, so it must exist before showAdvice, showWasher or any service list is
	// built.
	public AsyncTagAdders asyncTagAdders;
	public ListenersManager listenersManager;
	// Shared between the accept-menu branch, which checks isUsable and reads getIds, and
	// clickSelectServices, which resets it before the service list is shown.
	public ServicesShell servicesShell;
	// Last reply of getWashersServiced, stored when the accept button's search succeeds.
	public JSONObject currentWashersServiced;
	// Last advice reply handed to showAdvice. showAdvice(String) and clickWithoutServices redraw
	// from it, and clickExtendedAdvice reads its "advice" object for the offer HTML and reserve
	// text.
	public JSONObject currentAdvice;
	// Set by showWasher from "carWashId". It is the key into mWashersFavoritesValues and the id
	// sent by setFavorite, getMyComment and passComment, so all of these act on the washer shown
	// last.
	public String currentCarWasherId;
	// Which menu onCreateOptionsMenu builds; handlers set it and then call
	// onCreateOptionsMenu(menuShell) at once.
	public String showMenu;
	public Prefs prefs;
	public TabHost tabHost;
	public LocationClient locationClient;
	public AnimationManager animationManager;
	public GoogleMap map;
	public SupportMapFragment mapFragment;
	public SlidingUpPanelLayout slidingPanel;
	public RelativeLayout rlSlidingUpPanel; 
	public RateController washerRateController;
	public RateController washerReviewsRateController;
	public LinearLayout llCustomWashesList;
	public ArrayList<MarkerContainer> markerList;
	// Menu last handed to onCreateOptionsMenu, kept so handlers can rebuild or clear it later. It
	// is null until the system first creates the menu; onCreateOptionsMenu and washQuestion check
	// for that, and other clear() calls assume it is set.
	public Menu menuShell;
	public SizeSetter sizeSetter;
	// Set to 0 by clickChangePlace and to 1 by clickSearchWasher just before the search menu is
	// built.
	public int searchMode = 0;
	// Set to 0 by clickFavorites and 1 by clickSearchWasher, recording which list the custom
	// washes overlay holds.
	public int customWasherListMode = 0;
	public DrawerLayout drawer;
	public View llDrawer;
	public ActionBarDrawerToggle drawerToggle;
	public TableLayout tlReviewsList;

	// Created in onCreate to run clickChangePlace with a null view. The view argument is never
	// read there, so code that has no view can open the place picker this way.
	public OnChangePlaceCallListener onChangePlaceCallListener;
	// One API object serves every request. Each request is preceded by a setOn...Listener call,
	// and a later registration of the same kind replaces the earlier callback.
	public API api;

	// Last fix from the location client. It stays null until onConnected receives a location.
	// addMyLocationMarker and the route dialog in showWasher do nothing while it is null.
	private LatLng mCurrentLocation;
	private EditText mEtAuthorName;
	private EditText mEtComment;
	private RateController mYourReviewRateController;
	private WebView mWebView;
	private TableLayout mTlWeatherList;
	private TableLayout mTlWashesList;
	// Built once by Utils.initWeatherIconArray and handed to every WeatherTagTask in showAdvice.
	private HashMap<String, Integer> mWeatherIconArray;
	// Favourite flag per washer id as "1" or "0". The server's "isFavorite" is copied in only the
	// first time a washer is shown. After that the favourite menu items update it locally, so a
	// later showWasher keeps the local value instead of the server one.
	private HashMap<String, String> mWashersFavoritesValues;
	// One-shot flag: clickSearchWasher sets it, and the next search-menu build passes it to
	// SearchManager and resets it to false.
	private boolean expandSearchView;

	//-------------------------------------------------------//

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// Crash reporting starts first, before the layout and the other helpers are set up.
		BugSenseHandler.initAndStartSession(this, getString(R.string.BUGSENSE_API_KEY));
		setContentView(R.layout.main);
		// Assigned before the static helpers below run. Several of them take no activity argument,
		// and getInstance returns this field.
		sActivity = this;

		ScrollViewManager.setUpScrollable();

		// Вызов вечной жизни контекста в лице VKSDK
		VKUIHelper.onCreate(this);

		AlertDialoger.updateListener(WWActivity.this);

		///Инициализация основных классов и переменных/////////
		api = new API();
		prefs = new Prefs(this);
		// The context, the connection callbacks and the failure listener are all this activity.
		// onStart calls connect and onStop calls disconnect.
		locationClient = new LocationClient(this, this, this);
		servicesShell = new ServicesShell();
		listenersManager = new ListenersManager();
		asyncTagAdders = new AsyncTagAdders();
		// The instance is not kept; only its constructor runs, with this activity as context.
		new DeviceUuidFactory(this);
		mWashersFavoritesValues = new HashMap<String, String>();
		expandSearchView = false;

		mWeatherIconArray = Utils.initWeatherIconArray();

		// Данные пользователя при отправке комментария
		mEtAuthorName = (EditText) findViewById(R.id.et_author_name);
		mEtComment = (EditText) findViewById(R.id.et_comment);

		animationManager = new AnimationManager();
		sizeSetter = new SizeSetter(this);
		// Holds one MarkerContainer per washer marker. showAdvice clears it together with the map
		// and refills it.
		markerList = new ArrayList<MarkerContainer>();

		// Инициализация всех контроллеров радиогрупп для всех оценок
		RadioButton[] radioButtons;
		// Three groups of five radio buttons each become a RateController. The first group is the
		// user's own rating in the review form. The second and third only display ratings and are
		// made non-clickable.
		radioButtons = new RadioButton[] {
				(RadioButton) findViewById(R.id.radioButton1), 
				(RadioButton) findViewById(R.id.radioButton2),
				(RadioButton) findViewById(R.id.radioButton3),
				(RadioButton) findViewById(R.id.radioButton4),
				(RadioButton) findViewById(R.id.radioButton5)};
		mYourReviewRateController = new RateController(radioButtons);
		radioButtons = new RadioButton[] {
				(RadioButton) findViewById(R.id.radioButton01), 
				(RadioButton) findViewById(R.id.radioButton02),
				(RadioButton) findViewById(R.id.radioButton03),
				(RadioButton) findViewById(R.id.radioButton04),
				(RadioButton) findViewById(R.id.radioButton05)};
		washerReviewsRateController = new RateController(radioButtons);
		// The shown rating comes from server data, so taps must not change it.
		washerReviewsRateController.setClickable(false);
		radioButtons = new RadioButton[] {
				(RadioButton) findViewById(R.id.radioButton001), 
				(RadioButton) findViewById(R.id.radioButton002),
				(RadioButton) findViewById(R.id.radioButton003),
				(RadioButton) findViewById(R.id.radioButton004),
				(RadioButton) findViewById(R.id.radioButton005)};
		washerRateController = new RateController(radioButtons);
		washerRateController.setClickable(false);

		// Загрузка карты
		mapFragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map_fragment));
		// The overlay map has to be filled here, before any lookup. Every later
		// sOverlaysMap.get("name") call in this class dereferences the result directly and would
		// throw if a name were missing.
		OverlaysManager.sOverlaysMap = Utils.initOverlays(this);

		// Инициализация некоторых общих View
		rlSlidingUpPanel = (RelativeLayout) findViewById(R.id.rl_sliding_up_panel);
		llDrawer = findViewById(R.id.ll_drawer);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		mTlWeatherList = (TableLayout) findViewById(R.id.tl_weather_list);
		mTlWashesList = (TableLayout) findViewById(R.id.tl_carwash_list);
		tlReviewsList = (TableLayout) findViewById(R.id.tl_reviews_list);
		llCustomWashesList = (LinearLayout) findViewById(R.id.ll_custom_carwash_list);
		tabHost = (TabHost) findViewById(R.id.tabHost);

		// Инициализация табхоста
		tabHost.setup();

		// Назначаем высоту отступа для перекрывающих слоев
		sizeSetter.setOverlayParams(OverlaysManager.sOverlaysMap.get("rlQuestionOverlay")
				.getRl().getLayoutParams());
		// Both layered overlays get their layout params from SizeSetter. The panel height below
		// and the washer info container use the same getOverlayHeight value.
		sizeSetter.setOverlayParams(OverlaysManager.sOverlaysMap.get("rlReviewChatOverlay")
				.getRl().getLayoutParams());

		// Создание выдвижной панели
		slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		// The collapsed panel height equals the overlay height, so the collapsed panel and the
		// overlays line up.
		slidingPanel.setPanelHeight(sizeSetter.getOverlayHeight());
		slidingPanel.setDragView(null);
		slidingPanel.setEnableDragViewTouchEvents(true);

		// Устанавливаем некоторые параметры веб-документа
		mWebView = (WebView) findViewById(R.id.wv_page);
		// JavaScript is on for the offer and wiki pages and for links opened from the extended
		// advice.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links tapped inside the page load in this WebView instead of
		// being handed to a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setBackgroundColor(Color.WHITE);

		findViewById(R.id.rl_washer_info_container).getLayoutParams().height = sizeSetter.getOverlayHeight();

		// Создание вкладок
		TabHost.TabSpec spec;
		// setup() must run before addTab for a TabHost found by id. The tab ids "1" and "2" are
		// reused by showAdvice(String), which turns "1" into index 0 and "2" into index 1.
		spec = tabHost.newTabSpec("1");
		spec.setContent(R.id.tab1);
		spec.setIndicator(getResources().getString(R.string.weather));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("2");
		spec.setContent(R.id.tab2);
		spec.setIndicator(getResources().getString(R.string.washes));
		tabHost.addTab(spec);

		// Children 0 and 1 of the tab widget exist only after both addTab calls above.
		tabHost.getTabWidget().getChildAt(0)
		.setBackgroundResource(R.drawable.custom_left_tab_background);
		tabHost.getTabWidget().getChildAt(1)
		.setBackgroundResource(R.drawable.custom_right_tab_background);

		tabHost.setOnTabChangedListener(listenersManager.tabChangeListener);
		// The listener is called by hand for tab "1". TabHost reports only changes, so the tab
		// that is already current would otherwise never get its initial state applied.
		listenersManager.tabChangeListener.onTabChanged("1");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Установка колбэка для кнопки смены места
		onChangePlaceCallListener = new OnChangePlaceCallListener() {
			@Override
			public void onCall() {
				clickChangePlace(null);
			}
		};

		// The toggle's open and close callbacks are empty. It is used for the home indicator and
		// for setDrawerIndicatorEnabled, which other handlers switch off while overlays are shown.
		drawerToggle = new ActionBarDrawerToggle(this, drawer,
				R.drawable.ic_navigation_drawer,
				R.string.open,
				R.string.close) {
			public void onDrawerClosed(View view) {

			}

			public void onDrawerOpened(View drawerView) {

			}
		};

		// syncState is posted so it runs after the current onCreate pass has finished setting up
		// the drawer and the action bar.
		drawer.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		drawer.setDrawerListener(drawerToggle);

		// This callback ends the startup chain onStart → onConnected → loadCityName;
		// clickCurrentLocation also ends here. It sets the title and stores the city, closes the
		// wait dialog through sOnCompleteListener, shows the change log if the version is new, and
		// then opens either the review chat named by the "to_review" extra or the home overlay.
		api.setOnCityNameTakenListener(new API.OnCityNameTakenListener() {
			@Override
			public void onTaken(String cityName) {
				getSupportActionBar().setTitle(cityName);
				prefs.setCityName(cityName);

				if (AlertDialoger.sOnCompleteListener != null)
					AlertDialoger.sOnCompleteListener.onComplete(API.ERROR_NOT_FOUND);
				try {
					(new ChangeLogDialog()).showIfIsNewVersion(WWActivity.this);

					Bundle bundle = getIntent().getExtras();
					if (bundle != null && bundle.containsKey("to_review")) {
						// When the conversation arrives, the back flags are set first so that
						// leaving the chat returns to the washer and leaving the washer returns
						// home. Then the washer and its comment are handed to OverlaysManager.
						api.setOnConversationTakenListener(new API.OnConversationTakenListener() {
							@Override
							public void onTaken(JSONObject json) {
								try {
									// These flags are read by OverlaysManager when going back
									// from the washer and review chat screens.
									OverlaysManager.setBackFromWasherFlag(OverlaysManager.FLAG_BACK_TO_HOME);
									OverlaysManager.setBackFromWasherReviewChatFlag(OverlaysManager.FLAG_BACK_TO_CUSTOM_WASHER);
									OverlaysManager.setCustomWasher(json.getJSONObject("carWash"));
									OverlaysManager.showReviewChat(json.getJSONObject("comment"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						api.getConversation(WWActivity.this, bundle.getString("to_review"));
						// The extra is removed once the request is sent, so a later city-name
						// callback, for example from clickCurrentLocation, does not open the same
						// chat again.
						getIntent().removeExtra("to_review");
					}
					else {
						OverlaysManager.showHomeOverlay();
					}
				}
				catch (NullPointerException ex) {
					Log.w(LOGTAG, "May be your activity was closed");
					ex.printStackTrace();
				}
			}
		});

		// Focus on either review field expands the panel so the form is fully in view while
		// typing.
		mEtAuthorName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					slidingPanel.expandPane();
			}
		});
		mEtComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					slidingPanel.expandPane();
			}
		});
		// Only expanding and collapsing are reported to analytics; slide and anchor events are
		// ignored.
		slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelExpanded(View panel) {
				AnalyticsManager.panelScroll(true);
			}

			@Override
			public void onPanelCollapsed(View panel) {
				AnalyticsManager.panelScroll(false);
			}

			@Override
			public void onPanelAnchored(View panel) {
			}
		});
		// Registration runs only while Prefs holds no id. It runs on a background task because
		// register makes a network call. A failure is only printed, and the stored id stays null,
		// so the next onCreate tries again.
		if (prefs.getGCMRegId() == null) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(WWActivity.this);
						prefs.setGCMRegId(gcm.register(GCM_SENDER_ID));
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute(null, null, null);
		}
	}

	// Returns the instance stored by onCreate or onResume. It is null before the first onCreate.
	public static WWActivity getInstance() {
		return sActivity;
	}

	// sActivity is filled in again here if it was cleared. The map is fetched on every resume
	// because getMap can return null until the fragment's map is ready. Only the SUCCESS branch
	// touches the map; every other status shows a toast and leaves map as it was.
	@Override
	protected void onResume() {
		super.onResume();

		VKUIHelper.onResume(this);
		if (sActivity == null)
			sActivity = this;

		// Проверка доступности гугл сервисов
		int googlePlayServiceStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// Если сервисы успешно определены и доступны
		if (googlePlayServiceStatus ==  ConnectionResult.SUCCESS)
		{
			map  = mapFragment.getMap();
			// Смотрим, не null ли кусок карты
			if (map != null)
			{
				map.getUiSettings().setZoomControlsEnabled(false);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				map.setMyLocationEnabled(true);
				map.setMyLocationEnabled(false);
				// Marker taps go to the shared listener. showWasher and clickChangePlace switch
				// this off, and showAdvice(String), clickWithoutServices and clickMoreWashers set
				// it again.
				map.setOnMarkerClickListener(listenersManager.markerListener);
			}
		} 
		else if (googlePlayServiceStatus ==  ConnectionResult.SERVICE_MISSING)
		{
			Toast.makeText(this, getString(R.string.you_have_not_google_play_services),
					Toast.LENGTH_LONG).show();
		} 
		else if (googlePlayServiceStatus ==  ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
		{
			Toast.makeText(this, getString(R.string.needs_to_update_google_play_services),
					Toast.LENGTH_LONG).show();
		} 
		else if (googlePlayServiceStatus ==  ConnectionResult.SERVICE_DISABLED)
		{
			Toast.makeText(this, getString(R.string.enable_google_play_services),
					Toast.LENGTH_LONG).show();
		} 
		else {
			// ошибка доступа к сервисам
			Toast.makeText(this, getString(R.string.problem_with_google_play_services),
					Toast.LENGTH_LONG).show();
		}
	}

	// Adds the blue dot for the device's last fix. Every path that calls map.clear() calls this
	// again afterwards, because clear removes the dot too. It does nothing while the map or the
	// fix is missing.
	public void addMyLocationMarker()
	{
		if (map != null && mCurrentLocation != null)
		{
			map.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_blue_point))
			.position(mCurrentLocation));
		}
	}

	// When services are available, the wait dialog opens and the client connects. The city-name
	// callback or onConnected's offline branch closes the dialog later. In every other case no
	// location can arrive, so the home overlay is shown at once with a toast.
	@Override
	public void onStart() {
		super.onStart();

		// Вызов приложения для учета в гугл аналитике
		EasyTracker.getInstance(this).activityStart(this);

		int googlePlayServiceStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// Если сервисы успешно определены и доступны
		if (googlePlayServiceStatus ==  ConnectionResult.SUCCESS) {
			AlertDialoger.showWait(this, R.string.update);
			locationClient.connect();
		} else if (googlePlayServiceStatus ==  ConnectionResult.SERVICE_MISSING)
		{
			OverlaysManager.showHomeOverlay();
			Toast.makeText(this, getString(R.string.you_have_not_google_play_services),
					Toast.LENGTH_LONG).show();
		} 
		else if (googlePlayServiceStatus ==  ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
		{
			OverlaysManager.showHomeOverlay();
			Toast.makeText(this, getString(R.string.needs_to_update_google_play_services),
					Toast.LENGTH_LONG).show();
		} 
		else if (googlePlayServiceStatus ==  ConnectionResult.SERVICE_DISABLED)
		{
			OverlaysManager.showHomeOverlay();
			Toast.makeText(this, getString(R.string.enable_google_play_services),
					Toast.LENGTH_LONG).show();
		} 
		else {
			// ошибка доступа к сервисам
			OverlaysManager.showHomeOverlay();
			Toast.makeText(this, getString(R.string.problem_with_google_play_services),
					Toast.LENGTH_LONG).show();
		}
	}

	// disconnect pairs with the connect in onStart. The static dialog reference is dismissed and
	// cleared so it does not outlive this activity's window.
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		locationClient.disconnect();

		if (AlertDialoger.sAd != null)
			AlertDialoger.sAd.dismiss();
		AlertDialoger.sAd = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		VKUIHelper.onDestroy(this);
	}

	// Each SDK gets the result in its own try block, so a failure in one does not stop the other.
	// For example, getActiveSession returns null when there is no session, and that null is caught
	// here.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			VKUIHelper.onActivityResult(requestCode, resultCode, data);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// The fix always updates mCurrentLocation. It is written to Prefs only when no custom place is
	// stored or a refresh on start was requested. A fix with either coordinate exactly 0.0 is
	// skipped as invalid, so (55.7, 0.0) is not stored even though the blue dot still uses it.
	// When it is stored, the refresh request and the custom-place flag are both cleared.
	@Override
	public void onConnected(Bundle dataBundle) {
		Location location = locationClient.getLastLocation();
		if (location != null) {
			mCurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());
			if (!prefs.isCustomPlaceExist() || prefs.isRefreshLocationOnStart()) {
				if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
					Log.i(LOGTAG, "Location: " + location.getLatitude() + "; " + location.getLongitude());
					prefs.setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
					prefs.setRefreshLocationOnStart(false);
					prefs.setCustomPlace(false);
				}
				else {
					Log.i(LOGTAG, "0;0 location");
				}
			}
		}

		// The city-name request continues the startup chain. Offline, the wait dialog is closed
		// through the same complete listener, and the home overlay opens with a connection toast.
		if (Utils.isNetworkOn(this)) {
			api.loadCityName(this);
		}
		else {
			if (AlertDialoger.sOnCompleteListener != null)
				AlertDialoger.sOnCompleteListener.onComplete(API.ERROR_NOT_FOUND);
			OverlaysManager.showHomeOverlay();
			Toast.makeText(this, getString(R.string.operation_failed_check_your_connection),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDisconnected() {

	}

	// A failed location-client connection shows the location error dialog; onConnected then never
	// runs for this start.
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		AlertDialoger.showLocationTakenError(this);
	}

	// ОБРАБОТКА СИСТЕМЫ МЕНЮ ***************************************//

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuShell = menu;
		if (menuShell != null) {
			menuShell.clear();

			if (showMenu != null) {
				if (showMenu.equals(MENU_SHOW_SHARE)) {
					getMenuInflater().inflate(R.menu.share_menu, menu);
				}
				else if (showMenu.equals(MENU_SHOW_ACCEPT)) {
					getMenuInflater().inflate(R.menu.accept_menu, menu);
				}
				else if (showMenu.equals(MENU_SHOW_SEARCH)) {
					getMenuInflater().inflate(R.menu.search_menu, menu);
					SearchManager.showSearchMenu(menu, expandSearchView);
					expandSearchView = false;
				}
				else if (showMenu.equals(MENU_SHOW_FAVORITE)) {
					getMenuInflater().inflate(
							mWashersFavoritesValues.get(currentCarWasherId).equals("1") ?
									R.menu.favorite_menu_checked :
										R.menu.favorite_menu,
										menu);
				}
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		return true;
	}

	// All branches share one try block. Any exception is printed, and the method still returns
	// true.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch(item.getItemId()) {

			// The accept item has two meanings. While the services selection is usable, it
			// searches washers offering the selected service ids, and an empty selection only
			// shows a toast. Otherwise it saves the review form. Nothing happens while an overlay
			// animation is running.
			case R.id.action_accept:
				AnalyticsManager.navigationItemPress("accept button");
				if (!AnimationManager.isAnimationRunning()) {

					// Если идет выбор сервисов - поиск моек по ним, в противном случае - сохранение отзыва
					if (servicesShell.isUsable()) {

						// Получение ассортимента
						if (servicesShell.getIds().size() > 0) {
							AlertDialoger.showWait(this, R.string.query_execution);
							api.setOnWasherServicedTakenListener(new API.OnWasherServicedTakenListener() {
								@Override
								public void onTaken(final JSONObject json) {
									servicesShell.use();
									currentWashersServiced = json;
									// The steps are chained: the services overlay closes, then the
									// panel collapses and the results overlay opens, and the menu
									// is cleared only when that opening ends.
									animationManager.close(
											OverlaysManager.sOverlaysMap.get("llServicesOverlay").getLl(),
											AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_close),
											new AnimationManager.OnEventEndListener() {
												@Override
												public void onEnd() {
													slidingPanel.collapsePane();
													animationManager.open(
															OverlaysManager.sOverlaysMap.get("llWashersServicedOverlay").getLl(),
															AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open),
															new AnimationManager.OnEventEndListener() {
																@Override
																public void onEnd() {
																	menuShell.clear();
																}
															});
												}
											});

									// The results are drawn on the map and into the results
									// overlay while the animations run. The blue dot and the gray
									// custom-place marker are then added on top.
									asyncTagAdders.showWasherServiced(
											WWActivity.this,
											WWActivity.this.map, 
											OverlaysManager.sOverlaysMap
											.get("llWashersServicedOverlay").getLl(),
											json);

									addMyLocationMarker();
									if (prefs.isCustomPlaceExist()) {
										map.addMarker(new MarkerOptions()
										.title(getString(R.string.choose_place))
										.snippet(getString(R.string.define_address))
										.position(new LatLng(
												prefs.getLastLat(),
												prefs.getLastLong()))
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gray_point)));
									}

									// The map is shown again if clickSelectServices hid it. Then
									// the wait dialog opened before the request is closed.
									if (mapFragment.getView().getVisibility() == View.INVISIBLE) {
										mapFragment.getView().setVisibility(View.VISIBLE);
										mapFragment.getView().setAnimation(
												AnimationUtils.loadAnimation(WWActivity.this, R.anim.map_show));
									}
									if (AlertDialoger.sOnCompleteListener != null)
										AlertDialoger.sOnCompleteListener.onComplete(API.ERROR_NOT_FOUND);
								}
							});
							api.getWashersServiced(
									this, 
									String.valueOf(prefs.getLastLat()), 
									String.valueOf(prefs.getLastLong()),
									servicesShell.getIds());
						}
						else {
							Toast.makeText(this, getString(R.string.need_to_select_services),
									Toast.LENGTH_SHORT).show();
						}
					}
					else {
						saveReview();
					}
				}
				break;

			// The server call and the local flag change happen together without waiting for a
			// reply. The menu is rebuilt so the checked and unchecked items swap at once.
			case R.id.action_favorite:
				api.setFavorite(this, currentCarWasherId, true);
				mWashersFavoritesValues.put(currentCarWasherId, "1");
				showMenu = MENU_SHOW_FAVORITE;
				onCreateOptionsMenu(menuShell);
				break;

			case R.id.action_not_favorite:
				api.setFavorite(this, currentCarWasherId, false);
				mWashersFavoritesValues.put(currentCarWasherId, "0");
				showMenu = MENU_SHOW_FAVORITE;
				onCreateOptionsMenu(menuShell);
				break;

			// The overlays are checked in a fixed order, and the first visible one decides the
			// step back. On the question screen, or on the bare map with no advice or washer
			// overlay, the home button toggles the drawer instead. Anything else falls back to the
			// home overlay. onKeyDown uses the same order, except that on the question screen it
			// finishes the activity.
			case android.R.id.home:
				AnalyticsManager.navigationItemPress("home button");
				if (!AnimationManager.isAnimationRunning()) {
					if (OverlaysManager.sOverlaysMap.get("llWebOverlay").getLl()
							.getVisibility() == View.VISIBLE) {
						closeWebView();
					}
					else if (OverlaysManager.sOverlaysMap.get("llAppSettingsOverlay").getLl()
							.getVisibility() == View.VISIBLE) {
						OverlaysManager.showHomeOverlay();
					}
					else if (OverlaysManager.sOverlaysMap.get("llDetailInfoOverlay").getLl()
							.getVisibility() == View.VISIBLE) {
						OverlaysManager.backFromDetailInfo();
					}
					else if (OverlaysManager.sOverlaysMap.get("llWriteReviewOverlay").getLl()
							.getVisibility() == View.VISIBLE) {
						OverlaysManager.backFromWriteReview();
					}
					else if (OverlaysManager.sOverlaysMap.get("llReviewsOverlay").getLl()
							.getVisibility() == View.VISIBLE) {
						OverlaysManager.showWasherBackFromReviews();
					}
					else if (OverlaysManager.sOverlaysMap.get("llServicesOverlay").getLl()
							.getVisibility() == View.VISIBLE) {
						OverlaysManager.showAdviceBackFromServices();
					}
					else if (OverlaysManager.sOverlaysMap.get("llWashersServicedOverlay").getLl()
							.getVisibility() == View.VISIBLE) {
						OverlaysManager.showServicesBackFromWasherServices();
					}
					else if (OverlaysManager.sOverlaysMap.get("llExtendedAdviceOverlay").getLl()
							.getVisibility() == View.VISIBLE) {
						OverlaysManager.showAdviceBackFromExtendedAdvice("1");
					}
					else if (OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl()
							.getVisibility() == View.VISIBLE) {
						OverlaysManager.showBackFromWasher();
					}
					else if (OverlaysManager.sOverlaysMap.get("rlReviewChatOverlay").getRl()
							.getVisibility() == View.VISIBLE) {
						OverlaysManager.showBackFromReviewChat();
					}
					else if (OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl()
							.getVisibility() == View.VISIBLE) {
						if (drawer.isDrawerOpen(llDrawer)) {
							drawer.closeDrawer(llDrawer);
						}
						else {
							drawer.openDrawer(llDrawer);
						}
					}
					else if (mapFragment.getView().getVisibility() == View.VISIBLE
							&& OverlaysManager.sOverlaysMap.get("llAdviceOverlay").getLl()
							.getVisibility() != View.VISIBLE
							&& OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl()
							.getVisibility() != View.VISIBLE
							&& !AnimationManager.isAnimationRunning()) {
						if (drawer.isDrawerOpen(llDrawer)) {
							drawer.closeDrawer(llDrawer);
						}
						else {
							drawer.openDrawer(llDrawer);
						}
					}
					else {
						OverlaysManager.showHomeOverlay();
					}
				}
				break;

			// The screenshot is written to PATH_TO_SCREENSHOT first and then attached for each
			// network. The post text ends with the last city name and today's date in
			// day:month:year form with colons.
			case R.id.action_sharing:
				AnalyticsManager.navigationItemPress("sharing button");
				if (!AnimationManager.isAnimationRunning()) {

					// Создание скриншота
					Utils.makeScreenshot(this);

					// Инициализация экземпляра шаринга
					final Sharing sharing = new Sharing(this);

					Calendar c = Calendar.getInstance(); 
					SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy");
					String strDate = sdf.format(c.getTime());

					String postText =
							getString(R.string.want_to_wash_your_car)
							+ " "
							+ getString(R.string.advice_from)
							+ " http://link.example/app"
							+ ", "
							+ prefs.getLastCityName()
							+ ", "
							+ strDate;

					File imgFile = new File(PATH_TO_SCREENSHOT);

					sharing.setFacebookPostData(postText, imgFile);
					sharing.setVKontaktePostData(postText, imgFile);
					sharing.setTwitterPostData(postText, imgFile);

					// Оторбразить диалог (вызывать после сеттеров)
					sharing.showChooseSharing();
				}
				break;

			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return true;
	}

	//------------------------------------------------------------------------//

	private void saveReview() {

		// Сбрасываем фокусы ввода
		mEtAuthorName.clearFocus();
		mEtComment.clearFocus();

		// Скрытие клавиатуры
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The fields have just lost focus, and on newer systems nothing may hold it now, so the
		// keyboard is hidden through the comment field's window.
		imm.hideSoftInputFromWindow(mEtComment.getWindowToken(), 0);

		slidingPanel.collapsePane();

		String authorName = mEtAuthorName.getText().toString();
		String comment = mEtComment.getText().toString().trim();

		if (!authorName.equals("") && !comment.equals("")) {
			if (mYourReviewRateController.getRate() > 0) {
				Toast.makeText(this, getString(R.string.made_review), Toast.LENGTH_SHORT).show();

				api.setOnPassCommentListener(new API.OnPassCommentListener() {
					@Override
					public void onPost(JSONObject json) {

						// The flag sets where backFromWriteReview returns: the chat when the reply
						// holds a "chat" key, the advice otherwise.
						if (json.has("chat")) {
							OverlaysManager.setBackFromWriteReviewFlag(OverlaysManager.FLAG_BACK_TO_REVIEW_CHAT);
						}
						else {
							OverlaysManager.setBackFromWriteReviewFlag(OverlaysManager.FLAG_BACK_TO_ADVICE);
						}
						OverlaysManager.backFromWriteReview();
					}
				});

				// The rating is sent as text, for example rate 4 becomes "4".
				api.passComment(this, currentCarWasherId, authorName, comment,
						String.valueOf(mYourReviewRateController.getRate()));

			}
			else {
				Toast.makeText(this, getString(R.string.select_rating), Toast.LENGTH_SHORT).show();
			}

		}
		else {
			Toast.makeText(this, getString(R.string.there_is_empty_fields), Toast.LENGTH_SHORT).show();
		}
	}

	// BACK is ignored while an overlay animation runs. Otherwise the overlays are checked in the
	// same order as the home button. On the question screen BACK finishes the activity, and with
	// nothing matched the home overlay opens. The method returns false in every case.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !AnimationManager.isAnimationRunning()) {
			if (OverlaysManager.sOverlaysMap.get("llWebOverlay").getLl().getVisibility()
					== View.VISIBLE) {
				closeWebView();
			}
			else if (OverlaysManager.sOverlaysMap.get("llAppSettingsOverlay").getLl()
					.getVisibility() == View.VISIBLE) {
				OverlaysManager.showHomeOverlay();
			}
			else if (OverlaysManager.sOverlaysMap.get("llDetailInfoOverlay").getLl()
					.getVisibility() == View.VISIBLE) {
				OverlaysManager.backFromDetailInfo();
			}
			else if (OverlaysManager.sOverlaysMap.get("llWriteReviewOverlay").getLl()
					.getVisibility() == View.VISIBLE) {
				OverlaysManager.backFromWriteReview();
			}
			else if (OverlaysManager.sOverlaysMap.get("llReviewsOverlay").getLl()
					.getVisibility() == View.VISIBLE) {
				OverlaysManager.showWasherBackFromReviews();
			}
			else if (OverlaysManager.sOverlaysMap.get("llServicesOverlay").getLl()
					.getVisibility() == View.VISIBLE) {
				OverlaysManager.showAdviceBackFromServices();
			}
			else if (OverlaysManager.sOverlaysMap.get("llWashersServicedOverlay").getLl()
					.getVisibility() == View.VISIBLE) {
				OverlaysManager.showServicesBackFromWasherServices();
			}
			else if (OverlaysManager.sOverlaysMap.get("llExtendedAdviceOverlay").getLl()
					.getVisibility() == View.VISIBLE) {
				OverlaysManager.showAdviceBackFromExtendedAdvice("1");
			}
			else if (OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl()
					.getVisibility() == View.VISIBLE) {
				OverlaysManager.showBackFromWasher();
			}
			else if (OverlaysManager.sOverlaysMap.get("rlReviewChatOverlay").getRl()
					.getVisibility() == View.VISIBLE) {
				OverlaysManager.showBackFromReviewChat();
			}
			else if (OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl()
					.getVisibility() == View.VISIBLE) {
				finish();
			}
			else {
				OverlaysManager.showHomeOverlay();
			}
		}
		return false;
	}

	//  ОБРАБОТКА НАТИСКОВ *******************************************************//

	public void clickWashQuestion(View v) {
		AnalyticsManager.buttonPress("wash_or_not button");
		animationManager.close(OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl(),
				AnimationUtils.loadAnimation(this, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener() {
					@Override
					public void onEnd() {
						washQuestion();
					}
				});
	}

	// The map's bottom padding keeps markers clear of the collapsed panel, and the drawer stays
	// locked closed while advice is shown. The request needs both a network and a stored location.
	// Without a location the client reconnects, so onConnected can store one, and the home overlay
	// returns. A null reply also returns home.
	private void washQuestion() {
		slidingPanel.collapsePane();
		if (menuShell != null)
			menuShell.clear();
		if (map != null) {
			map.setPadding(5, 0, 5, sizeSetter.getMapBottomPadding());
		}
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		if (Utils.isNetworkOn(this)) {
			if (prefs.isLocationExist()) {
				AlertDialoger.showWait(this, R.string.query_execution);

				api.setOnAdviceTakenListener(new API.OnAdviceTakenListener() {
					@Override
					public void onTaken(JSONObject json) {
						if(json != null)
						{
							showAdvice(json);
							// The share menu appears only on the weather tab (index 0).
							if (tabHost.getCurrentTab() == 0) {
								showMenu = MENU_SHOW_SHARE;
								onCreateOptionsMenu(menuShell);
							}
						}
						else {
							OverlaysManager.showHomeOverlay();
						}
					}
				});

				api.getJSONAdvice(this, String.valueOf(prefs.getLastLat()),
						String.valueOf(prefs.getLastLong()));
			}
			else {
				Toast.makeText(this, getString(R.string.you_have_not_location_please_wait_application), Toast.LENGTH_SHORT).show();
				locationClient.connect();
				OverlaysManager.showHomeOverlay();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.operation_failed_check_your_connection), Toast.LENGTH_LONG).show();
			OverlaysManager.showHomeOverlay();
		}
	}

	// The washer overlay closes before the reviews overlay opens and OverlaysManager fills it.
	public void clickReviews(View v) {
		AnalyticsManager.buttonPress("reviews button");
		slidingPanel.collapsePane();
		animationManager.close(OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl(),
				AnimationUtils.loadAnimation(this, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener() {
			@Override
			public void onEnd() {
				animationManager.open(OverlaysManager.sOverlaysMap.get("llReviewsOverlay").getLl(),
						AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open), null);
				OverlaysManager.showReviews();
			}
		});
	}

	// The form and the rating are reset before the request, so nothing from the previous washer
	// stays. If the server answers isCommented == 1, the user's existing review is loaded for
	// editing. The overlay opens at once without waiting for that reply, and a parse failure sends
	// the user home.
	public void clickWriteReview(View v) {
		AnalyticsManager.buttonPress("write_review button");
		slidingPanel.collapsePane();
		showMenu = MENU_SHOW_ACCEPT;
		onCreateOptionsMenu(menuShell);

		((EditText) findViewById(R.id.et_author_name)).setText("");
		((EditText) findViewById(R.id.et_comment)).setText("");
		mYourReviewRateController.setRate((byte) 0);

		api.setOnMyCommentTakenListener(new API.OnMyCommentTakenListener() {
			@Override
			public void onTaken(JSONObject json) {
				try {
					if (json.getInt("isCommented") == 1) {
						((EditText) findViewById(R.id.et_author_name)).setText(json.getString("userName"));
						((EditText) findViewById(R.id.et_comment)).setText(json.getString("commentary"));
						mYourReviewRateController.setRate((byte) json.getInt("rating"));
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					Toast.makeText(
							WWActivity.this,
							getString(R.string.unknown_error_try_to_restart_app),
							Toast.LENGTH_SHORT).show();
					OverlaysManager.showHomeOverlay();
				}
			}
		});

		api.getMyComment(this, currentCarWasherId);
		OverlaysManager.showWriteReview();
	}

	// After the reviews overlay closes, the advice request runs again, marker taps are restored
	// and the washes tab (index 1, id "2") is selected. The tab listener is called by hand as
	// well.
	public void clickMoreWashers(View v) {
		AnalyticsManager.buttonPress("more_washers button");
		animationManager.close(OverlaysManager.sOverlaysMap.get("llReviewsOverlay").getLl(),
				AnimationUtils.loadAnimation(this, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener() {
			@Override
			public void onEnd() {
				washQuestion();
				map.setOnMarkerClickListener(listenersManager.markerListener);
				if (menuShell != null)
					menuShell.clear();
				tabHost.setCurrentTab(1);
				listenersManager.tabChangeListener.onTabChanged("2");
			}
		});
	}

	// Rebuilds the whole advice view from one reply: map, marker list, weather rows and wash rows
	// are cleared and refilled. The method does nothing while the map is null. Washers with status
	// "1" are moved to the front, each inserted at index 0, so their order is reversed. For
	// example, statuses [0, 1a, 1b] become [1b, 1a, 0].
	private void showAdvice(JSONObject json) {
		if (map != null) {
			map.clear();
			drawerToggle.setDrawerIndicatorEnabled(false);
			currentAdvice = json;
			markerList.clear();
			mTlWeatherList.removeAllViews();
			mTlWashesList.removeAllViews();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			TextView tvAdvice = (TextView) 
					OverlaysManager.sOverlaysMap.get("llAdviceOverlay").getLl().findViewById(R.id.tv_advice);

			try {
				if (json != null) {
					OverlaysManager.setBackFromWasherReviewChatFlag(OverlaysManager.FLAG_BACK_TO_REVIEWS);
					JSONObject jsonAdvice = json.getJSONObject("advice");
					JSONArray jsonWeatherArray = json.getJSONArray("weatherForecasts");
					JSONArray jsonWashesArray = json.getJSONArray("carWashes");

					// One task per forecast adds the weather rows to the table in the background.
					for (int i = 0; i != jsonWeatherArray.length(); i++) {
						asyncTagAdders.new WeatherTagTask(this, mTlWeatherList, mWeatherIconArray)
						.execute(jsonWeatherArray.getJSONObject(i));
					}

					ArrayList<JSONObject> array = new ArrayList<JSONObject>();
					for (int i = 0; i != jsonWashesArray.length(); i++)
					{
						if (jsonWashesArray.getJSONObject(i).has("status") &&
								jsonWashesArray.getJSONObject(i).getString("status").equals("1"))
							array.add(0, jsonWashesArray.getJSONObject(i));
						else
							array.add(jsonWashesArray.getJSONObject(i));
					}

					Log.e(LOGTAG, "Washers length: " + jsonWashesArray.length());
					for (int i = 0; i != array.size(); i++) {
						MarkerOptions markerOptions = new MarkerOptions()
						.title(array.get(i).getString("name"))
						.snippet(array.get(i).getString("address"))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_red_marker))
						.position(new LatLng(array.get(i).getDouble("latitude"),
								array.get(i).getDouble("longitude")));

						// Status "1" gets a yellow marker and orange text, "-1" a red point and
						// blue text, and any other status keeps the red marker with blue text.
						if(array.get(i).has("status") &&
								array.get(i).getString("status").equals("1"))
						{
							markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_yellow_marker));
							asyncTagAdders.new CarwashTagTask(this, mTlWashesList)
							.execute(array.get(i), (new JSONObject()).put("text_color", R.color.base_text_orange));
						}
						else if (array.get(i).has("status") && 
								array.get(i).getString("status").equals("-1"))
						{
							markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_red_point));
							asyncTagAdders.new CarwashTagTask(this, mTlWashesList)
							.execute(array.get(i), (new JSONObject()).put("text_color", R.color.base_text_blue));
						}
						else
						{
							asyncTagAdders.new CarwashTagTask(this, mTlWashesList)
							.execute(array.get(i), (new JSONObject()).put("text_color", R.color.base_text_blue));
						}

						// Each marker is added with its info window hidden and kept in markerList
						// with its washer JSON.
						Marker marker = map.addMarker(markerOptions);
						marker.hideInfoWindow();

						markerList.add(new MarkerContainer(marker, array.get(i)));
					}

					// The gray marker marks a custom place chosen by the user, when one is stored.
					if (prefs.isCustomPlaceExist()) {
						map.addMarker(new MarkerOptions()
						.title(getString(R.string.choose_place))
						.snippet(getString(R.string.define_address))
						.position(new LatLng(prefs.getLastLat(), prefs.getLastLong()))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gray_point)));
					}

					tvAdvice.setText(jsonAdvice.getString("adviceString"));
					// A deprecated app version shows the outdated toast and returns home. A newer
					// version only shows the same toast.
					if (json.getString("isAppVersionDeprecated").equals("1")) {
						Toast.makeText(this, R.string.your_version_is_outdated, Toast.LENGTH_LONG).show();
						OverlaysManager.showHomeOverlay();
					}
					if (json.getString("hasNewVersion").equals("1")) {
						Toast.makeText(this, R.string.your_version_is_outdated, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, "JSON parse error", Toast.LENGTH_SHORT).show();
					OverlaysManager.showHomeOverlay();
				}

				addMyLocationMarker();
			}
			catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "JSON parse error", Toast.LENGTH_SHORT).show();
				OverlaysManager.showHomeOverlay();
			}
			// This open runs after the try/catch, whatever the parsing result was.
			animationManager.open(OverlaysManager.sOverlaysMap.get("llAdviceOverlay").getLl(),
					AnimationUtils.loadAnimation(this, R.anim.overlay_open), null);
		}
	}

	// Fills the washer overlay from one washer's JSON and reduces the map to that washer, the
	// optional custom place and the blue dot. The camera zooms to 17 on the washer, and a tap on
	// its info window offers a route. JSON errors send the user home with a toast; other
	// exceptions are only printed.
	public void showWasher(final JSONObject json) {
		slidingPanel.collapsePane();
		if (map != null)
			map.clear();
		TextView tvName = (TextView) 
				OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl().findViewById(R.id.tv_name);
		TextView tvAddress = (TextView) 
				OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl().findViewById(R.id.tv_address);
		TextView tvFirstPhone = (TextView) 
				OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl().findViewById(R.id.tv_first_phone);
		TextView tvSecondPhone = (TextView)
				OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl().findViewById(R.id.tv_second_phone);
		TextView tvWorkmode = (TextView)
				OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl().findViewById(R.id.tv_workmode);

		Button btnReviews = (Button) 
				OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl().findViewById(R.id.btn_reviews);

		try {
			if (json != null) {
				// If the map was hidden, for example by the services screen, it is shown again
				// with the panel padding restored.
				if (getInstance().mapFragment.getView().getVisibility() != View.VISIBLE) {
					Animation anim = AnimationUtils.loadAnimation(this, R.anim.map_show);
					map.setPadding(5, 0, 5, sizeSetter.getMapBottomPadding());
					mapFragment.getView().setVisibility(View.VISIBLE);
					mapFragment.getView().setAnimation(anim);
				}

				OverlaysManager.setBackFromDetailInfoFlag(OverlaysManager.FLAG_BACK_TO_WASHER);

				getSupportActionBar().setTitle(json.getString("city_name"));
				currentCarWasherId = json.getString("carWashId");

				// The server's favourite flag is taken only for washers not seen before; see
				// mWashersFavoritesValues.
				if (!mWashersFavoritesValues.containsKey(currentCarWasherId)) {
					mWashersFavoritesValues.put(currentCarWasherId, json.getString("isFavorite"));
				}
				showMenu = MENU_SHOW_FAVORITE;
				onCreateOptionsMenu(menuShell);

				String name = json.getString("name");
				tvName.setText(name);

				// The button reads, for example, "Reviews (3)", and "(0)" when the key is missing.
				if (json.has("commentsCount")) {
					btnReviews.setText(getString(R.string.reviews) + " (" + json.getString("commentsCount") + ")");
				}
				else {
					btnReviews.setText(getString(R.string.reviews) + " (0)");
				}

				String address = json.getString("address");
				tvAddress.setText(address);



				ImageButton btnAction = (ImageButton) 
						findViewById(R.id.btn_action);
				// The action button appears only when an "offer" object exists; a tap shows its
				// offerName in a toast.
				if (json.has("offer"))
				{
					btnAction.setVisibility(View.VISIBLE);
					btnAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try{
								Toast.makeText(WWActivity.this, json.getJSONObject("offer").getString("offerName"), Toast.LENGTH_LONG).show();
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}
					});

				}
				else
					btnAction.setVisibility(View.GONE);

				// A phone row shows only for a non-empty number. A tap starts ACTION_CALL
				// directly, which dials without a confirmation screen and needs the CALL_PHONE
				// permission.
				if (json.has("firstPhone") && !json.getString("firstPhone").equals("")) {
					final String firstPhone = json.getString("firstPhone");
					tvFirstPhone.setText(firstPhone);
					tvFirstPhone.setVisibility(View.VISIBLE);
					tvFirstPhone.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent callIntent = new Intent(Intent.ACTION_CALL); 
							callIntent.setData(Uri.parse("tel:" + firstPhone)); 
							startActivity(callIntent);
						}
					});
				}
				else {
					tvFirstPhone.setVisibility(View.GONE);

				}

				if (json.has("secondPhone") && !json.getString("secondPhone").equals("")) {
					final String secondPhone = json.getString("secondPhone");
					tvSecondPhone.setText(secondPhone);
					tvSecondPhone.setVisibility(View.VISIBLE);
					tvSecondPhone.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent callIntent = new Intent(Intent.ACTION_CALL); 
							callIntent.setData(Uri.parse("tel:" + secondPhone)); 
							startActivity(callIntent);
						}
					});
				}
				else {
					tvSecondPhone.setVisibility(View.GONE);

				}

				String workmode = json.getString("workMode");
				if (!workmode.equals("")) {
					tvWorkmode.setText(getString(R.string.work_mode) + ": " + workmode);
				}
				washerRateController.setRate((byte) json.getInt("rating"));

				LinearLayout llWasherServices = (LinearLayout) findViewById(R.id.ll_washer_services);

				// The services block is INVISIBLE rather than GONE when there are no services, so
				// it keeps its space in the layout.
				if (json.has("services")) {
					LinearLayout llWasherServicesList = (LinearLayout) findViewById(R.id.ll_washer_services_list);
					JSONArray servicesArray = json.getJSONArray("services");
					if (servicesArray.length() > 0) {
						llWasherServices.setVisibility(View.VISIBLE);

						asyncTagAdders.new WasherServicesTagsTask(this, llWasherServicesList).execute(servicesArray);
					}
					else
					{
						llWasherServices.setVisibility(View.INVISIBLE);
					}
				}
				else {
					llWasherServices.setVisibility(View.INVISIBLE);
				}


				if (prefs.isCustomPlaceExist()) {
					map.addMarker(new MarkerOptions()
					.title(getString(R.string.choose_place))
					.snippet(getString(R.string.define_address))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gray_point))
					.position(new LatLng(prefs.getLastLat(), prefs.getLastLong())));
				}

				MarkerOptions markerOptions = new MarkerOptions()
				.title(getString(R.string.pave_a_route))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_red_marker))
				.position(new LatLng(json.getDouble("latitude"), json.getDouble("longitude")));

				if (json.has("status") && json.getString("status").equals("1"))
				{
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_yellow_marker));
				}
				else if (json.has("status") && json.getString("status").equals("-1"))
				{
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_red_point));
				}

				Marker washerMarker = map.addMarker(markerOptions);
				// The washer's info window opens at once, so its route title is visible without a
				// tap.
				washerMarker.showInfoWindow();
				// Marker taps are off while a single washer is shown. showAdvice(String),
				// clickWithoutServices and clickMoreWashers turn them back on.
				map.setOnMarkerClickListener(null);
				// A route is offered only once a device fix exists. The dialog gets the washer
				// position, the device fix and the stored place.
				map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
						try {
							// Если местоположение пользователя определено, то можно идти дальше
							// Для прокладки маршрута
							if (mCurrentLocation != null) {
								AlertDialoger.showRouteDrawerSelector(
										WWActivity.this,
										marker.getPosition(),
										mCurrentLocation,
										new LatLng(prefs.getLastLat(), prefs.getLastLong()));
							}
						}
						catch (Exception ex) {
							Log.e(LOGTAG, "Problem with location getting");
							ex.printStackTrace();
						}
					}
				});

				// Теперь коррекция камеры. Она должна смотреть на мойку.
				LatLng target = new LatLng(json.getDouble("latitude"), json.getDouble("longitude"));
				// Zoom 17 frames the single washer at street level.
				CameraPosition.Builder builder = new CameraPosition.Builder();
				builder.zoom(17);
				builder.target(target);
				map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));

				// The overlay that is showing decides the back flag OverlaysManager reads later.
				// When none of these is visible, no flag is set and the washer overlay just
				// opens.
				if (OverlaysManager.sOverlaysMap.get("llAdviceOverlay").getLl().getVisibility() 
						== View.VISIBLE) {
					OverlaysManager.setBackFromWasherFlag(OverlaysManager.FLAG_BACK_TO_ADVICE);
					animationManager.close(OverlaysManager.sOverlaysMap.get("llAdviceOverlay").getLl(),
							AnimationUtils.loadAnimation(this, R.anim.overlay_close), new AnimationManager.OnEventEndListener() {
								@Override
								public void onEnd() {
									animationManager.open(
											OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl(),
											AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open),
											null);
								}
							});
				}
				else if (OverlaysManager.sOverlaysMap.get("llWashersServicedOverlay").getLl()
						.getVisibility() == View.VISIBLE) {
					OverlaysManager.setBackFromWasherFlag(OverlaysManager.FLAG_BACK_TO_WASHERS_SERVICED);
					animationManager.close(
							OverlaysManager.sOverlaysMap.get("llWashersServicedOverlay").getLl(),
							AnimationUtils.loadAnimation(this, R.anim.overlay_close), new AnimationManager.OnEventEndListener() {
								@Override
								public void onEnd() {
									animationManager.open(
											OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl(),
											AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open),
											null);
								}
							});
				}
				else if (OverlaysManager.sOverlaysMap.get("llExtendedAdviceOverlay").getLl()
						.getVisibility() == View.VISIBLE)
				{
					OverlaysManager.setBackFromWasherFlag(OverlaysManager.FLAG_BACK_TO_EXTENDED_ADVICE);
					animationManager.close(
							OverlaysManager.sOverlaysMap.get("llExtendedAdviceOverlay").getLl(),
							AnimationUtils.loadAnimation(this, R.anim.overlay_close), new AnimationManager.OnEventEndListener() {
								@Override
								public void onEnd() {
									animationManager.open(
											OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl(),
											AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open),
											null);
								}
							});
				}
				else if (OverlaysManager.sOverlaysMap.get("llCustomWashesOverlay").getLl()
						.getVisibility() == View.VISIBLE)
				{
					OverlaysManager.setBackFromWasherFlag(OverlaysManager.FLAG_BACK_TO_CUSTOM_WASHES);
					animationManager.close(
							OverlaysManager.sOverlaysMap.get("llCustomWashesOverlay").getLl(),
							AnimationUtils.loadAnimation(this, R.anim.overlay_close), new AnimationManager.OnEventEndListener() {
								@Override
								public void onEnd() {
									animationManager.open(
											OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl(),
											AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open),
											null);
								}
							});
				}
				else {
					animationManager.open(OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl(),
							AnimationUtils.loadAnimation(this, R.anim.overlay_open), null);
				}


				addMyLocationMarker();
			}
			else {
				Toast.makeText(this, "JSON parse error", Toast.LENGTH_SHORT).show();
				OverlaysManager.showHomeOverlay();
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "JSON parse error", Toast.LENGTH_SHORT).show();
			OverlaysManager.showHomeOverlay();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// The page is blanked before the overlay closes so the old content is not kept. After the
	// close, the drawer is unlocked and the city title restored. The drawer icon comes back only
	// when the question screen is underneath.
	private void closeWebView() {
		mWebView.loadUrl("about:blank");
		animationManager.close(OverlaysManager.sOverlaysMap.get("llWebOverlay").getLl(),
				AnimationUtils.loadAnimation(this, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener() {
			@Override
			public void onEnd() {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				getSupportActionBar().setTitle(prefs.getLastCityName());
				if (OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl().getVisibility() == View.VISIBLE)
					drawerToggle.setDrawerIndicatorEnabled(true);
			}
		});
	}

	// Returns to the advice from elsewhere: marker taps are restored, the stored advice is redrawn
	// and tab id "1" or "2" is selected as index 0 or 1. A bad id or a null map is caught and
	// printed.
	public void showAdvice(String tabId) {
		try {
			getSupportActionBar().setTitle(prefs.getLastCityName());
			map.setOnMarkerClickListener(listenersManager.markerListener);
			if (currentAdvice != null)
				showAdvice(currentAdvice);
			tabHost.setCurrentTab(Integer.parseInt(tabId) - 1);
			listenersManager.tabChangeListener.onTabChanged(tabId);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void clickRateApp(View v) {
		AnalyticsManager.frontButtonMenuPress("reviews button");
		if (drawer.isDrawerOpen(llDrawer))
			drawer.closeDrawer(llDrawer);
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

		try {
			startActivity(goToMarket);
		}
		catch (ActivityNotFoundException e) {
			startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse(URL_GOOGLE_PLAY)));
		}
	}

	// The URL loads only after the web overlay has opened. The drawer is locked and its icon
	// hidden until closeWebView undoes this.
	public void clickOffer(View v) {
		AnalyticsManager.frontButtonMenuPress("offer button");
		if (drawer.isDrawerOpen(llDrawer))
			drawer.closeDrawer(llDrawer);
		animationManager.open(OverlaysManager.sOverlaysMap.get("llWebOverlay").getLl(),
				AnimationUtils.loadAnimation(this, R.anim.overlay_open),
				new AnimationManager.OnEventEndListener() {
			@Override
			public void onEnd() {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				drawerToggle.setDrawerIndicatorEnabled(false);
				getSupportActionBar().setTitle(getString(R.string.public_offer));
				mWebView.loadUrl(URL_OFFER);
			}
		});
	}

	// Same flow as clickOffer, with the encyclopedia title and page.
	public void clickWiki(View v) {
		AnalyticsManager.frontButtonMenuPress("wiki button");
		if (drawer.isDrawerOpen(llDrawer))
			drawer.closeDrawer(llDrawer);
		animationManager.open(OverlaysManager.sOverlaysMap.get("llWebOverlay").getLl(),
				AnimationUtils.loadAnimation(this, R.anim.overlay_open),
				new AnimationManager.OnEventEndListener() {
			@Override
			public void onEnd() {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				drawerToggle.setDrawerIndicatorEnabled(false);
				getSupportActionBar().setTitle(getString(R.string.encyclopedia));
				mWebView.loadUrl(URL_WIKI);
			}
		});
	}

	// From the question screen, that overlay closes before settings opens; otherwise settings
	// opens straight away. The AppSettingsManager listener runs when the opening ends.
	public void clickSettings(View v) {
		AnalyticsManager.frontButtonMenuPress("settings button");
		if (drawer.isDrawerOpen(llDrawer))
			drawer.closeDrawer(llDrawer);
		if (OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl().getVisibility() 
				== View.VISIBLE) {
			animationManager.close(OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl(),
					AnimationUtils.loadAnimation(this, R.anim.overlay_close),
					new AnimationManager.OnEventEndListener() {
						@Override
						public void onEnd() {
							animationManager.open(
									OverlaysManager.sOverlaysMap.get("llAppSettingsOverlay").getLl(),
									AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open), 
									AppSettingsManager.appSettingsFahrenheitListener);
						}
					});
		}
		else {
			animationManager.open(OverlaysManager.sOverlaysMap.get("llAppSettingsOverlay").getLl(),
					AnimationUtils.loadAnimation(this, R.anim.overlay_open),
					AppSettingsManager.appSettingsFahrenheitListener);
		}

	}

	// Requires a network and a connected client; with a disconnected client nothing happens. The
	// stored location is cleared before the fresh fix is read, so a missing or 0;0 fix leaves none
	// stored. The custom place is dropped, and the city-name reload finishes through the startup
	// callback in onCreate.
	public void clickCurrentLocation(View v) {
		AnalyticsManager.frontButtonMenuPress("current_location button");
		if (drawer.isDrawerOpen(llDrawer))
			drawer.closeDrawer(llDrawer);
		if (Utils.isNetworkOn(this)) {
			if (locationClient.isConnected()) {
				prefs.setLocation(null);
				if (mapFragment.getView().getVisibility() == View.VISIBLE)
					OverlaysManager.showHomeOverlay();
				AlertDialoger.showWait(this, R.string.update_your_location);
				Location location = locationClient.getLastLocation();
				if (location != null) {
					if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
						Log.i(LOGTAG, "Location: " + location.getLatitude() + "; " + location.getLongitude());
						prefs.setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
					}
					else {
						Log.i(LOGTAG, "0;0 location");
					}
				}
				prefs.setCustomPlace(false);
				api.loadCityName(this);
			}
		}	
		else {
			Toast.makeText(this, getString(R.string.operation_failed_check_your_connection), Toast.LENGTH_LONG).show();
		}
	}

	// Opens the place picker only when the map is hidden and available. The question screen and
	// the custom list close, the map is cleared and shown without padding, and the camera goes to
	// the stored place at zoom 12. Each map tap then places the gray marker. The sliding panel is
	// hidden and the search menu is shown in mode 0.
	public void clickChangePlace(View v) {
		AnalyticsManager.frontButtonMenuPress("change_place button");
		if (drawer.isDrawerOpen(llDrawer))
			drawer.closeDrawer(llDrawer);
		if (Utils.isNetworkOn(this))
		{
			if (mapFragment.getView().getVisibility() != View.VISIBLE && map != null)
			{
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				animationManager.close(OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl(),
						AnimationUtils.loadAnimation(this, R.anim.overlay_close),null);
				animationManager.close(llCustomWashesList,
						AnimationUtils.loadAnimation(this, R.anim.overlay_close),null);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.map_show);
				map.setPadding(0, 0, 0, 0);
				map.clear();
				addMyLocationMarker();
				mapFragment.getView().setVisibility(View.VISIBLE);
				mapFragment.getView().setAnimation(anim);

				// add custum place marker and set camera to custom or automatic location (depended on exist or not)
				if (prefs.isLocationExist()) {
					map.animateCamera(CameraUpdateFactory.newCameraPosition(
							new CameraPosition(new LatLng(prefs.getLastLat(), 
									prefs.getLastLong()), 12, 0, 0)));

					if (prefs.isCustomPlaceExist()) {
						// For a stored custom place, the marker snippet becomes its looked-up
						// address. The listener removes itself after one reply.
						api.setOnLocationDataTakenListener(new API.OnLocationDataTakenListener() {
							@Override
							public void onTaken(ArrayList<AbstractMap.SimpleEntry<String, String>> list) {
								String address = "";
								// The values are joined with ", " and no separator after the last
								// one, so ["Street 1", "City"] becomes "Street 1, City".
								for (int i = 0; i != list.size(); i++) {
									if (i == list.size() - 1)
										address = address + list.get(i).getValue();
									else
										address = address + list.get(i).getValue() + ", ";
								}
								Marker marker = map.addMarker(new MarkerOptions()
								.title(getString(R.string.choose_place))
								.snippet(address)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gray_point))
								.position(new LatLng(prefs.getLastLat(), 
										prefs.getLastLong())));
								marker.showInfoWindow();

								SearchManager.setOnChangePlaceInfoWindowListener(list);
								api.setOnLocationDataTakenListener(null);
							}
						});
						api.getLocationData(this, new LatLng(prefs.getLastLat(), prefs.getLastLong()));
					}
			}

				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(final LatLng latLng) {
						// A tap clears the map and shows a gray marker with the placeholder
						// snippet at once. When the address reply arrives, the map is cleared
						// again and the same marker returns with the address, so only one gray
						// marker remains. The camera zooms to 14 on the tap and marker taps stay
						// off.
						map.clear();
						final MarkerOptions markerOptions = new MarkerOptions()
						.title(getString(R.string.choose_place))
						.snippet(getString(R.string.define_address))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gray_point))
						.position(latLng);

						final Marker marker = map.addMarker(markerOptions);
						marker.showInfoWindow();

						try {
							api.setOnLocationDataTakenListener(new API.OnLocationDataTakenListener() {

								@Override
								public void onTaken(
										ArrayList<AbstractMap.SimpleEntry<String, String>> list) {
									String address = "";
									for (int i = 0; i != list.size(); i++) {
										if (i == list.size() - 1)
											address = address + list.get(i).getValue();
										else
											address = address + list.get(i).getValue() + ", ";
									}
									markerOptions.snippet(address);

									// Clearing also removes the blue dot, so it is added back
									// before the marker.
									map.clear();
									addMyLocationMarker();

									map.addMarker(markerOptions).showInfoWindow();

									SearchManager.setOnChangePlaceInfoWindowListener(list);

									api.setOnLocationDataTakenListener(null);
								}
							});

							api.getLocationData(WWActivity.this, latLng);
						}
						catch (Exception ex) {
							Log.w(LOGTAG, "Cant get data from geocoder");
						}

						map.setOnMarkerClickListener(null);
						map.animateCamera(CameraUpdateFactory.newCameraPosition(
								new CameraPosition(latLng, 14, 0, 0)));
					}
				});

				rlSlidingUpPanel.setVisibility(View.GONE);
				searchMode = 0;
				showMenu = MENU_SHOW_SEARCH;
				onCreateOptionsMenu(menuShell);
			}
		}	
		else
		{
			Toast.makeText(this, getString(R.string.operation_failed_check_your_connection), Toast.LENGTH_LONG).show();
		}
	}

	// Loads the services offered near the stored place. An empty "results" array gives a toast and
	// closes the wait dialog. Otherwise the accept menu appears, the map hides, the selection is
	// reset and the advice overlay is swapped for the services overlay with the panel expanded.
	// The list is built by a task that also gets menuShell and servicesShell.
	public void clickSelectServices(View v) {
		AnalyticsManager.buttonPress("select_services button");
		AlertDialoger.showWait(this, R.string.query_execution);
		api.setOnServicesTakenListener(new API.OnServicesTakenListener() {
			@Override
			public void onTaken(JSONObject json) {
				try {
					if (json.getJSONArray("results").length() > 0) {
						showMenu = MENU_SHOW_ACCEPT;
						onCreateOptionsMenu(menuShell);

						Animation anim = AnimationUtils.loadAnimation(WWActivity.this, R.anim.map_hide);
						if (mapFragment.getView().getVisibility() != View.INVISIBLE) {
							mapFragment.getView().setVisibility(View.INVISIBLE);
							mapFragment.getView().setAnimation(anim); 
						}

						servicesShell.reestablishClearUsable();

						animationManager.close(
								OverlaysManager.sOverlaysMap.get("llAdviceOverlay").getLl(), 
								AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_close),
								new AnimationManager.OnEventEndListener() {
									@Override
									public void onEnd() {
										animationManager
										.open(OverlaysManager.sOverlaysMap.get("llServicesOverlay").getLl(), 
												AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open),
												null);
										slidingPanel.expandPane();
									}
								});

						asyncTagAdders.new ServicesTagsTask(
								WWActivity.this, 
								(LinearLayout) findViewById(R.id.ll_services_list),
								menuShell,
								servicesShell)
								.execute(json);
					}
					else {
						Toast.makeText(WWActivity.this,
								getString(R.string.in_your_area_data_services_carwashes_absent),
								Toast.LENGTH_SHORT).show();
						if (AlertDialoger.sOnCompleteListener != null)
							AlertDialoger.sOnCompleteListener.onComplete(API.ERROR_NOT_FOUND);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		api.getServices(
				WWActivity.this, 
				String.valueOf(prefs.getLastLat()), 
				String.valueOf(prefs.getLastLong()));
	}

	// Goes back from the search results to the plain advice. The stored advice is redrawn with
	// marker taps restored, and the washes-tab handling runs through a direct listener call.
	public void clickWithoutServices(View v) {
		AnalyticsManager.buttonPress("without_services button");
		animationManager.close(
				OverlaysManager.sOverlaysMap.get("llWashersServicedOverlay").getLl(), 
				AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener() {
					@Override
					public void onEnd() {
						animationManager.open(
								OverlaysManager.sOverlaysMap.get("llAdviceOverlay").getLl(), 
								AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open),
								null);

						getSupportActionBar().setTitle(prefs.getLastCityName());

						map.setOnMarkerClickListener(listenersManager.markerListener);
						if (currentAdvice != null)
							showAdvice(currentAdvice);
						listenersManager.tabChangeListener.onTabChanged("2");
					}
				});
	}

	// Goes back from the results to the service selection.
	public void clickChangeServices(View v) {
		AnalyticsManager.buttonPress("change_services button");
		OverlaysManager.showServicesBackFromWasherServices();
	}

	// The offer text is HTML from the stored advice. Each URLSpan is replaced by a ClickableSpan
	// over the same range with the same flags, so a link opens in the in-app web overlay instead
	// of a browser. LinkMovementMethod is needed for the spans to receive taps. The reserve text
	// and the advice then feed the best-offers list.
	public void clickExtendedAdvice(View v) {
		AnalyticsManager.buttonPress("extended_advice button");
		animationManager.close(
				OverlaysManager.sOverlaysMap.get("llAdviceOverlay").getLl(), 
				AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener() {
					@Override
					public void onEnd() {

						animationManager.open(
								OverlaysManager.sOverlaysMap.get("llExtendedAdviceOverlay").getLl(), 
								AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open),
								null);

						try {
							if (menuShell != null)
								menuShell.clear();

							TextView tvOffer = (TextView) findViewById(R.id.tv_offer);

							CharSequence sequence = Html.fromHtml(currentAdvice.getJSONObject("advice").getString("adviceOffer"));
							SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
							URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);        
							for(final URLSpan span: urls) {
								int start = strBuilder.getSpanStart(span);
								int end = strBuilder.getSpanEnd(span);
								int flags = strBuilder.getSpanFlags(span);
								ClickableSpan clickable = new ClickableSpan() {

									@Override
									public void onClick(View view) {

										animationManager.open(
												OverlaysManager.sOverlaysMap.get("llWebOverlay").getLl(),
												AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open),
												new AnimationManager.OnEventEndListener() {
													@Override
													public void onEnd() {

														getSupportActionBar().setTitle(getString(R.string.encyclopedia));
														// Blanking first means the previous page is not
														// shown while the new one loads.
														mWebView.loadUrl("about:blank");
														mWebView.loadUrl(span.getURL());
													}
												});
									}
								};

								strBuilder.setSpan(clickable, start, end, flags);
								strBuilder.removeSpan(span);
							}
							tvOffer.setText(strBuilder);
							tvOffer.setMovementMethod(LinkMovementMethod.getInstance());

							asyncTagAdders.new BestOffersTagsTask(
									WWActivity.this,
									currentAdvice.getJSONObject("advice").getString("adviceReserve"),
									(LinearLayout) findViewById(R.id.ll_best_ofers_list))
									.execute(currentAdvice);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
	}

	// Opens the favourites list in mode 0 with the drawer locked. From the question screen, that
	// overlay closes first. If the list is already open, it is refilled and opened again with the
	// settings listener attached.
	public void clickFavorites(View v) {
		AnalyticsManager.frontButtonMenuPress("favorite_washes button");
		customWasherListMode = 0;
		llCustomWashesList.removeAllViews();
		getSupportActionBar().setTitle(getString(R.string.favorite_washes));
		if (drawer.isDrawerOpen(llDrawer))
			drawer.closeDrawer(llDrawer);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerToggle.setDrawerIndicatorEnabled(false);

		if (OverlaysManager.sOverlaysMap.get("llCustomWashesOverlay").getLl()
				.getVisibility() != View.VISIBLE) {
			if (OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl()
					.getVisibility() == View.VISIBLE) {
				animationManager.close(
						OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl(),
						AnimationUtils.loadAnimation(this, R.anim.overlay_close),
						new AnimationManager.OnEventEndListener() {
							@Override
							public void onEnd() {
								OverlaysManager.showFavoriteOverlay(WWActivity.this);
								animationManager.open(
										OverlaysManager.sOverlaysMap.get("llCustomWashesOverlay").getLl(), 
										AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open),
										null);
							}
						});
			}
			else {
				OverlaysManager.showFavoriteOverlay(WWActivity.this);
				animationManager.open(
						OverlaysManager.sOverlaysMap.get("llCustomWashesOverlay").getLl(), 
						AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open),
						null);
			}
		}
		else {
			OverlaysManager.showFavoriteOverlay(WWActivity.this);
			animationManager.open(OverlaysManager.sOverlaysMap.get("llCustomWashesOverlay").getLl(),
					AnimationUtils.loadAnimation(this, R.anim.overlay_open),
					AppSettingsManager.appSettingsFahrenheitListener);
		}
	}

	// Opens the search list in mode 1 with a search menu that expands once. Each reply replaces
	// the list: status "1" rows are orange and others blue. A washer without a "status" key
	// throws, which is caught, so the washers after it are not added.
	public void clickSearchWasher(View v) {
		AnalyticsManager.frontButtonMenuPress("search_washer button");
		customWasherListMode = 1;
		llCustomWashesList.removeAllViews();
		getSupportActionBar().setTitle(getString(R.string.search_washer));
		if (drawer.isDrawerOpen(llDrawer))
			drawer.closeDrawer(llDrawer);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerToggle.setDrawerIndicatorEnabled(false);
		searchMode = 1;
		showMenu = MENU_SHOW_SEARCH;
		expandSearchView = true;
		onCreateOptionsMenu(menuShell);

		api.setOnSearchedWashesTakenListener(new API.OnSearchedWashesTakenListener() {

			@Override
			public void onSearched(JSONObject json) {
				try {
					llCustomWashesList.removeAllViews();
					JSONArray washesArray = json.getJSONArray("carWashes");
					for (int i = 0; i != washesArray.length(); i++) {
						if (washesArray.getJSONObject(i).getString("status").equals("1"))
							asyncTagAdders.new CarwashTagTask(WWActivity.this, llCustomWashesList)
							.execute(washesArray.getJSONObject(i), (new JSONObject()).put("text_color", R.color.base_text_orange));
						else
							asyncTagAdders.new CarwashTagTask(WWActivity.this, llCustomWashesList)
							.execute(washesArray.getJSONObject(i), (new JSONObject()).put("text_color", R.color.base_text_blue));
					}

				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// When the list overlay is not showing, the question overlay is closed first.
		if (OverlaysManager.sOverlaysMap.get("llCustomWashesOverlay").getLl()
				.getVisibility() != View.VISIBLE) {
			animationManager.close(
					OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl(),
					AnimationUtils.loadAnimation(this, R.anim.overlay_close),
					new AnimationManager.OnEventEndListener() {
						@Override
						public void onEnd() {
							animationManager.open(
									OverlaysManager.sOverlaysMap.get("llCustomWashesOverlay").getLl(), 
									AnimationUtils.loadAnimation(WWActivity.this, R.anim.overlay_open),
									null);
						}
					});
		}
		else {
			animationManager.open(OverlaysManager.sOverlaysMap.get("llCustomWashesOverlay").getLl(),
					AnimationUtils.loadAnimation(this, R.anim.overlay_open),
					AppSettingsManager.appSettingsFahrenheitListener);
		}
	}

	// One-method callback; the instance built in onCreate runs clickChangePlace.
	public static interface OnChangePlaceCallListener {
		void onCall();
	}
}
