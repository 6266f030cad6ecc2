/*
 * Switches the single WWActivity between full-screen overlay panels. Each switch closes the
 * current panel with the overlay_close animation and opens the next one inside the onEnd callback
 * handed to the activity's animationManager. Panels are looked up by string key in the static
 * sOverlaysMap, which must already hold every key used, because each lookup is dereferenced
 * directly. Static back-flags, set through the setters before a navigation, decide which panel a
 * later "back" method returns to. showHomeOverlay closes whatever panel is visible, resets map,
 * drawer and menu state through itemsOperations, and brings back the question overlay. showReviews
 * and showFavoriteOverlay register an API listener, then request data and fill lists through async
 * tasks.
 */
package ru.quavirix.wannawash.utils.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavirix.wannawash.R;
import ru.quavirix.wannawash.WWActivity;
import ru.quavirix.wannawash.library.API;

public class OverlaysManager
{

	/**
	 * Tag passed to Log.i when the home overlay is shown.
	 */
	private final static String LOGTAG = "OverlaysManager";
	
	/**
	 * Maps a panel name to its container. Keys starting with "ll" are read through getLl() and the
	 * two "rl" keys through getRl(). The map is never created here, so it must be assigned and
	 * filled elsewhere before any method in this class runs; a null map or a missing key ends in a
	 * NullPointerException.
	 */
	public static HashMap<String, OverlayViewContainer> sOverlaysMap;

	// Constants
	public final static int FLAG_BACK_TO_WASHER = 0;
	/**
	 * Flag values are matched by ==. A given back method only reacts to its own subset: detail
	 * info uses WASHER and REVIEWS, write-review uses WASHER, REVIEW_CHAT and ADVICE, and the
	 * other sets are listed at those methods.
	 */
	public final static int FLAG_BACK_TO_REVIEWS = 1;
	public final static int FLAG_BACK_TO_REVIEW_CHAT = 2;
	public final static int FLAG_BACK_TO_ADVICE = 3;
	public final static int FLAG_BACK_TO_WASHERS_SERVICED = 4;
	public final static int FLAG_BACK_TO_EXTENDED_ADVICE = 5;
	public final static int FLAG_BACK_TO_CUSTOM_WASHES = 6;
	public final static int FLAG_BACK_TO_CUSTOM_WASHER = 7;
	/**
	 * -1 routes showBackFromWasher and showBackFromReviewChat to showHomeOverlay.
	 */
	public final static int FLAG_BACK_TO_HOME = -1;

	// Detail info types
	public final static int TYPE_DETAIL_SERVICES = 1;
	/**
	 * For TYPE_DETAIL_SERVICES, showDetailServices shows the first description; for
	 * TYPE_DETAIL_REVIEWS it hides it. Any other value leaves that view as it was.
	 */
	public final static int TYPE_DETAIL_REVIEWS = 2;

	/**
	 * All four flags start at 0, which equals FLAG_BACK_TO_WASHER. A flag keeps its value until
	 * its setter is called again, so a back method that runs without a fresh setter call routes by
	 * the last value stored.
	 */
	private static int mBackFromDetailInfoFlag = 0, mBackFromWriteReviewFlag = 0, mBackFromWasherChat = 0, mBackFromWasher = 0;
	/**
	 * Only read when leaving the review chat with FLAG_BACK_TO_CUSTOM_WASHER, where it is passed
	 * to showWasher. It stays null until setCustomWasher is called.
	 */
	private static JSONObject mCustomWasher;

	public static void setCustomWasher(JSONObject jsonWasher)
	{
		mCustomWasher = jsonWasher;
	}

	/**
	 * Read by backFromDetailInfo; only 0 (washer) and 1 (reviews) lead anywhere there.
	 */
	public static void setBackFromDetailInfoFlag(int flag)
	{
		mBackFromDetailInfoFlag = flag;
	}

	/**
	 * Read by the no-argument backFromWriteReview.
	 */
	public static void setBackFromWriteReviewFlag(int flag)
	{
		mBackFromWriteReviewFlag = flag;
	}

	/**
	 * Read by showBackFromReviewChat once the chat overlay has closed.
	 */
	public static void setBackFromWasherReviewChatFlag(int flag)
	{
		mBackFromWasherChat = flag;
	}

	/**
	 * Read by showBackFromWasher. The default 0 matches none of its branches, so the washer panel
	 * then closes without opening anything.
	 */
	public static void setBackFromWasherFlag(int flag)
	{
		mBackFromWasher = flag;
	}

	/**
	 * Acts only while the detail-info panel is visible, so repeated back presses after it has gone
	 * do nothing. Flag values other than washer or reviews also do nothing.
	 */
	public static void backFromDetailInfo()
	{
		final WWActivity wwActivity = WWActivity.getInstance();
		
		if(mBackFromDetailInfoFlag == FLAG_BACK_TO_WASHER)
		{
			if(sOverlaysMap.get( "llDetailInfoOverlay" ).getLl().getVisibility() == View.VISIBLE)
			{
				// Opening the target panel from onEnd chains the two animations, so the old panel
				// finishes leaving before the new one enters.
				wwActivity.animationManager.close( sOverlaysMap.get( "llDetailInfoOverlay" ).getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close), 
					new AnimationManager.OnEventEndListener()
				{
					@Override
					public void onEnd()
					{
						wwActivity.animationManager.open(OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl(),
								AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
					}
				});
			}
		}
		else if(mBackFromDetailInfoFlag == FLAG_BACK_TO_REVIEWS)
		{
			if(sOverlaysMap.get( "llDetailInfoOverlay" ).getLl().getVisibility() == View.VISIBLE)
			{
				wwActivity.animationManager.close( sOverlaysMap.get( "llDetailInfoOverlay" ).getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
					new AnimationManager.OnEventEndListener()
				{
					@Override
					public void onEnd()
					{
						wwActivity.animationManager.open(OverlaysManager.sOverlaysMap.get("llReviewsOverlay").getLl(),
								AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
					}
				});
			}
		}
	}

	/**
	 * The washer panel is closed without a visibility check. Every route runs after that close, in
	 * its onEnd.
	 */
	public static void showBackFromWasher()
	{
		final WWActivity wwActivity = WWActivity.getInstance();

		wwActivity.animationManager.close(sOverlaysMap.get("llWasherOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
			new AnimationManager.OnEventEndListener()
		{
			@Override
			public void onEnd()
			{
				// menuShell can still be null if no options menu has been built. Clearing it lets
				// each target rebuild its own menu items.
				if (wwActivity.menuShell != null)
				{
					wwActivity.menuShell.clear();
				}
				if (mBackFromWasher == FLAG_BACK_TO_ADVICE)
				{
					wwActivity.showAdvice("2");
				}
				else if (mBackFromWasher == FLAG_BACK_TO_WASHERS_SERVICED)
				{
					// Restores the city title and the marker click listener on the map before the
					// serviced-washers list comes back, and collapses the sliding panel.
					wwActivity.getSupportActionBar().setTitle(wwActivity.prefs.getLastCityName());
					wwActivity.map.setOnMarkerClickListener(wwActivity.listenersManager.markerListener);
					wwActivity.slidingPanel.collapsePane();
					wwActivity.animationManager.open(OverlaysManager.sOverlaysMap.get("llWashersServicedOverlay").getLl(),
							AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open),
							new AnimationManager.OnEventEndListener()
							{
								@Override
								public void onEnd()
								{
									// The list is only redrawn when currentWashersServiced was
									// kept. If it is null, the overlay reopens with whatever views
									// it already holds.
									if(wwActivity.currentWashersServiced != null)
									{
										wwActivity.asyncTagAdders.showWasherServiced(wwActivity, wwActivity.map, sOverlaysMap.get( "llWashersServicedOverlay" ).getLl(),
												wwActivity.currentWashersServiced);
									}
								}
							});
				}
				else if (mBackFromWasher == FLAG_BACK_TO_EXTENDED_ADVICE)
				{
					wwActivity.animationManager.open(OverlaysManager.sOverlaysMap.get("llExtendedAdviceOverlay").getLl(),
							AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
				}
				else if (mBackFromWasher == FLAG_BACK_TO_CUSTOM_WASHES)
				{
					// Mode 1 restores search and mode 0 restores favorites. Any other value only
					// reopens the custom washes panel, leaving the title and menu unchanged.
					if(wwActivity.customWasherListMode == 1)
					{
						wwActivity.getSupportActionBar().setTitle(wwActivity.getString(R.string.search_washer));
						wwActivity.searchMode = 1;
						wwActivity.showMenu = WWActivity.MENU_SHOW_SEARCH;
						// onCreateOptionsMenu is called directly with the stored menu to rebuild
						// it. showMenu and searchMode must be assigned first, because the rebuild
						// reads them.
						wwActivity.onCreateOptionsMenu(wwActivity.menuShell);
					}
					else if(wwActivity.customWasherListMode == 0)
					{
						wwActivity.getSupportActionBar().setTitle(wwActivity.getString(R.string.favorite_washes));
						wwActivity.clickFavorites(null);
					}
					wwActivity.animationManager.open(OverlaysManager.sOverlaysMap.get("llCustomWashesOverlay").getLl(),
							AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
					// Hides the map behind the list. Padding is reset to zero before the view
					// becomes invisible, and the map_hide animation is attached to it.
					if(wwActivity.mapFragment.getView().getVisibility() == View.VISIBLE)
					{
						Animation anim = AnimationUtils.loadAnimation(wwActivity, R.anim.map_hide);
						wwActivity.map.setPadding(0, 0, 0, 0);
						wwActivity.mapFragment.getView().setVisibility(View.INVISIBLE);
						wwActivity.mapFragment.getView().setAnimation(anim);
					}
				}
				else if(mBackFromWasher == FLAG_BACK_TO_HOME)
				{
					showHomeOverlay();
				}

			}
		});
	}

	/**
	 * Delegates using the flag stored by setBackFromWriteReviewFlag; the int overload lets a
	 * caller supply the target directly.
	 */
	public static void backFromWriteReview()
	{
		backFromWriteReview(mBackFromWriteReviewFlag);
	}

	/**
	 * The menu is switched to favorite mode and rebuilt before routing, whatever the flag. For
	 * values other than washer, review chat or advice, this menu change is all that happens and
	 * the write-review panel stays open.
	 */
	public static void backFromWriteReview(int backFromFlag)
	{
		final WWActivity wwActivity = WWActivity.getInstance();

		wwActivity.showMenu = WWActivity.MENU_SHOW_FAVORITE;
		wwActivity.onCreateOptionsMenu(wwActivity.menuShell);
		if (backFromFlag == FLAG_BACK_TO_WASHER)
		{
			wwActivity.animationManager.close(sOverlaysMap.get("llWriteReviewOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener()
			{
				@Override
				public void onEnd()
				{
					wwActivity.animationManager.open(OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl(),
							AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
				}
			});
		}
		else if (backFromFlag == FLAG_BACK_TO_REVIEW_CHAT)
		{
			wwActivity.animationManager.close(sOverlaysMap.get("llWriteReviewOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener()
			{
				@Override
				public void onEnd()
				{
					// The chat reopens only if the API still holds the response to the last posted
					// review. If it does not, the write-review panel closes and nothing replaces
					// it.
					if (API.getLastPostReviewResponse() != null)
					{
						showReviewChat(API.getLastPostReviewResponse());
					}
				}
			});
		}
		else if (backFromFlag == FLAG_BACK_TO_ADVICE)
		{
			wwActivity.animationManager.close(sOverlaysMap.get("llWriteReviewOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener()
			{
				@Override
				public void onEnd()
				{
					wwActivity.showAdvice("2");
				}
			});
		}
	}

	/**
	 * Unconditional close of the reviews panel followed by reopening the washer panel.
	 */
	public static void showWasherBackFromReviews()
	{
		final WWActivity wwActivity = WWActivity.getInstance();

		wwActivity.animationManager.close(sOverlaysMap.get("llReviewsOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
			new AnimationManager.OnEventEndListener()
		{
			@Override
			public void onEnd()
			{
				wwActivity.animationManager.open(OverlaysManager.sOverlaysMap.get("llWasherOverlay").getLl(),
						AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
			}
		});
	}

	/**
	 * Leaves the serviced-washers list for the services picker. It hides the map if shown, calls
	 * reestablishUsable on servicesShell, switches the menu to accept mode and collapses the
	 * panel, all before the services panel opens.
	 */
	public static void showServicesBackFromWasherServices()
	{
		final WWActivity wwActivity = WWActivity.getInstance();

		wwActivity.animationManager.close( sOverlaysMap.get( "llWashersServicedOverlay" ).getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
			new AnimationManager.OnEventEndListener()
		{
			@Override
			public void onEnd()
			{
				if(wwActivity.mapFragment.getView().getVisibility() == View.VISIBLE)
				{
					wwActivity.mapFragment.getView().setVisibility(View.INVISIBLE);
					wwActivity.mapFragment.getView().setAnimation(AnimationUtils.loadAnimation(wwActivity, R.anim.map_hide));
				}
				wwActivity.servicesShell.reestablishUsable();
				wwActivity.showMenu = WWActivity.MENU_SHOW_ACCEPT;
				wwActivity.onCreateOptionsMenu(wwActivity.menuShell);
				wwActivity.slidingPanel.collapsePane();
				wwActivity.animationManager.open(OverlaysManager.sOverlaysMap.get( "llServicesOverlay" ).getLl(),
						AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
			}
		});
	}

	/**
	 * The advice screen is shown through the activity only after the services panel has finished
	 * closing.
	 */
	public static void showAdviceBackFromServices()
	{
		final WWActivity wwActivity = WWActivity.getInstance();
		
		wwActivity.animationManager.close( sOverlaysMap.get( "llServicesOverlay" ).getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
			new AnimationManager.OnEventEndListener()
		{
			@Override
			public void onEnd()
			{
				wwActivity.showAdvice("2");
			}
		});
	}

	/**
	 * tabId is captured by the callback and handed unchanged to showAdvice, so the caller picks
	 * the advice tab to return to.
	 */
	public static void showAdviceBackFromExtendedAdvice(final String tabId)
	{
		final WWActivity wwActivity = WWActivity.getInstance();

		wwActivity.animationManager.close(sOverlaysMap.get("llExtendedAdviceOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
			new AnimationManager.OnEventEndListener()
		{
			@Override
			public void onEnd()
			{
				wwActivity.showAdvice(tabId);
			}
		});
	}

	/**
	 * Acts only while the chat panel, a relative layout read through getRl(), is visible. Flag
	 * values other than reviews, custom washer or home just close it.
	 */
	public static void showBackFromReviewChat()
	{
		final WWActivity wwActivity = WWActivity.getInstance();

		if (sOverlaysMap.get( "rlReviewChatOverlay" ).getRl().getVisibility() == View.VISIBLE)
		{
			wwActivity.animationManager.close(sOverlaysMap.get("rlReviewChatOverlay").getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener()
			{
				@Override
				public void onEnd()
				{
					if (mBackFromWasherChat == FLAG_BACK_TO_REVIEWS)
					{
						wwActivity.animationManager.open(OverlaysManager.sOverlaysMap.get("llReviewsOverlay").getLl(),
								AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
						// The reviews panel opens immediately and showReviews refetches its
						// contents. When the response arrives, the list is emptied and rebuilt.
						showReviews();
					}
					else if (mBackFromWasherChat == FLAG_BACK_TO_CUSTOM_WASHER)
					{
						wwActivity.showWasher(mCustomWasher);
					}
					else if(mBackFromWasherChat == FLAG_BACK_TO_HOME)
					{
						showHomeOverlay();
					}
				}
			});
		}
	}

	/**
	 * Before deciding what to close, this marks servicesShell in use, drops the searched-washes
	 * listener, closes the drawer if open and makes the sliding panel visible if it was GONE.
	 */
	@SuppressLint("ResourceAsColor")
	public static void showHomeOverlay()
	{
		Log.i(LOGTAG, "Show home overlay");

		final WWActivity wwActivity = WWActivity.getInstance();

		wwActivity.servicesShell.use();
		// Passing null detaches whatever searched-washes listener was set earlier.
		wwActivity.api.setOnSearchedWashesTakenListener(null);

		if(wwActivity.drawer.isDrawerOpen(wwActivity.llDrawer))
		{
			wwActivity.drawer.closeDrawer(wwActivity.llDrawer);
		}

		if(wwActivity.rlSlidingUpPanel.getVisibility() == View.GONE)
		{
			wwActivity.rlSlidingUpPanel.setVisibility(View.VISIBLE);
		}

		// This block runs only when the question overlay is INVISIBLE. If it is GONE or VISIBLE,
		// only the web, custom washes and settings checks further down can act.
		if( sOverlaysMap.get("rlQuestionOverlay").getRl().getVisibility() == View.INVISIBLE )
		{
			// If none of these twelve panels is visible there is nothing to animate out, so the
			// items are reset and the question overlay opens at once.
			if( sOverlaysMap.get( "llAdviceOverlay" ).getLl().getVisibility() != View.VISIBLE
					&& sOverlaysMap.get( "llWasherOverlay" ).getLl().getVisibility() != View.VISIBLE
					&& sOverlaysMap.get( "llWriteReviewOverlay" ).getLl().getVisibility() != View.VISIBLE
					&& sOverlaysMap.get( "llReviewsOverlay" ).getLl().getVisibility() != View.VISIBLE
					&& sOverlaysMap.get( "llServicesOverlay" ).getLl().getVisibility() != View.VISIBLE
					&& sOverlaysMap.get( "llWashersServicedOverlay" ).getLl().getVisibility() != View.VISIBLE
					&& sOverlaysMap.get( "llExtendedAdviceOverlay" ).getLl().getVisibility() != View.VISIBLE
					&& sOverlaysMap.get( "llWebOverlay" ).getLl().getVisibility() != View.VISIBLE
					&& sOverlaysMap.get( "llAppSettingsOverlay" ).getLl().getVisibility() != View.VISIBLE
					&& sOverlaysMap.get( "llDetailInfoOverlay" ).getLl().getVisibility() != View.VISIBLE
					&& sOverlaysMap.get( "rlReviewChatOverlay" ).getRl().getVisibility() != View.VISIBLE
					&& sOverlaysMap.get( "llCustomWashesOverlay" ).getLl().getVisibility() != View.VISIBLE )
			{
				itemsOperations();
				wwActivity.animationManager.open( sOverlaysMap.get( "rlQuestionOverlay" ).getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null );
			}

			if( sOverlaysMap.get( "llAdviceOverlay" ).getLl().getVisibility() == View.VISIBLE )
			{
				// Each branch below follows one pattern: close that panel, then in onEnd reset
				// items and open the question overlay. If several panels are visible, each close
				// triggers its own open call.
				wwActivity.animationManager.close(sOverlaysMap.get("llAdviceOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
					new AnimationManager.OnEventEndListener()
				{
					@Override
					public void onEnd()
					{
						itemsOperations();
						wwActivity.animationManager.open(OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl(),
								AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
					}
				} );
			}

			if( sOverlaysMap.get( "llWasherOverlay" ).getLl().getVisibility() == View.VISIBLE )
			{
				wwActivity.animationManager.close( sOverlaysMap.get( "llWasherOverlay" ).getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close), 
					new AnimationManager.OnEventEndListener() 
				{
					@Override
					public void onEnd()
					{
						itemsOperations();
						wwActivity.animationManager.open(OverlaysManager.sOverlaysMap.get("rlQuestionOverlay").getRl(),
								AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
					}
				} );
			}

			if(sOverlaysMap.get("llWriteReviewOverlay").getLl().getVisibility() == View.VISIBLE )
			{
				wwActivity.animationManager.close(sOverlaysMap.get("llWriteReviewOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
					new AnimationManager.OnEventEndListener()
				{
					@Override
					public void onEnd()
					{
						itemsOperations();
						wwActivity.animationManager.open( sOverlaysMap.get( "rlQuestionOverlay" ).getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open),
								null );
					}
				} );
			}

			if(sOverlaysMap.get("llReviewsOverlay").getLl().getVisibility() == View.VISIBLE )
			{
				wwActivity.animationManager.close(sOverlaysMap.get("llReviewsOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
					new AnimationManager.OnEventEndListener()
				{
					@Override
					public void onEnd()
					{
						itemsOperations();
						wwActivity.animationManager.open( sOverlaysMap.get( "rlQuestionOverlay" ).getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open),
								null );
					}
				} );
			}

			if(sOverlaysMap.get("llServicesOverlay").getLl().getVisibility() == View.VISIBLE )
			{
				wwActivity.animationManager.close(sOverlaysMap.get("llServicesOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
					new AnimationManager.OnEventEndListener()
				{
					@Override
					public void onEnd()
					{
						itemsOperations();
						wwActivity.animationManager.open( sOverlaysMap.get( "rlQuestionOverlay" ).getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open),
								null );
					}
				} );
			}

			if(sOverlaysMap.get("llWashersServicedOverlay").getLl().getVisibility() == View.VISIBLE )
			{
				wwActivity.animationManager.close(sOverlaysMap.get("llWashersServicedOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
					new AnimationManager.OnEventEndListener()
				{
					@Override
					public void onEnd()
					{
						itemsOperations();
						wwActivity.animationManager.open( sOverlaysMap.get( "rlQuestionOverlay" ).getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open),
								null );
					}
				} );
			}

			if(sOverlaysMap.get("llExtendedAdviceOverlay").getLl().getVisibility() == View.VISIBLE )
			{
				wwActivity.animationManager.close(sOverlaysMap.get("llExtendedAdviceOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
						new AnimationManager.OnEventEndListener()
				{
					@Override
					public void onEnd()
					{
						itemsOperations();
						wwActivity.animationManager.open( sOverlaysMap.get( "rlQuestionOverlay" ).getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open),
								null );
					}
				} );
			}

			if( sOverlaysMap.get( "llDetailInfoOverlay" ).getLl().getVisibility() == View.VISIBLE )
			{
				wwActivity.animationManager.close( sOverlaysMap.get( "llDetailInfoOverlay" ).getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
					new AnimationManager.OnEventEndListener()
				{
					@Override
					public void onEnd()
					{
						itemsOperations();
						wwActivity.animationManager.open( sOverlaysMap.get( "rlQuestionOverlay" ).getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open),
								null );
					}
				} );
			}

			if( sOverlaysMap.get( "rlReviewChatOverlay" ).getRl().getVisibility() == View.VISIBLE )
			{
				wwActivity.animationManager.close( sOverlaysMap.get( "rlReviewChatOverlay" ).getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
					new AnimationManager.OnEventEndListener()
				{
					@Override
					public void onEnd()
					{
						itemsOperations();
						wwActivity.animationManager.open( sOverlaysMap.get( "rlQuestionOverlay" ).getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open),
								null );
					}
				} );
			}
		}


		// Unlike the other branches, closing the web panel only resets items and does not open the
		// question overlay.
		if( sOverlaysMap.get( "llWebOverlay" ).getLl().getVisibility() == View.VISIBLE )
		{
			wwActivity.animationManager.close(sOverlaysMap.get("llWebOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener()
			{
				@Override
				public void onEnd()
				{
					itemsOperations();
				}
			});
		}

		// The custom washes panel is checked outside the INVISIBLE test, so it closes and the
		// question overlay is opened whatever state the question overlay was in.
		if( sOverlaysMap.get( "llCustomWashesOverlay" ).getLl().getVisibility() == View.VISIBLE )
		{
			wwActivity.animationManager.close(sOverlaysMap.get("llCustomWashesOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener()
			{
				@Override
				public void onEnd()
				{
					itemsOperations();
					wwActivity.animationManager.open( sOverlaysMap.get( "rlQuestionOverlay" ).getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open),
							null );
				}
			});
		}

		// The settings panel is handled the same way as custom washes, independent of the question
		// overlay's state.
		if( sOverlaysMap.get( "llAppSettingsOverlay" ).getLl().getVisibility() == View.VISIBLE )
		{
			wwActivity.animationManager.close(sOverlaysMap.get("llAppSettingsOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener()
			{
				@Override
				public void onEnd()
				{
					itemsOperations();
					wwActivity.animationManager.open( sOverlaysMap.get( "rlQuestionOverlay" ).getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open),
							null );
				}
			});
		}
	}

	/**
	 * Returns the activity's controls to home mode. When a map exists, it shows the city title,
	 * detaches map-click and info-window listeners, restores the marker listener and unlocks the
	 * drawer with its indicator. The menu is cleared even when the map is null.
	 */
	private static void itemsOperations()
	{
		final WWActivity wwActivity = WWActivity.getInstance();

		// items manipulation
		if(wwActivity.map != null)
		{
			wwActivity.getSupportActionBar().setTitle(wwActivity.prefs.getLastCityName());
			wwActivity.map.setOnMapClickListener(null);
			wwActivity.map.setOnInfoWindowClickListener(null);
			wwActivity.map.setOnMarkerClickListener(wwActivity.listenersManager.markerListener);
			wwActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			wwActivity.drawerToggle.setDrawerIndicatorEnabled(true);
			if(wwActivity.mapFragment.getView().getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(wwActivity, R.anim.map_hide);
				wwActivity.mapFragment.getView().setVisibility(View.INVISIBLE);
				wwActivity.mapFragment.getView().setAnimation(anim);
				// The tab host goes back to tab 0 only when the map had been visible.
				wwActivity.tabHost.setCurrentTab(0);
			}
		}
		if(wwActivity.menuShell != null) wwActivity.menuShell.clear();
	}
	
	/**
	 * Closes whichever panel the caller passes in, then fills the detail-info panel. The caller
	 * records where "back" should lead with setBackFromDetailInfoFlag. Example: detailType 2 hides
	 * the first description and ignores desc1, while title and desc2 are always written.
	 */
	public static void showDetailServices(final int detailType, LinearLayout llFromLayout, final String title, final String desc1, final String desc2)
	{
		final WWActivity wwActivity = WWActivity.getInstance();
		
		wwActivity.animationManager.close( llFromLayout, AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
			new AnimationManager.OnEventEndListener()
		{
			@Override
			public void onEnd()
			{
				wwActivity.slidingPanel.collapsePane();

				// The views are looked up inside the detail-info panel on every call. If an id is
				// not found there, findViewById returns null and setText throws inside the
				// animation callback.
				TextView tvTitle = (TextView) OverlaysManager.sOverlaysMap.get( "llDetailInfoOverlay" ).getLl().findViewById( R.id.tv_title );
				TextView tvDesc1 = (TextView) OverlaysManager.sOverlaysMap.get( "llDetailInfoOverlay" ).getLl().findViewById( R.id.tv_description_1 );
				TextView tvDesc2 = (TextView) OverlaysManager.sOverlaysMap.get( "llDetailInfoOverlay" ).getLl().findViewById( R.id.tv_description_2 );

				tvTitle.setText(title);
				tvDesc2.setText(desc2);
				if(detailType == TYPE_DETAIL_REVIEWS)
				{
					tvDesc1.setVisibility(View.GONE);
				}
				else if(detailType == TYPE_DETAIL_SERVICES)
				{
					tvDesc1.setVisibility(View.VISIBLE);
					tvDesc1.setText(desc1);
				}
				wwActivity.animationManager.open(OverlaysManager.sOverlaysMap.get("llDetailInfoOverlay").getLl(),
						AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
			}
		});
	}
	
	/**
	 * The chat panel is opened before its content is prepared. If parsing fails, the exception is
	 * only printed, and the panel stays open with its earlier button state and messages.
	 */
	public static void showReviewChat(JSONObject jsonReview)
	{
		final WWActivity wwActivity = WWActivity.getInstance();

		wwActivity.animationManager.open(sOverlaysMap.get("rlReviewChatOverlay").getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null );

    	try {
			Button btnAnswer = (Button) wwActivity.findViewById(R.id.btn_send_answer);
			// org.json's getString turns a boolean true into "true" and a number 1 into "1", so
			// both encodings of the author flag show the answer button.
			if(jsonReview.getString("isAuthor").equals("1") ||
			   jsonReview.getString("isAuthor").equals("true"))
			{
				btnAnswer.setVisibility(View.VISIBLE);
			}
			else
			{
				btnAnswer.setVisibility(View.GONE);
			}
			// ReviewChatTagsTask is an inner class of asyncTagAdders, so it is built on that
			// instance. It receives the scroll view that hosts the chat list and the "chat" array
			// to render.
			wwActivity.asyncTagAdders.new ReviewChatTagsTask(wwActivity, ((ScrollView) wwActivity.findViewById(R.id.sc_review_chat_list)))
					.execute(jsonReview.getJSONArray("chat"));
		}
		catch (Exception e)
    	{
    		e.printStackTrace();
    	}
	}

	/**
	 * Panels are tested in order: reviews, then washer, then chat. Only the first visible one is
	 * replaced by the write-review panel, and if none is visible nothing happens. The return
	 * target is not set here; backFromWriteReview uses what setBackFromWriteReviewFlag stored.
	 */
	public static void showWriteReview()
	{
		final WWActivity wwActivity = WWActivity.getInstance();

		if(sOverlaysMap.get("llReviewsOverlay").getLl().getVisibility() == View.VISIBLE )
		{
			wwActivity.animationManager.close(sOverlaysMap.get("llReviewsOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener()
			{
				@Override
				public void onEnd()
				{
					wwActivity.animationManager.open(sOverlaysMap.get("llWriteReviewOverlay").getLl(),
							AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
				}
			});
		}
		else if(sOverlaysMap.get("llWasherOverlay").getLl().getVisibility() == View.VISIBLE )
		{
			wwActivity.animationManager.close(sOverlaysMap.get("llWasherOverlay").getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener()
			{
				@Override
				public void onEnd()
				{
					wwActivity.animationManager.open(sOverlaysMap.get("llWriteReviewOverlay").getLl(),
							AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open), null);
				}
			});
		}
		else if(sOverlaysMap.get("rlReviewChatOverlay").getRl().getVisibility() == View.VISIBLE )
		{
			wwActivity.animationManager.close(sOverlaysMap.get("rlReviewChatOverlay").getRl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_close),
				new AnimationManager.OnEventEndListener()
			{
				@Override
				public void onEnd()
				{
					wwActivity.animationManager.open( sOverlaysMap.get( "llWriteReviewOverlay" ).getLl(), AnimationUtils.loadAnimation(wwActivity, R.anim.overlay_open),
							null );
				}
			});
		}
	}
	
	/*
	 * Show reviews
	 */
	public static void showReviews()
	{
		// The listener is registered before the request below, so it is in place when the reviews
		// for currentCarWasherId come back.
		final WWActivity wwActivity = WWActivity.getInstance();

		wwActivity.api.setOnReviewsTakenListener(new API.OnReviewsTakenListener()
		{
			@Override
			public void onTaken(final JSONObject json)
			{
				try {
					// The list is emptied before any field is parsed. A response missing "rating"
					// therefore leaves an empty list, then shows the toast and goes home.
					wwActivity.tlReviewsList.removeAllViews();
					// The same rating value is cast to byte for both the reviews-panel and
					// washer-panel rate controllers; for example 4 arrives as 4 in each.
					wwActivity.washerReviewsRateController.setRate((byte) json.getInt("rating"));
					wwActivity.washerRateController.setRate((byte) json.getInt("rating"));
					JSONArray array = json.getJSONArray("Dictionary");
					// One ReviewTask is started per element of the "Dictionary" array, each adding
					// to tlReviewsList.
					for (int i = 0; i != array.length(); i++) {
						wwActivity.asyncTagAdders.new ReviewTask(wwActivity, wwActivity.tlReviewsList)
								.execute(array.getJSONObject(i));
					}
				}
				catch (Exception e)
				{
					// A parse failure is reported with a toast and the app falls back to the home
					// overlay.
					e.printStackTrace();
					Toast.makeText(wwActivity, "JSON parse error", Toast.LENGTH_SHORT).show();
					showHomeOverlay();
				}
			}
		});
		// Issued after the listener is set; the listener above handles the result.
		wwActivity.api.getJSONArrayReviews(wwActivity, wwActivity.currentCarWasherId);
	}
	
	/**
	 * Fills the custom washes list but does not open its panel. context is passed to each
	 * CarwashTagTask, while toasts use the activity.
	 */
	public static void showFavoriteOverlay(final Context context)
	{
		final WWActivity wwActivity = WWActivity.getInstance();

		wwActivity.api.setOnFavoritesTakenListener(new API.OnFavoritesTakenListener()
		{
			@Override
			public void onTaken(final JSONObject jsonResponse)
			{
				try
				{
					JSONArray washesArray = jsonResponse.getJSONArray("carWashes");
					// The old list is removed only after "carWashes" has been read. If that key is
					// missing, the previous entries stay and the error path goes home.
					wwActivity.llCustomWashesList.removeAllViews();
					for(int i = 0; i != washesArray.length(); i++)
					{
						// A status of "1" is drawn with the orange text colour and any other
						// status with blue. The colour resource id travels to the task in a second
						// JSONObject under "text_color".
						if(washesArray.getJSONObject(i).getString("status").equals("1"))
						{
							wwActivity.asyncTagAdders.new CarwashTagTask(context, wwActivity.llCustomWashesList ).execute(washesArray.getJSONObject(i),
								new JSONObject().put("text_color", R.color.base_text_orange));
						}
						else
						{
							wwActivity.asyncTagAdders.new CarwashTagTask(context, wwActivity.llCustomWashesList ).execute(washesArray.getJSONObject(i),
								new JSONObject().put("text_color", R.color.base_text_blue));
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(wwActivity, "JSON parse error", Toast.LENGTH_SHORT).show();
					showHomeOverlay();
				}
			}
		});
		// Requested after the favorites listener is registered, so the response reaches the code
		// above.
		wwActivity.api.getFavorites(wwActivity);
	}
}
