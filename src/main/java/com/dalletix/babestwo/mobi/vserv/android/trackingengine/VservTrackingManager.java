package com.dalletix.babestwo.mobi.vserv.android.trackingengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;

/**
 * Manager class for Tracking. This starts the whole tracking process.
 * 
 */
public class VservTrackingManager {

	public static Context m_context = null;
	public static String advertiserId = null;
	/**
	 * This stays false until a lookup reports that the user limited ad tracking.
	 */
	private static boolean isLimitAdTrackingEnabled = false;
	public static String disableAndroidIdFallback = "false";
	private static String androidId = null;

	static SharedPreferences preferences;
	public static VservInstallReceiver vservInstallReceiver;

	/**
	 * This method is used to disable & enable the fall back mechanism of Android Id.
	 * @param is_disable true to stop sending the Android Id when no advertising id is available
	 */
	public static  void disableAndroidIdFallbackOnNoAdvertisementId(boolean is_disable) {
		disableAndroidIdFallback = String.valueOf(is_disable);
		Log.i("vservtracker","VservTrackingManager enableAndroidId: " + disableAndroidIdFallback);
	}

	
	/**
	 * This method is used to start the tracking process. This process sets up
	 * the connection with the Google Play and Receivers.
	 */
	@SuppressLint("InlinedApi")
	public static void process(Context context) {

		m_context = context;
		Log.i("vservtracker","VservTrackingManager process initiated");
		// From API 11, MODE_MULTI_PROCESS re-reads values written by another process. Older
		// releases use MODE_PRIVATE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			preferences = context.getSharedPreferences("VservInstallReferrer",
					Context.MODE_MULTI_PROCESS);
		} else  {

			preferences = context.getSharedPreferences("VservInstallReferrer",
					Context.MODE_PRIVATE);
		} 
		// The advertising ID lookup blocks and must not run on the main thread, so both the lookup
		// and the referrer hit run on this worker thread.
		final Thread googleServiceThread = new Thread() {
			@Override
			public void run() {

				Log.i("vservtracker","VservTrackingManager establish connection");

				// advertiserId is static, so once it is set, later calls skip the lookup for the
				// life of the process.
				if(advertiserId == null){
					try {
						// Play Services is reached by reflection so the class loads without it.
						// Any failure is caught below, which leaves advertiserId null.
						Class<?> googlePlayServicesUtilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
						Class[] paramContext = { Context.class };

						Method isGooglePlayServicesAvailableMethod = googlePlayServicesUtilClass.getMethod("isGooglePlayServicesAvailable", paramContext);
						int isGooglePlayServicesAvailableMethodReturnValue = ((Number) isGooglePlayServicesAvailableMethod.invoke(null,m_context)).intValue();
						Class<?> connectionResultClass = Class.forName("com.google.android.gms.common.ConnectionResult");
						Field field = connectionResultClass.getField("SUCCESS");
						int connectionResultSuccessValue = ((Number) field.get(null)).intValue();
						if (isGooglePlayServicesAvailableMethodReturnValue == connectionResultSuccessValue){	
							Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
							Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", paramContext);
							Object advertisingIdInfo = getAdvertisingIdInfoMethod.invoke(null,m_context);
							Class[] noparams = new Class[0] ;						
							Class<?> advertisingIdInfoClass = advertisingIdInfo.getClass();

							Method isLimitAdTrackingEnabledMethod = advertisingIdInfoClass.getMethod("isLimitAdTrackingEnabled",noparams);
							isLimitAdTrackingEnabled = (Boolean) isLimitAdTrackingEnabledMethod.invoke(advertisingIdInfo);
							Log.i("vserv",
									"isLimitAdTrackingEnabled is ====> " + isLimitAdTrackingEnabled);
							if(!isLimitAdTrackingEnabled){
								Method getIdMethod = advertisingIdInfoClass.getMethod("getId",noparams);
								advertiserId = (String) getIdMethod.invoke(advertisingIdInfo);
								if(advertiserId != null){
									Log.d("vserv","Device Advertisement Id: "+advertiserId);
								}else{
									Log.i("google","Cant get ADVID");
								}
							}
							else{
								advertiserId = null;
								Log.i("google","Cant get ADVID");
							}
						}
						else{
							Log.i("google","Cant get ADVID");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}



				}

				if (preferences.contains("referrerUrl")
						&& !TextUtils.isEmpty(preferences.getString("referrerUrl",
							null))) {

						String referrerurl = preferences.getString("referrerUrl",
								null);
						Log.i("vservtracker","VservTrackingManager referrerUrl before ::" + referrerurl);
						// The indexOf check keeps a stored URL that already carries "&advid" from
						// getting a second one.
						if (advertiserId != null && referrerurl.indexOf("&advid") == -1 ) {
							try {
								referrerurl += "&advid="
										+ URLEncoder.encode(advertiserId, "UTF-8");
							} catch (Exception e) {

							}
						}
						else{
							// This branch runs whenever advertiserId is null, and also when the
							// URL already holds "&advid". The default "false" means the Android ID
							// is sent, unless the user limited ad tracking.
							if (disableAndroidIdFallback.equalsIgnoreCase("false") && !isLimitAdTrackingEnabled) {
								try {
										androidId = Settings.Secure.getString(
												m_context.getContentResolver(),
												Settings.Secure.ANDROID_ID);

										// If ANDROID_ID is null, encode throws and the catch
										// leaves the URL without "&aid".
										referrerurl += "&aid=" + URLEncoder.encode(androidId, "UTF-8");
										Log.i("vservtracker","VservTrackingManager Android id: " + androidId);

								} catch (Exception e) {
								}
							}
						}
						Log.i("vservtracker","VservTrackingManager referrerUrl::" + referrerurl);
						// When offline, the hit is dropped, not retried.
						if (isOnline(m_context)) {
							new VservInstallReceiver(context).hitUrl(referrerurl);
						} 

				} else {	
					Log.i("vservtracker","VservTrackingManager else register receiver");
					// A receiver is only created while no referrer broadcast has arrived yet.
					if(!(VservInstallReceiver.onRecieveCalled)){
						vservInstallReceiver = new VservInstallReceiver(context);
					}
				}


			}
		};

		googleServiceThread.start();
		Log.i("vservtracker","VservTrackingManager process initiated end!!!!");
	}

	/**
	 * This method is used to unregister the dynamic receiver. which is
	 * listeneing to install referrer.
	 */
	public static void invalidate() {
		// Nulling the field makes repeated calls do nothing.
		if (vservInstallReceiver != null) {
			vservInstallReceiver.unRegisterReceiver();
			vservInstallReceiver = null;
		}
	}

	/**
	 * To check the network status.
	 */
	public static boolean isOnline(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// A network that is still connecting counts as online.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;

	}
}
