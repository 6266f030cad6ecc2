/*
 * Turns JSON data into list rows and map markers for the app's screens: washers, reviews, a review
 * chat, service lists, weather and best offers. Each nested AsyncTask inflates its row views in
 * doInBackground and passes them through publishProgress to onProgressUpdate, which attaches them
 * to the target container on the main thread. Some tasks take one item per execute call and append
 * a row plus a dotted divider, so callers must clear the container first. Others build one
 * vertical wrapper holding every row and replace the container's contents with it. Row click
 * listeners keep their JSON and call into the WWActivity singleton or OverlaysManager.
 */
package ru.quavirix.wannawash;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavirix.wannawash.library.API;
import ru.quavirix.wannawash.library.AlertDialoger;
import ru.quavirix.wannawash.library.MarkerContainer;
import ru.quavirix.wannawash.utils.handling.ServicesShell;
import ru.quavirix.wannawash.utils.view.AnimationManager;
import ru.quavirix.wannawash.utils.view.OverlaysManager;

/**
 * The tasks and listeners are non-static inner classes, so each one needs an AsyncTagAdders
 * instance to be created.
 */
public class AsyncTagAdders {

	/**
	 * Класс кладет на карту в позицию загруженных мойщиков маркеры
	 * 
	 * */
	@SuppressWarnings("deprecation")
	public void showWasherServiced(Context context, GoogleMap googleMap,
			LinearLayout llWashersServicesOverlay, JSONObject dataJson) {
		// Rebuilds the washer markers and the washer list in one pass. Any JSONException or other
		// failure stops the loop, and only the catch reports it, so markers and rows made before
		// the failing washer stay in place.
		try {
			WWActivity wwActivity = WWActivity.getInstance();
			Log.e("ATA", "Add washers");
			// GoogleMap.clear removes every marker, including the user's own, so
			// addMyLocationMarker is called straight after it.
			googleMap.clear();
			wwActivity.addMyLocationMarker();
			LinearLayout llWashersList = (LinearLayout) llWashersServicesOverlay
					.findViewById(R.id.ll_washers_list);
			// The rows come from WashersServicedTagsTask, which only appends, so the old rows must
			// be removed here or they would pile up.
			llWashersList.removeAllViews();
			JSONArray washersArray = dataJson.getJSONArray("carWashes");
			Marker newMarker;
			// An empty carWashes array adds no markers and no rows, but showAllOnMap is still
			// called.
			for (int i = 0; i != washersArray.length(); i++) {
				// The red marker is the default icon. The status branches below may replace it
				// before the marker is added to the map.
				MarkerOptions newMarkerOptions = new MarkerOptions()
						.title(washersArray.getJSONObject(i).getString(
								"name"))
						.snippet(
								washersArray.getJSONObject(i).getString(
										"address"))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_red_marker))
						.position(
								new LatLng(washersArray.getJSONObject(i)
										.getDouble("latitude"),
										washersArray.getJSONObject(i)
												.getDouble("longitude")));
				// status is compared as a string. "1" gives a yellow marker and orange name text,
				// "-1" gives the red point icon and blue text, and a missing or other status keeps
				// the red marker with blue text.
				if (washersArray.getJSONObject(i).has("status")
						&& washersArray.getJSONObject(i)
								.getString("status").equals("1")) {
					newMarkerOptions.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_yellow_marker));
					// Each washer gets its own task. The text colour resource id travels as a
					// second JSONObject under the key text_color, which doInBackground reads as
					// params[1].
					new WashersServicedTagsTask(context,
							llWashersList).execute(
							washersArray.getJSONObject(i),
							new JSONObject().put("text_color",
									R.color.base_text_orange));
				} else if (washersArray.getJSONObject(i).has("status")
						&& washersArray.getJSONObject(i)
								.getString("status").equals("-1")) {
					newMarkerOptions.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_red_point));
					new WashersServicedTagsTask(context,
							llWashersList).execute(
							washersArray.getJSONObject(i),
							new JSONObject().put("text_color",
									R.color.base_text_blue));
				} else {
					new WashersServicedTagsTask(context,
							llWashersList).execute(
							washersArray.getJSONObject(i),
							new JSONObject().put("text_color",
									R.color.base_text_blue));
				}
				// The marker is added only after the icon is final, because changing MarkerOptions
				// later would not affect a marker already on the map.
				newMarker = googleMap.addMarker(newMarkerOptions);
				newMarker.hideInfoWindow();
				// Each marker is stored with the washer JSON it came from in the activity's shared
				// markerList.
				wwActivity.markerList.add(new MarkerContainer(newMarker,
						washersArray.getJSONObject(i)));
			}
			// Called once, after every marker has been added.
			wwActivity.listenersManager.showAllOnMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Слушатель для открытия экрана мойщика
	 * 
	 * */
	private class OpenWasherListener implements View.OnClickListener {
		/**
		 * The washer's JSON, passed unchanged to WWActivity.showWasher when the row is tapped.
		 */
		private JSONObject mJson;

		OpenWasherListener(JSONObject json) {
			this.mJson = json;
		}

		@Override
		public void onClick(View v) {
			WWActivity.getInstance().showWasher(mJson);
		}
	}

	/**
	 * Класс заполнения списка мойщиков
	 * 
	 * */
	public class CarwashTagTask extends AsyncTask<JSONObject, View, Void> {
		/**
		 * The container rows are appended to. This task never clears it.
		 */
		private LinearLayout mLlCarwashList;
		private Context mContext;

		public CarwashTagTask(Context context, LinearLayout llCarwashList) {
			mContext = context;
			mLlCarwashList = llCarwashList;
		}

		/**
		 * Expects two arguments: params[0] is the washer with name and address, and params[1]
		 * holds text_color. For example, execute(washer, {"text_color": R.color.base_text_blue})
		 * gives a blue name. If either part is missing, the exception is caught and no row is
		 * published.
		 */
		@Override
		protected Void doInBackground(JSONObject... params) {
			try {
				JSONObject json = params[0];

				View newCarwashTag = ((Activity) mContext).getLayoutInflater()
						.inflate(R.layout.washer_tag, null, false);
				TextView tvName = (TextView) newCarwashTag
						.findViewById(R.id.tv_name);
				TextView tvAddress = (TextView) newCarwashTag
						.findViewById(R.id.tv_address);

				tvName.setText(json.getString("name"));
				tvName.setTextColor(mContext.getResources().getColor(
						params[1].getInt("text_color")));
				tvAddress.setText(json.getString("address"));

				newCarwashTag.setOnClickListener(new OpenWasherListener(json));

				// Hands the finished row to onProgressUpdate, which runs on the main thread.
				publishProgress(newCarwashTag);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Appends the row and then a divider, so a filled list ends with a divider.
		 */
		@Override
		protected void onProgressUpdate(View... values) {
			super.onProgressUpdate(values);
			mLlCarwashList.addView(values[0]);
			View dividerView = ((Activity) mContext).getLayoutInflater()
					.inflate(R.layout.dotted_divider, null, false);
			mLlCarwashList.addView(dividerView);
		}
	}

	/**
	 * Класс заполнения списка мойщиков
	 * 
	 * */
	public class WashersServicedTagsTask extends
			AsyncTask<JSONObject, View, Void> {
		/**
		 * Like CarwashTagTask, but it also fills tv_amount. showWasherServiced uses it for each
		 * washer in its list.
		 */
		private LinearLayout mLlWashersServicedList;
		private Context mContext;

		public WashersServicedTagsTask(Context context,
				LinearLayout llWashersServicedList) {
			mContext = context;
			mLlWashersServicedList = llWashersServicedList;
		}

		@Override
		protected Void doInBackground(JSONObject... params) {
			try {
				JSONObject json = params[0];

				View newCarwashTag = ((Activity) mContext).getLayoutInflater()
						.inflate(R.layout.washer_serviced_tag, null, false);
				TextView tvName = (TextView) newCarwashTag
						.findViewById(R.id.tv_name);
				TextView tvAmount = (TextView) newCarwashTag
						.findViewById(R.id.tv_amount);
				TextView tvAddress = (TextView) newCarwashTag
						.findViewById(R.id.tv_address);

				tvName.setText(json.getString("name"));
				// servicesSum is required: if it is absent, getString throws and that washer gets
				// a marker but no row.
				tvAmount.setText(json.getString("servicesSum"));
				tvName.setTextColor(mContext.getResources().getColor(
						params[1].getInt("text_color")));
				tvAddress.setText(json.getString("address"));

				newCarwashTag.setOnClickListener(new OpenWasherListener(json));

				publishProgress(newCarwashTag);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(View... values) {
			super.onProgressUpdate(values);
			mLlWashersServicedList.addView(values[0]);
			View dividerView = ((Activity) mContext).getLayoutInflater()
					.inflate(R.layout.dotted_divider, null, false);
			mLlWashersServicedList.addView(dividerView);
		}
	}

	/**
	 * Слушатель для открытия чата отзыва
	 * 
	 * */
	private class OpenReviewListener implements View.OnClickListener {
		/**
		 * The review JSON handed to OverlaysManager.showReviewChat once the reviews overlay has
		 * closed.
		 */
		private JSONObject mReview;

		OpenReviewListener(JSONObject review) {
			this.mReview = review;
		}

		@Override
		public void onClick(View v) {
			// The chat is shown inside onEnd, so it opens only after the close animation on
			// llReviewsOverlay finishes. FLAG_BACK_TO_REVIEWS is set first, before showReviewChat
			// runs.
			WWActivity wwActivity = WWActivity.getInstance();
			wwActivity.animationManager.close(
					OverlaysManager.sOverlaysMap.get("llReviewsOverlay").getLl(),
					AnimationUtils.loadAnimation(wwActivity,
							R.anim.overlay_close),
					new AnimationManager.OnEventEndListener() {

						@Override
						public void onEnd() {
							OverlaysManager
									.setBackFromWasherReviewChatFlag(OverlaysManager.FLAG_BACK_TO_REVIEWS);
							OverlaysManager.showReviewChat(mReview);
						}
					});
		}
	}

	/**
	 * Класс заполнения списка отзывов
	 * 
	 * */
	public class ReviewTask extends AsyncTask<JSONObject, View, Void> {
		/**
		 * Rows are appended to this container, one review per execute call.
		 */
		private LinearLayout mLlReviewsList;
		private Context mContext;

		public ReviewTask(Context context, LinearLayout llReviewList) {
			mContext = context;
			mLlReviewsList = llReviewList;
		}

		/**
		 * Reads author and commentary from params[0]. If either is missing, the review is skipped.
		 */
		@Override
		protected Void doInBackground(JSONObject... params) {
			try {
				JSONObject json = params[0];

				View newReviewTag = ((Activity) mContext).getLayoutInflater()
						.inflate(R.layout.review_tag, null, false);
				TextView tvName = (TextView) newReviewTag
						.findViewById(R.id.tv_name);
				TextView tvComment = (TextView) newReviewTag
						.findViewById(R.id.tv_comment);

				tvName.setText(json.getString("author"));
				tvComment.setText(json.getString("commentary"));
				newReviewTag.setOnClickListener(new OpenReviewListener(json));
				// Only changes touch interception while slidingPanel is expanded. The three
				// getParent calls assume the row sits exactly three levels below the view being
				// told, so the count must change if the layout nesting does. Returning false
				// leaves the event unconsumed, so the click listener still fires.
				newReviewTag.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						WWActivity wwActivity = WWActivity.getInstance();
						if (wwActivity.slidingPanel.isExpanded()) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// Disallow ScrollView to intercept touch events.
								v.getParent().getParent().getParent()
										.requestDisallowInterceptTouchEvent(
												true);
								break;

							case MotionEvent.ACTION_UP:
								// Allow ScrollView to intercept touch events.
								v.getParent().getParent().getParent()
										.requestDisallowInterceptTouchEvent(
												false);
								break;
							}
						}
						return false;
					}
				});
				
				publishProgress(newReviewTag);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(View... values) {
			super.onProgressUpdate(values);
			mLlReviewsList.addView(values[0]);
			View dividerView = ((Activity) mContext).getLayoutInflater()
					.inflate(R.layout.dotted_divider, null, false);
			mLlReviewsList.addView(dividerView);
		}
	}

	/**
	 * Слушатель для открытия подробного описания услуги
	 * 
	 * */
	private class OpenServiceListener implements View.OnClickListener {
		/**
		 * Title, price and description are kept as strings when the row is built and passed to
		 * showDetailServices on click.
		 */
		private String mTitle;
		private String mPrice;
		private String mDescription;

		OpenServiceListener(String title, String price, String description) {
			this.mTitle = title;
			this.mPrice = price;
			this.mDescription = description;
		}

		@Override
		public void onClick(View v) {
			// Opens the detail overlay as TYPE_DETAIL_SERVICES, using the llWasherOverlay layout
			// from sOverlaysMap.
			OverlaysManager.showDetailServices(OverlaysManager.TYPE_DETAIL_SERVICES,
					OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl(), mTitle,
					mPrice, mDescription);
		}
	}

	/**
	 * Класс заполнения списка сервисов мойщика
	 * 
	 * */
	public class WasherServicesTagsTask extends
			AsyncTask<JSONArray, View, Void> {
		/**
		 * Replaced as a whole on each run, rather than appended to.
		 */
		private LinearLayout mLlWasherServicesList;
		private Context mContext;

		public WasherServicesTagsTask(Context context,
				LinearLayout llWasherServicesList) {
			mContext = context;
			mLlWasherServicesList = llWasherServicesList;
		}

		@Override
		protected Void doInBackground(JSONArray... params) {
			try {
				JSONArray jsonArray = params[0];

				LinearLayout extWasherServicesLl = new LinearLayout(mContext);
				extWasherServicesLl.setOrientation(LinearLayout.VERTICAL);
				for (int i = 0; i != jsonArray.length(); i++) {
					View newWasherServiceTag = ((Activity) mContext)
							.getLayoutInflater().inflate(
									R.layout.washer_service_tag, null, false);
					TextView tvTitle = (TextView) newWasherServiceTag
							.findViewById(R.id.tv_name);
					tvTitle.setText(jsonArray.getJSONObject(i).getString(
							"title"));
					// A service counts as priced if it has cost or extendedCost. tv_cost always
					// shows cost through optString, so a service with only extendedCost shows an
					// empty cost.
					if (jsonArray.getJSONObject(i).has("extendedCost")||jsonArray.getJSONObject(i).has("cost")) {
						TextView tvCost = (TextView) newWasherServiceTag
								.findViewById(R.id.tv_cost);
						tvCost.setText(jsonArray.getJSONObject(i).optString(
								"cost"));
						TextView tvDescription = (TextView) newWasherServiceTag
								.findViewById(R.id.tv_description);
						// The description is shown only when the key exists and its value is not
						// empty. Otherwise tv_description keeps the visibility set in the layout.
						if(jsonArray.getJSONObject(i).has("description")){
							if(!jsonArray.getJSONObject(i).getString("description").equals("")){
								tvDescription.setVisibility(View.VISIBLE);
								tvDescription.setText(jsonArray.getJSONObject(i).getString(
										"description"));
							}
						}
						// The detail view gets extendedCost when present, else cost. For example,
						// {"title":"Wash","cost":"500","extendedCost":"from 500"} shows 500 in the
						// row and "from 500" in the details.
						if (jsonArray.getJSONObject(i).has("extendedCost")) {
							newWasherServiceTag
									.setOnClickListener(new OpenServiceListener(
											jsonArray.getJSONObject(i).getString(
													"title"), jsonArray
													.getJSONObject(i).getString(
															"extendedCost"),
											jsonArray.getJSONObject(i).optString(
													"description")));
						} else {
							newWasherServiceTag
									.setOnClickListener(new OpenServiceListener(
											jsonArray.getJSONObject(i).getString(
													"title"), jsonArray
													.getJSONObject(i).getString(
															"cost"),
											jsonArray.getJSONObject(i).optString(
													"description")));
						}
					}
					else{
						// Same description rule as the priced branch.
						TextView tvDescription = (TextView) newWasherServiceTag
								.findViewById(R.id.tv_description);
						if(jsonArray.getJSONObject(i).has("description")){
							if(!jsonArray.getJSONObject(i).getString("description").equals("")){
								tvDescription.setVisibility(View.VISIBLE);
								tvDescription.setText(jsonArray.getJSONObject(i).getString(
										"description"));
							}
						}
						// Service without a price
						newWasherServiceTag
								.setOnClickListener(new OpenServiceListener(
										jsonArray.getJSONObject(i).getString(
												"title"), "*",
										jsonArray.getJSONObject(i).optString(
												"description")));
					}
					// Climbs four parents, one more than in ReviewTask, because each row sits
					// inside the extra extWasherServicesLl wrapper.
					newWasherServiceTag.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							WWActivity wwActivity = WWActivity.getInstance();
							if (wwActivity.slidingPanel.isExpanded()) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									// Disallow ScrollView to intercept touch events.
									v.getParent().getParent().getParent().getParent()
											.requestDisallowInterceptTouchEvent(
													true);
									break;

								case MotionEvent.ACTION_UP:
									// Allow ScrollView to intercept touch events.
									v.getParent().getParent().getParent().getParent()
											.requestDisallowInterceptTouchEvent(
													false);
									break;
								}
							}
							return false;
						}
					});
					// The row is added first and its divider after it, so the wrapper ends with a
					// divider.
					extWasherServicesLl.addView(newWasherServiceTag);

					View dividerView = ((Activity) mContext)
							.getLayoutInflater().inflate(
									R.layout.dotted_divider, null, false);
					extWasherServicesLl.addView(dividerView);
				}

				// Published once, after the loop, with the complete wrapper.
				publishProgress(extWasherServicesLl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(View... values) {
			super.onProgressUpdate(values);
			// Replaces the previous list, then notifies AlertDialoger's static listener with
			// ERROR_NOT_FOUND if one is set. If doInBackground failed, nothing is published, the
			// old list stays and the listener is not called.
			mLlWasherServicesList.removeAllViews();
			mLlWasherServicesList.addView(values[0]);
			if (AlertDialoger.sOnCompleteListener != null) {
				AlertDialoger.sOnCompleteListener.onComplete(API.ERROR_NOT_FOUND);
			}
		}
	}

	/**
	 * Класс заполнения чата отзыва
	 * 
	 * */
	public class ReviewChatTagsTask extends
			AsyncTask<JSONArray, View, Void> {
		/**
		 * The ScrollView that receives the finished chat as its only child.
		 */
		private ScrollView mScReviewChatList;
		private Context mContext;

		public ReviewChatTagsTask(Context context,
				ScrollView scReviewChatList) {
			mContext = context;
			mScReviewChatList = scReviewChatList;
		}

		@Override
		protected Void doInBackground(JSONArray... params) {
			try {
				JSONArray jsonArray = params[0];

				LinearLayout extReviewChatLl = new LinearLayout(mContext);
				extReviewChatLl.setOrientation(LinearLayout.VERTICAL);
				for (int i = 0; i != jsonArray.length(); i++) {
					LinearLayout newReviewChatTag = (LinearLayout) ((Activity) mContext)
							.getLayoutInflater().inflate(
									R.layout.review_chat_tag, null, false);
					TextView tvName = (TextView) newReviewChatTag
							.findViewById(R.id.tv_author);
					TextView tvMessage = (TextView) newReviewChatTag
							.findViewById(R.id.tv_commentary);
					tvName.setText(jsonArray.getJSONObject(i).getString(
							"author"));
					tvMessage.setText(jsonArray.getJSONObject(i).getString(
							"commentary"));
					// Messages with isAnswer "1" are right-aligned inside their row. All others
					// keep the layout's default gravity.
					if (jsonArray.getJSONObject(i).getString("isAnswer").equals("1")) {
						newReviewChatTag.setGravity(Gravity.RIGHT);
					}
					extReviewChatLl.addView(newReviewChatTag);
				}

				publishProgress(extReviewChatLl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(View... values) {
			super.onProgressUpdate(values);
			// A ScrollView accepts only one direct child, so the old chat must be removed before
			// the new wrapper is added, or addView throws.
			mScReviewChatList.removeAllViews();
			mScReviewChatList.addView(values[0]);
		}
	}

/**
 * Класс заполнения списка сервисов
 * 
 * */
public class ServicesTagsTask extends AsyncTask<JSONObject, View, Void> {
	private LinearLayout mLlServicesList;
	/**
	 * May be null. In that case the empty-results branch skips clearing the menu.
	 */
	private Menu mMenu;
	/**
	 * Collects the ids of the services whose checkboxes are currently checked.
	 */
	private ServicesShell mServicesShell;
	private Context mContext;

	public ServicesTagsTask(Context context, LinearLayout llServicesList,
			Menu menu, ServicesShell servicesShell) {
		mContext = context;
		mLlServicesList = llServicesList;
		mMenu =menu;
		mServicesShell = servicesShell;
	}

	@Override
	protected Void doInBackground(JSONObject... params) {
		try {
			JSONObject jsonObject = params[0];
			LinearLayout extWasherServicesLl = new LinearLayout(mContext);
			extWasherServicesLl.setOrientation(LinearLayout.VERTICAL);
			final JSONArray resultsArray = jsonObject.getJSONArray("results");
			if (resultsArray.length() > 0) {
				for (int i = 0; i != resultsArray.length(); i++) {
					View newServiceTag = ((Activity) mContext)
							.getLayoutInflater().inflate(R.layout.service_tag,
									null, false);
					// Declared final so the checkbox listener below can keep this service's id.
					final String id = resultsArray.getJSONObject(i).getString(
							"id");

					CheckBox cbName = (CheckBox) newServiceTag
							.findViewById(R.id.cb_name);

					cbName.setText(resultsArray.getJSONObject(i).getString(
							"title"));

					extWasherServicesLl.addView(newServiceTag);

					// Checking adds the id to mServicesShell and unchecking removes it, so the
					// shell follows what the user currently has checked.
					cbName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								mServicesShell.addId(id);
							} else {
								mServicesShell.removeId(id);
							}
						}
					});

					View dividerView = ((Activity) mContext)
							.getLayoutInflater().inflate(
									R.layout.dotted_divider, null, false);
					extWasherServicesLl.addView(dividerView);
				}
				
			} else {
				if (mMenu != null) {
					// The menu belongs to the main thread.
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMenu.clear();
						}
					});
				}
				// Built in code rather than inflated, with light text colour and the no-services
				// string.
				TextView tvNoServices = new TextView(mContext);
				tvNoServices.setTextColor(mContext.getResources().getColor(
						R.color.base_text_light));
				tvNoServices
						.setText(mContext
								.getString(R.string.in_your_area_data_services_carwashes_absent));
				extWasherServicesLl.addView(tvNoServices);
			}

			// Reached in both branches, so the container is always replaced unless an exception
			// was thrown.
			publishProgress(extWasherServicesLl);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(View... values) {
		super.onProgressUpdate(values);
		// Replaces the list and reports ERROR_NOT_FOUND to the static listener, just as
		// WasherServicesTagsTask does.
		mLlServicesList.removeAllViews();
		mLlServicesList.addView(values[0]);
		if (AlertDialoger.sOnCompleteListener != null) {
			AlertDialoger.sOnCompleteListener.onComplete(API.ERROR_NOT_FOUND);
		}
	}
}

/**
 * Класс заполнения списка прогноза погоды
 * 
 * */
public class WeatherTagTask extends AsyncTask<JSONObject, View, Void> {
	private LinearLayout mLlWeatherList;
	/**
	 * Maps each weatherLabel string to a drawable resource id.
	 */
	private HashMap<String, Integer> mWeatherIconArray;
	private Context mContext;

	public WeatherTagTask(Context context, LinearLayout llWeatherList,
			HashMap<String, Integer> weatherIconArray) {
		mContext = context;
		mLlWeatherList = llWeatherList;
		mWeatherIconArray = weatherIconArray;
	}

	@Override
	protected Void doInBackground(JSONObject... params) {
		try {
			JSONObject json = params[0];

			final View newWeatherTag = ((Activity) mContext)
					.getLayoutInflater().inflate(R.layout.weather_tag, null,
							false);
			TextView tvDay = (TextView) newWeatherTag
					.findViewById(R.id.tv_day);
			ImageView ivWeatherIcon = (ImageView) newWeatherTag
					.findViewById(R.id.iv_weather_icon);
			TextView tvNightTemp = (TextView) newWeatherTag
					.findViewById(R.id.tv_night_temp);
			TextView tvDayTemp = (TextView) newWeatherTag
					.findViewById(R.id.tv_day_temp);

			// If a label is not in the map, get returns null and unboxing it throws, so the
			// exception is caught and the day gets no row.
			ivWeatherIcon.setBackgroundResource(mWeatherIconArray.get(json
					.getString("weatherLabel")));
			tvDay.setText(json.getString("weekDay"));
			// A degree sign is appended to the server value, so "-5" is shown as "-5°".
			tvNightTemp.setText(json.getString("nightTemperature") + "°");
			tvDayTemp.setText(json.getString("dayTemperature") + "°");

			publishProgress(newWeatherTag);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(View... values) {
		super.onProgressUpdate(values);
		// Appends the row and a divider. Callers must clear mLlWeatherList between forecasts.
		mLlWeatherList.addView(values[0]);
		View dividerView = ((Activity) mContext).getLayoutInflater().inflate(
				R.layout.dotted_divider, null, false);
		mLlWeatherList.addView(dividerView);
	}
}

/**
 * Класс заполнения списка лучших предложений
 * 
 * */
public class BestOffersTagsTask extends AsyncTask<JSONObject, View, Void> {
	private LinearLayout mLlBestOffers;
    /**
     * The text for the fallback row shown when no washer has an offer.
     */
    private String mAdviceReserve;

	private Context mContext;

	/**
	 * Unlike the other tasks, the text argument comes before the container here.
	 */
	public BestOffersTagsTask(Context context, String adviceReserve,
            LinearLayout llBestOffers) {
		mContext = context;
		mLlBestOffers = llBestOffers;
        mAdviceReserve = adviceReserve;
	}

	@Override
	protected Void doInBackground(JSONObject... params) {
		try {
			LinearLayout extBestOffersLl = new LinearLayout(mContext);
			extBestOffersLl.setOrientation(LinearLayout.VERTICAL);
            int offersSize = 0;
			// carWashes is required and read again on every pass. additionalCarWashes is optional.
			for (int i = 0; i != params[0].getJSONArray("carWashes")
					.length(); i++) {
				JSONObject json = params[0].getJSONArray("carWashes")
						.getJSONObject(i);

				View newOfferTag = ((Activity) mContext)
						.getLayoutInflater().inflate(R.layout.offer_tag,
								null, false);
				TextView tvOffer = (TextView) newOfferTag
						.findViewById(R.id.tv_offer);
				TextView tvWasherName = (TextView) newOfferTag
						.findViewById(R.id.tv_washer_name);

					if (json.has("offer")) {
					tvWasherName.setVisibility(View.VISIBLE);
					
					newOfferTag.setOnClickListener(new OpenWasherListener(json));
					
					tvWasherName.setText(json.getString("name"));
					// The offer must contain offerName, or getString throws and the whole list is
					// dropped.
					tvOffer.setText(json.getJSONObject("offer")
							.getString("offerName"));

					extBestOffersLl.addView(newOfferTag);

                    View dividerView = ((Activity) mContext)
                            .getLayoutInflater().inflate(
                            R.layout.dotted_divider, null, false);
                    extBestOffersLl.addView(dividerView);
                    offersSize++;
				}
			}

            // Additional washers follow the same rules as carWashes and are added after them.
            if (params[0].has("additionalCarWashes")) {
                for (int i = 0; i != params[0].getJSONArray("additionalCarWashes")
                        .length(); i++) {
                    JSONObject json = params[0].getJSONArray("additionalCarWashes")
                            .getJSONObject(i);

                    View newOfferTag = ((Activity) mContext)
                            .getLayoutInflater().inflate(R.layout.offer_tag,
                                    null, false);
                    TextView tvOffer = (TextView) newOfferTag
                            .findViewById(R.id.tv_offer);
                    TextView tvWasherName = (TextView) newOfferTag
                            .findViewById(R.id.tv_washer_name);

                    if (json.has("offer")) {
                        tvWasherName.setVisibility(View.VISIBLE);

                        newOfferTag.setOnClickListener(new OpenWasherListener(json));

                        tvWasherName.setText(json.getString("name"));
                        tvOffer.setText(json.getJSONObject("offer")
                                .getString("offerName"));

                        extBestOffersLl.addView(newOfferTag);

                        View dividerView = ((Activity) mContext)
                                .getLayoutInflater().inflate(
                                R.layout.dotted_divider, null, false);
                        extBestOffersLl.addView(dividerView);
                        offersSize++;
                    }
                }
            }

            // With no offers at all, a single fallback row is shown. For example, three carWashes
            // without offer and no additionalCarWashes leave offersSize at 0, so one row with
            // mAdviceReserve appears. tv_washer_name is not set, so it keeps its layout
            // visibility.
            if (offersSize <= 0) {
                final View newOfferTag = ((Activity) mContext)
                        .getLayoutInflater().inflate(R.layout.offer_tag,
                                null, false);
                TextView tvAdviceReserve = (TextView) newOfferTag
                        .findViewById(R.id.tv_offer);

                tvAdviceReserve.setText(mAdviceReserve);
                newOfferTag.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The argument "2" is passed as given to
                        // OverlaysManager.showAdviceBackFromExtendedAdvice.
                        OverlaysManager.showAdviceBackFromExtendedAdvice("2");
                    }
                });

                extBestOffersLl.addView(newOfferTag);

                View dividerView = ((Activity) mContext)
                        .getLayoutInflater().inflate(
                        R.layout.dotted_divider, null, false);
                extBestOffersLl.addView(dividerView);
            }

			publishProgress(extBestOffersLl);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(View... values) {
		super.onProgressUpdate(values);
		// Replaces the previous offers. Nothing is published if doInBackground failed, so the old
		// offers stay.
		mLlBestOffers.removeAllViews();
		mLlBestOffers.addView(values[0]);
	}
}
}
