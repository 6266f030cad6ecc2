/*
 * Shows the app's modal dialogs and hands map routes to an external viewer through ACTION_VIEW
 * intents. A shared wait dialog lives in sAd. sOnCompleteListener is rebuilt by each showWait
 * call; it toasts an error code and cancels that wait dialog. The location-error and save-place
 * dialogs fire that listener with ERROR_NOT_FOUND first, so any wait dialog is closed before they
 * open. Each show method casts its Context to Activity and builds no dialog once the activity is
 * finishing.
 */
package ru.quavirix.wannawash.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import ru.quavirix.wannawash.R;
import ru.quavirix.wannawash.WWActivity;

public class AlertDialoger {
	private static final String LOGTAG = "AlertDialoger";
	/**
	 * Set only by updateListener, so it stays null until showWait has run once; callers must
	 * null-check it, as the error dialogs do.
	 */
	public static OnCompleteListener sOnCompleteListener;
	/**
	 * The single wait dialog shared across calls. It stays referenced after it is cancelled, so
	 * showWait checks isShowing and not just null.
	 */
	public static AlertDialog sAd;
	
	public interface OnCompleteListener {
	    void onComplete(int errorType);
	}
	
	/**
	 * Replaces the listener so its toasts use the given context. Exceptions from toasting or
	 * cancelling are printed rather than thrown back to whoever calls onComplete.
	 */
	public static void updateListener(final Context context){
		sOnCompleteListener = new OnCompleteListener() {
		    @Override
		    public void onComplete(int errorType) {
		    	try{
			    	API.toastError(context, errorType);
			    	if(sAd != null){
			    		sAd.cancel();
			    	}
		    	}catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    }
		  };		
	}	
	
	/**
	 * The destination is always markerPosition. With a saved custom place the user picks the
	 * start: the positive button starts at placePosition and the negative one at myLocation.
	 * Without a saved place the route opens from myLocation right away. For example, a
	 * placePosition of (55.75, 37.61) puts saddr=55.75,37.61 in the URL.
	 */
	public static void showRouteDrawerSelector(final Context context, final LatLng markerPosition, final LatLng myLocation, final LatLng placePosition) {
		if(!((Activity) context).isFinishing()){
			Prefs prefs = new Prefs(context);
			if(prefs.isCustomPlaceExist()){
				Log.i(LOGTAG, "Choose from you want do draw route dialog");
				AlertDialog.Builder dialog_build = new AlertDialog.Builder(context);		
		        dialog_build
		                .setMessage(context.getResources().getString(R.string.draw_route_from))
		                .setIcon(R.drawable.ic_launcher)
		                .setTitle(R.string.route)
		                .setPositiveButton(R.string.marked_place, new DialogInterface.OnClickListener() {
		                    @Override
							public void onClick(DialogInterface dialog, int id) {
		                    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+placePosition.latitude+","+placePosition.longitude+"&daddr= +"+markerPosition.latitude+","+markerPosition.longitude));
		                    	context.startActivity(intent);
		                    }
		                })	                
		                .setNegativeButton(R.string.your_location, new DialogInterface.OnClickListener() {
		                    @Override
							public void onClick(DialogInterface dialog, int id) {
		                    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+myLocation.latitude+","+myLocation.longitude+"&daddr= +"+markerPosition.latitude+","+markerPosition.longitude));
		                    	context.startActivity(intent);
		                    }
		                })
		                .show();				
			}
			else{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+myLocation.latitude+","+myLocation.longitude+"&daddr= +"+markerPosition.latitude+","+markerPosition.longitude));
            	context.startActivity(intent);							
			}
		}		
	}	
	
	public static void showLocationTakenError(final Context context){			
		// Reports ERROR_NOT_FOUND and closes any wait dialog before the error dialog opens.
		if(sOnCompleteListener != null){
			sOnCompleteListener.onComplete(API.ERROR_NOT_FOUND);
		}
		
		// The listener call above runs even when the activity is finishing; only the dialog is
		// skipped.
		if(!((Activity) context).isFinishing()){
	        final WWActivity wwActivity = WWActivity.getInstance();	
			Log.i(LOGTAG, "Location taken error");
			AlertDialog.Builder dialog_build = new AlertDialog.Builder(context);		
	        dialog_build
	                .setMessage(context.getResources().getString(R.string.unable_to_get_location))
	                .setCancelable(false)
	                .setIcon(R.drawable.ic_launcher)
	                .setTitle(R.string.try_again)
	                .setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int id) {
	                    	// Showing the wait dialog before reconnecting the location client also
	                    	// rebinds sOnCompleteListener to this context.
	                    	showWait(context, R.string.update_your_location);
	                    	wwActivity.locationClient.connect();                    	
	                    }
	                })
	                .setNeutralButton(R.string.choose_place, new DialogInterface.OnClickListener() {
	                	@Override
						public void onClick(DialogInterface dialog, int id) {
	                		// The hook on the activity is optional; when it is unset, this button
	                		// only closes the dialog.
	                		if(wwActivity.onChangePlaceCallListener != null){
	                			wwActivity.onChangePlaceCallListener.onCall();
	                		}
	                	}	                	
	                })	                
	                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int id) {
	                    	if(wwActivity != null){
	                    		wwActivity.finish();
	                    	}
	                        dialog.cancel();
	                    }
	                })
	                .show();			
		}		
	}		
	
	/**
	 * Fires the listener like showLocationTakenError does, so a pending wait dialog closes first.
	 * Cancel stores refresh-location-on-start as true through Prefs.
	 */
	public static void showSaveCustomPlace(final Context context){			
		if(sOnCompleteListener != null){
			sOnCompleteListener.onComplete(API.ERROR_NOT_FOUND);
		}
		
		if(!((Activity) context).isFinishing()){
			Log.i(LOGTAG, "Location taken error");
			AlertDialog.Builder dialog_build = new AlertDialog.Builder(context);		
	        dialog_build
	                .setMessage(context.getResources().getString(R.string.do_you_want_to_save_custom_place_until_the_next_time_))
	                .setCancelable(false)
	                .setIcon(R.drawable.ic_launcher)
	                .setTitle(R.string.save_)
	                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int id) {
	                    	
	                    }
	                })	                
	                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int id) {                    	
	                    	Prefs prefs = new Prefs(context);
	                    	prefs.setRefreshLocationOnStart(true);
	                    }
	                })
	                .show();			
		}		
	}	
	
	public static void showWait(final Context context, final int title_res_id){
		if(!((Activity) context).isFinishing()){
			// Rebinds the completion listener to this context on every call, even when the
			// existing dialog is kept.
			updateListener(context);
			try {
				// Only one wait dialog exists at a time. If one is already showing, it keeps its
				// original title and title_res_id is ignored.
				if (sAd == null || !sAd.isShowing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
		            builder.setTitle(title_res_id);
		            View view = LayoutInflater.from(context).inflate(R.layout.wait, null);
		            builder.setView(view);
		            sAd = builder.create();
		            sAd.setOnKeyListener(new DialogInterface.OnKeyListener() {
		                @Override
						public boolean onKey(DialogInterface dialog, int keyCode,
		                    KeyEvent event) {
		                	// back closes the app; every key is consumed so the dialog stays
		                	if(keyCode == KeyEvent.KEYCODE_BACK){
		                		WWActivity wwActivity = WWActivity.getInstance();
		                		if(wwActivity != null){
		                			wwActivity.finish();
		                		}
		                	}
		                    return true;
		                }
		            });
		            sAd.show();
				} else {
					Log.i(LOGTAG, "Dialog is showing");
				}
			} catch (NullPointerException e) {
				// A NullPointerException while building or showing the dialog is logged and
				// swallowed, so the caller carries on without a wait dialog.
				Log.e(LOGTAG, "Cant show wait, null");
			}
		}
	}
}
