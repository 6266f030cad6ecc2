/*
 * Derives one device identifier per process and persists it through Prefs. The constructor does
 * all the work and stores the result in the static uuid. It uses double-checked locking on the
 * class with a volatile field, so concurrent constructions compute the value once. A stored id is
 * reused; otherwise the telephony device id, Wi-Fi MAC and ANDROID_ID are hashed into a UUID, with
 * a random one as the fallback. The result is written back, so later processes read it from Prefs
 * instead of recomputing it.
 */
package ru.quavirix.wannawash.library;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceUuidFactory {
    protected static volatile UUID uuid;
    
    public DeviceUuidFactory(Context context){
		if (uuid == null) {
		    synchronized (DeviceUuidFactory.class) {
		        if (uuid == null) {
		    		Prefs prefs = new Prefs(context);		        	
		        	final String id = prefs.getDeviceId();
		            if (id != null) {
		                // UUID.fromString throws IllegalArgumentException if the stored string is
		                // malformed.
		                uuid = UUID.fromString(id);
		            } else {
		            	String tmDevice, androidId, wmMac;
		                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		                try {
		                	tmDevice = tm.getDeviceId();
		                } catch (Exception e) {
		                	tmDevice = "";
		                }          

	                	try {
	                		wmMac = wm.getConnectionInfo().getMacAddress();
	       	            } catch (Exception e) {
	       	            	wmMac = "";
	       	            }		                
		                
		                try {
		                	androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		                } catch (Exception e) {
		                	androidId = "";
		                }
		                // A failed lookup yields an empty string, not null, so the random branch
		                // is reached only when all three lookups return null.
		                if(tmDevice == null && wmMac == null && androidId == null){
		                	uuid = UUID.randomUUID();
		                }else{
		                	if(tmDevice == null){
		                		tmDevice = "";
		                	}
		                	if(wmMac == null){
		                		wmMac = "";
		                	}		                	
		                	if(androidId == null){
		                		androidId = "";
		                	}		                	
		                	// The high 64 bits are androidId.hashCode() sign-extended. The low 64
		                	// bits hold the tmDevice hash in the top half and the wmMac hash in
		                	// the bottom half. The mask stops sign extension: a wmMac hash of -1
		                	// becomes 0x00000000FFFFFFFF, so with a tmDevice hash of 1 the low
		                	// bits are 0x00000001FFFFFFFF.
		                	uuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (wmMac.hashCode() & 0xffffffffL)); 
		                }
		                prefs.setDeviceId(uuid.toString());
		            }
		        }
		    }
		}
    }

}
