/*
 * Runs as a gateway activity around the app's launch and exit. It builds a string config bundle,
 * walks the user through optional gating screens (trial or purchase, donation, reward, terms),
 * starts the enabled analytics and crash libraries, shows a start ad and then opens
 * SplashActivity. The field currentInstance steers the flow. In START the path is onCreate,
 * myOnCreate, an optional SmartRewardManager, decideServiceFlow, at most one gating activity whose
 * result comes back through onActivityResult, and then initVservServices. After that, onResume and
 * myOnResume either show the start ad or switch to END and launch the app. When keepInstanceAlive
 * holds, the instance stays under the app with the back key swallowed; resuming in END, it shows
 * the exit ad and then Apptentive or AppRater, and finish closes the sessions.
 */
package com.dalletix.babestwo.mobi.vserv.android.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.appsflyer.AppsFlyerLib;
import com.apptentive.android.sdk.Apptentive;
import com.apsalar.sdk.Apsalar;
import com.bugsense.trace.BugSenseHandler;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.dalletix.babestwo.SplashActivity;
import com.dalletix.babestwo.mobi.vserv.android.ads.AdOrientation;
import com.dalletix.babestwo.mobi.vserv.android.ads.AdPosition;
import com.dalletix.babestwo.mobi.vserv.android.ads.VservAd;
import com.dalletix.babestwo.mobi.vserv.android.ads.VservController;
import com.dalletix.babestwo.mobi.vserv.android.ads.VservManager;
import com.dalletix.babestwo.mobi.vserv.android.donate.DonationActivity;
import com.dalletix.babestwo.mobi.vserv.android.trackingengine.VservTrackingManager;
import com.dalletix.babestwo.mobi.vserv.android.tryAndBuy.TryAndBuyManagerActivity;
import com.mobileapptracker.MobileAppTracker;
import com.widdit.lockScreenShell.HomeBaseBootstrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import mobi.vserv.android.SmartRewardManager;
import mobi.vserv.android.donate.amazon.DonationAmazonActivity;
import mobi.vserv.android.donate.fortumo.DonationFortumoActivity;
import mobi.vserv.android.donate.nokia.DonationNokiaActivity;
import mobi.vserv.android.donate.samsung.DonationSamsungActivity;
import mobi.vserv.android.eula.TermsAndConditionSettings;
import mobi.vserv.android.eula.VservTAndCActivity;
import mobi.vserv.android.tryAndBuy.amazon.TryAndBuyAmazonActivity;
import mobi.vserv.android.tryAndBuy.fortumo.TryAndBuyFortumoActivity;
import mobi.vserv.android.tryAndBuy.nokia.TryAndBuyNokiaActivity;
import mobi.vserv.android.tryAndBuy.samsung.TryAndBuySamsungActivity;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.mz.callflakessdk.core.CallFlakes;

import org.codechimp.apprater.AmazonMarket;
import org.codechimp.apprater.AppRater;
import org.codechimp.apprater.GoogleMarket;
import org.codechimp.apprater.LocalBroadcastManager;

/**
 * All flow state lives in instance fields. An instance recreated by the system therefore starts
 * again from myOnCreate with every stage flag reset and currentInstance forced to END.
 */
public class VservServiceManager extends Activity {

	private static final String TAG_VSERV_LAUNCH_AND_EXIT_ADS = "117";
	private static final String TAG_AD_POSITION = "adposition";
	private static final String TAG_INFO = "info";
	private static final String TAG_STATUS = "status";

	private static final String START = "start";
	private static final String END = "end";
	/**
	 * Request codes for startActivityForResult. Each gating activity has its own code so
	 * onActivityResult can tell which stage returned and set the matching stage flag. They must
	 * stay distinct from each other and from the literal 888 that onActivityResult checks for the
	 * ad result.
	 */
	private static final int TRY_BUY_REQUEST_CODE = 999;
	private static final int TRY_BUY_AMAZON_REQUEST_CODE = 333;
	private static final int TRY_BUY_SAMSUNG_REQUEST_CODE = 444;
	private static final int TRY_BUY_NOKIA_REQUEST_CODE = 555;
	private static final int CALLFLAKES_REQUEST_CODE = 557;
	private static final int TRY_BUY_FORTUMO_REQUEST_CODE = 666;
	private static final int DONATE_FORTUMO_REQUEST_CODE = 667;
	private static final int DONATE_REQUEST_CODE = 777;
	private static final int DONATE_AMAZON_REQUEST_CODE = 334;
	private static final int DONATE_SAMSUNG_REQUEST_CODE = 445;
	private static final int DONATE_NOKIA_REQUEST_CODE = 556;
	private static final int SMART_REWARD_REQUEST_CODE = 222;
	/**
	 * Holds every config value as a string. Flags are parsed with Boolean.parseBoolean and counts
	 * with Integer.parseInt at the point of use, so count entries must hold digits. onResume,
	 * finish and the donate methods all read it, so myOnCreate must have filled it before they
	 * run.
	 */
	public Bundle vservConfigBundle;
	private VservController controller;
	private Context mContext = null;

	/**
	 * Ad switch. It is set only in initVservServices, so it stays false while the gating screens
	 * run, which keeps myOnResume from asking for an ad too early.
	 */
	public boolean vserv;
	public boolean showAdOnlyAtStart = false;
	public boolean showAdOnlyAtExit = false;

	
	/**
	 * Terms-screen answers. They are read from TermsAndConditionSettings when the terms activity
	 * returns and written back through saveSetting, which is what startVservEula checks on later
	 * launches.
	 */
	int askMeLaterCount = 0;
	boolean userAskMeLater = false;
	boolean userAccepted = false;
	
	/**
	 * Per-service switches parsed from the config. myOnCreate sets the commerce, reward and terms
	 * switches; initVservServices sets the ad and analytics switches later, once gating has
	 * passed.
	 */
	private boolean flurry = false;
	private boolean apprater = false;
	private boolean callflakes = false;
	private boolean homeBaseWiddit = false;
	private boolean crittercism = false;
	private boolean hockeyApp = false;
	private boolean apsalar = false;
	private boolean googleAnalytics = false;
	private boolean bugsense = false;
	private boolean tryAndBuy = false;
	private boolean tryAndBuy_amazon = false;
	private boolean tryAndBuy_samsung = false;
	private boolean tryAndBuy_nokia = false;
	private boolean tryAndBuy_fortumo = false;
	private boolean donate = false;
	private boolean donate_amazon = false;
	private boolean donate_samsung = false;
	private boolean donate_nokia = false;
	private boolean donate_fortumo = false;
	private boolean vservTracking = false;
	private boolean hasOffers = false;
	private boolean appsFlyer = false;
	private boolean urbanAirShip = false;
	private boolean apptentive = false;
	private boolean smartReward = false;

	/**
	 * Makes the Apptentive exit event fire at most once per instance. Later END passes through
	 * myOnResume go straight to processApprater.
	 */
	private boolean isApptentiveProcessed = false;

	/**
	 * When true, the activity stays alive beneath the app after the start ad, so it can resume in
	 * END for the exit phase. When false, the start-ad result launches the app and finishes this
	 * activity at once.
	 */
	private boolean keepInstanceAlive = false;

	/**
	 * START while the pre-launch flow runs. END once the app has been launched or the activity was
	 * recreated. Nearly every branch in the class checks this value to tell launch work from exit
	 * work.
	 */
	private String currentInstance = START;

	/**
	 * Guards against the same start or exit ad being requested again when onResume fires after the
	 * ad screen returns.
	 */
	private boolean isStartAdShown = false;
	private boolean isExitAdShown = false;

	/**
	 * Set when onCreate receives a saved state, meaning the system rebuilt this activity. It
	 * forces END, and finish then skips closing the Flurry and BugSense sessions, since only a
	 * START pass starts them.
	 */
	private boolean wasActivityKilledBySystem = false;

	/**
	 * Each flag is cleared when its stage begins and set when its result returns or the stage is
	 * skipped. onResume goes ahead only when every enabled stage has its flag set.
	 */
	private boolean isTryAndBuyStagePassed = false;
	private boolean isDonateStagePassed = false;
	private boolean isDonateAmazonStagePassed = false;
	private boolean isDonateSamsungStagePassed = false;
	private boolean isDonateNokiaStagePassed = false;
	private boolean isSmartRewardStagePassed = false;
	private boolean isTryAndBuyAmazonStagePassed = false;
	private boolean isTryAndBuySamsungStagePassed = false;
	private boolean isTryAndBuyNokiaStagePassed = false;
	private boolean isCallFlakesStagePassed = false;
	private boolean isHomeBaseWidditPassed = false;
	private boolean isTryAndBuyFortumoStagePassed = false;
	private boolean isDonateFortumoStagePassed = false;

	/**
	 * Assigned only in initVservServices when hasOffers is on at START. myOnResume checks it for
	 * null before measuring a session.
	 */
	public MobileAppTracker mobileAppTracker = null;

	/**
	 * Non-null only when this instance started the reward flow. onActivityResult hands reward
	 * results to it and otherwise treats the reward as already done.
	 */
	private SmartRewardManager srm = null;

	private VservAd adObject;

	private Context context;

	/**
	 * Waits until every enabled gating stage has passed. A donation stage also counts as passed
	 * when donateShowAt is not "1", because then it runs from finish instead. Example: with
	 * tryAndBuy on, the resume while the purchase screen is still open does nothing; after the
	 * result sets isTryAndBuyStagePassed, the next resume runs the ad logic, since
	 * onActivityResult runs before onResume.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if ((!smartReward || smartReward && isSmartRewardStagePassed) 
				&& (!tryAndBuy || tryAndBuy	&& isTryAndBuyStagePassed) 
				&& (!tryAndBuy_amazon || tryAndBuy_amazon && isTryAndBuyAmazonStagePassed)
				&& (!tryAndBuy_samsung || tryAndBuy_samsung && isTryAndBuySamsungStagePassed)
				&& (!tryAndBuy_nokia || tryAndBuy_nokia && isTryAndBuyNokiaStagePassed)
				&& (!tryAndBuy_fortumo || tryAndBuy_fortumo && isTryAndBuyFortumoStagePassed)
				&& (!donate || donate && (isDonateStagePassed || !vservConfigBundle.getString("donateShowAt").equals("1"))) 
				&& (!donate_amazon || donate_amazon && (isDonateAmazonStagePassed || !vservConfigBundle.getString("donateShowAt").equals("1")))
				&& (!donate_samsung || donate_samsung && (isDonateSamsungStagePassed || !vservConfigBundle.getString("donateShowAt").equals("1")))
				&& (!donate_nokia || donate_nokia && (isDonateNokiaStagePassed || !vservConfigBundle.getString("donateShowAt").equals("1")))
				&& (!donate_fortumo || donate_fortumo && (isDonateFortumoStagePassed || !vservConfigBundle.getString("donateShowAt").equals("1")))
				&& (!callflakes || callflakes && isCallFlakesStagePassed) 
				&& (!homeBaseWiddit || homeBaseWiddit&& isHomeBaseWidditPassed)) {

			// When a mandatory start ad is due but no network is available, a blocking dialog
			// appears instead of the ad. The conditions mirror the start-ad branch of myOnResume,
			// except that shouldCallAd is left out here, so its counter is not touched.
			if (currentInstance.equals(START)
					&& Boolean.parseBoolean(vservConfigBundle
							.getString("viewMandatory")) && vserv
					&& !showAdOnlyAtExit && !isStartAdShown
					&& !isNetworkConnected()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						mContext);
				alertDialogBuilder.setMessage("Data Connection Unavailable");
				// Not cancelable, so neither the back key nor a touch outside can dismiss it; the
				// user has to pick Retry or Close.
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// retry once connected, otherwise ask again
								dialog.dismiss();
								// Retry checks the network again. If still offline, the same
								// builder is shown again, which makes a new dialog each time.
								if (isNetworkConnected()) {
									myOnResume();
								} else {
									alertDialogBuilder.show();
								}
							}
						});
				alertDialogBuilder.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Close ends this activity, so the app itself is never launched on
								// this path.
								finish();
							}
						});
				alertDialogBuilder.show();
			} else
				myOnResume();
		}

	}

	/**
	 * Marks the first myOnResume pass after the reward stage. Later START passes can then be
	 * skipped so the start-ad step runs only once.
	 */
	private boolean myOnResumeCalledPostSmartReward = false;

	/**
	 * Does the work for one resume. At START it shows the start ad or, if none is due, switches to
	 * END and launches the app. At END it shows the exit ad or runs the rating step. It is called
	 * from onResume, from the Retry button, and once from initVservServices after the reward
	 * stage.
	 */
	private void myOnResume() {

		// A HasOffers session is measured on every START pass once the tracker exists, before any
		// of the reward checks below can return early.
		if (hasOffers && currentInstance.equals(START) && mobileAppTracker!=null){
		    mobileAppTracker.setReferralSources(this);
		    mobileAppTracker.measureSession();
		    
		}
		
		// At START after the reward, the first pass sets the marker and falls through to the ad
		// logic. A later pass, with no start ad shown yet and no terms stage, returns early so the
		// ad is not requested twice. Example: initVservServices calls this and the ad is
		// requested; an onResume arriving before the ad result then returns here.
		if (currentInstance.equals(START) && smartReward
				&& isSmartRewardStagePassed
				&& !myOnResumeCalledPostSmartReward) {
			myOnResumeCalledPostSmartReward = true;
		} else if (currentInstance.equals(START) && !isStartAdShown
				&& smartReward && isSmartRewardStagePassed
				&& myOnResumeCalledPostSmartReward && !callflakes){
			return;
						
		}
		// Proceeds unless this is a START pass after the reward with the terms service on and its
		// stage not yet passed. In that one case it waits until the terms result marks the stage
		// passed.
		if (!currentInstance.equals(START) || !smartReward
				|| !isSmartRewardStagePassed || !myOnResumeCalledPostSmartReward || !callflakes || (callflakes&&isCallFlakesStagePassed)) {
			if (currentInstance.equals(START)) {
				// shouldCallAd comes last because it has a side effect: it counts down the stored
				// skip counter. Thanks to short-circuiting, the counter only changes when ads are
				// on, not exit-only, and no start ad has been shown yet.
				if (vserv && !showAdOnlyAtExit && !isStartAdShown
						&& shouldCallAd()) {

					// The ad manager is fetched as a singleton for each pass and released in
					// finish when ads are on.
					final VservManager manager = VservManager.getInstance(this);
					

	                // Decides whether the manager pre-caches the exit ad. It never does when the
	                // start and end orientations differ or ads are start-only; it does when both
	                // positions use the same zone; otherwise it does not. With the built-in config
	                // both orientations are "App Based" and both zones match, so the exit ad is
	                // cached.
	                if(!vservConfigBundle.getString("screenOrientation_start").equals(vservConfigBundle.getString("screenOrientation_end"))) {
	                    manager.setCacheNextAd(false, AdPosition.END);
	                }
	                else if(showAdOnlyAtStart) {
	                    manager.setCacheNextAd(false);
	                }
	                else if(vservConfigBundle.getString("zoneId").equals(vservConfigBundle.getString("zoneId_end"))) {    
	                    manager.setCacheNextAd(true, AdPosition.END);
	                }
	                else {
	                    manager.setCacheNextAd(false);
	                }
	               
					// The position is set before displayAd. An orientation of "landscape" or
					// "portrait" forces the ad orientation; any other value, such as "App Based",
					// uses the overload without one.
					manager.setShowAt(AdPosition.START);
					if (vservConfigBundle.getString("screenOrientation_start")
							.equals("landscape"))
						manager.displayAd(vservConfigBundle.getString("zoneId"),
								AdOrientation.LANDSCAPE);
					else if (vservConfigBundle.getString("screenOrientation_start")
							.equals("portrait"))
						manager.displayAd(vservConfigBundle.getString("zoneId"),
								AdOrientation.PORTRAIT);
					else 
						manager.displayAd(vservConfigBundle.getString("zoneId"));
				} else {
					// No start ad is due, so the state moves to END before the app starts. When
					// this instance resumes later, myOnResume then takes the exit branch.
					currentInstance = END;
					startDeveloperActivity();
				}

			} else if (currentInstance.equals(END)) {
				// The exit ad uses the same checks, with start-only ads and an already shown exit
				// ad excluded. shouldCallAd reads the _end counter, block and MCC keys here
				// because currentInstance is END.
				if (vserv && !showAdOnlyAtStart && !isExitAdShown
						&& shouldCallAd()) {

					final VservManager manager = VservManager.getInstance(this);

					manager.setShowAt(AdPosition.END);

					// When both orientations match, the end orientation picks the overload as at
					// start. Otherwise the end orientation, or null for any other value, goes to
					// the two-argument call.
					if (vservConfigBundle.getString("screenOrientation_start")
							.equals(vservConfigBundle.getString("screenOrientation_end"))) {
						if (vservConfigBundle.getString("screenOrientation_end")
								.equals("landscape"))
							manager.displayAd(
									vservConfigBundle.getString("zoneId_end"),
									AdOrientation.LANDSCAPE);
						else if (vservConfigBundle.getString(
								"screenOrientation_end").equals(
								"portrait"))
							manager.displayAd(
									vservConfigBundle.getString("zoneId_end"),
									AdOrientation.PORTRAIT);
						else
							manager.displayAd(vservConfigBundle.getString("zoneId_end"));
					} else {
						// adOrientation stays null for any end orientation other than landscape or
						// portrait, and is passed on as is.
						AdOrientation adOrientation = null;
						if (vservConfigBundle.getString("screenOrientation_end")
								.equals("landscape"))
							adOrientation = AdOrientation.LANDSCAPE;
						else if (vservConfigBundle.getString( "screenOrientation_end").equals("portrait"))
							adOrientation = AdOrientation.PORTRAIT;
						manager.displayAd(
								vservConfigBundle.getString("zoneId_end"), adOrientation);
					}
				} else if (apptentive && !isApptentiveProcessed) {
					try {
						isApptentiveProcessed = true;
						if (!Apptentive.engage(this, "AppWrapper_Exit")) {
							processApprater();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else
					processApprater();
			}
		}

	}

	/**
	 * Last step of the exit path. With rating on, it registers appiraterReceiver before starting
	 * AppRater, so the broadcast that closes the prompt also finishes this activity. With rating
	 * off it finishes at once. The four prompt counts are parsed from config strings, so they must
	 * be numeric whenever rating is on.
	 */
	public void processApprater() {

		if (apprater) {
			LocalBroadcastManager.getInstance(this).registerReceiver(
					appiraterReceiver, new IntentFilter("mobi.vserv.appirator"));

			// Only the exact value "Google" selects GoogleMarket; every other value selects
			// AmazonMarket.
			if (vservConfigBundle.getString("market").equals("Google"))
				AppRater.setMarket(new GoogleMarket());
			else
				AppRater.setMarket(new AmazonMarket());
			AppRater.app_launched(this, Integer.parseInt(vservConfigBundle
					.getString("daysUntilPrompt")), Integer
					.parseInt(vservConfigBundle.getString("usesUntilPrompt")),
					Integer.parseInt(vservConfigBundle
							.getString("daysBeforeReminding")), Integer
							.parseInt(vservConfigBundle
									.getString("launchesBeforeReminding")));
		}

		else {
			finish();
		}
	}

	/**
	 * Unregisters itself before finishing, so a single broadcast ends the activity once and the
	 * receiver does not stay registered afterwards.
	 */
	private BroadcastReceiver appiraterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					appiraterReceiver);
			finish();
		}
	};

	/**
	 * Every exit path goes through this override, so each one also closes sessions, releases the
	 * ad manager and may show the exit donation. super.finish runs first, so the later steps run
	 * while the activity is already finishing.
	 */
	@Override
	public void finish() {
		super.finish();
		// Sessions close only in END, matching that they open only in START. A recreated instance
		// skips the close because it never opened them.
		if (currentInstance.equals(END)) {
			// Flurry Tracking
			if (flurry && !wasActivityKilledBySystem)
				FlurryAgent.onEndSession(this);

			// BugSense Tracking
			if (bugsense && !wasActivityKilledBySystem)
				BugSenseHandler.closeSession(this);
		}

		if (vserv) {
			// Releases the ad manager singleton that myOnResume used, tying its lifetime to this
			// activity.
			VservManager.getInstance(this).release(this);
		}

		// With donateShowAt "2" the donation screen shows on exit. At END, startDonateService
		// opens it with plain startActivity because nothing follows it. Only the generic donate
		// switch is checked here.
		if (donate
				&& vservConfigBundle.getString("donateShowAt").equals("2")) {
			startDonateService();
		}

	}

	/**
	 * Launches the app's own entry screen with no result request. This activity stays below it in
	 * the task unless it has been finished.
	 */
	private void startDeveloperActivity() {
		Intent appIntent = new Intent(mContext,
				SplashActivity.class);

		mContext.startActivity(appIntent);
	}

	/**
	 * A non-null saved state means the system rebuilt the activity after killing it. The flow then
	 * resumes in END without repeating the start-phase screens or session starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
        
		if (savedInstanceState != null) {
			wasActivityKilledBySystem = true;
		}

		myOnCreate();

	}

	/**
	 * Builds the config, reads the commerce, reward and terms switches, and then either starts the
	 * reward flow, whose listener continues with decideServiceFlow, or calls decideServiceFlow
	 * directly. Any exception thrown here is caught and dropped, so setup stops at that point with
	 * no message.
	 */
	private void myOnCreate() {
		try {
			if (wasActivityKilledBySystem) {
				currentInstance = END;
			}

			// Every value is stored as text. Flags are compared after Boolean.parseBoolean, which
			// accepts "true" in any letter case, and count values must parse as integers where
			// they are used.
			vservConfigBundle = new Bundle();
			  vservConfigBundle.putString("serviceVersions","VS_BB_A-AN-2.2.9_W-WIN-2.6.1|FL_AN_3.2.2|AR_RA_1.1|CR_BT_4.0.2|GO_AN_V3|AP_AN_4.0.2|BS_BT_3.4|HA_BT_3.0.0|IAB_TNB_3.0|DN_MN_1.0.0|VS_TR_2.0.4|HO_TR_2.7|AF_TR_1.3.19|UA_UE_3.3.0|AT_UE_1.2.6|SR_UE_2.0|TNB_AZ_MN_1.0|TNB_SM_MN_1.0|TNB_NK_MN_1.0|DN_AZ_MN_1.0.0|DN_SM_MN_1.0.0|DN_NK_MN_1.0.0|CF_MN_1.0|TNB_FT_MN_9.1.2|DN_FT_MN_9.1.2");
			  vservConfigBundle.putString("launcherActivityName","com/dalletix/babestwo/SplashActivity");
			  vservConfigBundle.putString("original_permissions","ACCESS_NETWORK_STATE|INTERNET|WRITE_EXTERNAL_STORAGE|SET_WALLPAPER|SET_WALLPAPER_HINTS|ACCESS_WIFI_STATE|SYSTEM_ALERT_WINDOW|GET_TASKS|READ_EXTERNAL_STORAGE");
			  vservConfigBundle.putString("gui_version","2.6.1");
			  vservConfigBundle.putString("vserv","true");
			  vservConfigBundle.putString("showAdOnlyAtStart","false");
			  vservConfigBundle.putString("showAdOnlyAtExit","false");
			  vservConfigBundle.putString("flurry","false");
			  vservConfigBundle.putString("apprater","false");
			  vservConfigBundle.putString("critercism","false");
			  vservConfigBundle.putString("hockeyapp","false");
			  vservConfigBundle.putString("bugsense","false");
			  vservConfigBundle.putString("apsalar","false");
			  vservConfigBundle.putString("googleanalytics","false");
			  vservConfigBundle.putString("flurryKey","");
			  vservConfigBundle.putString("critercismKey","");
			  vservConfigBundle.putString("bugsenseKey","");
			  vservConfigBundle.putString("hockeyappKey","");
			  vservConfigBundle.putString("apsalarKey","");
			  vservConfigBundle.putString("apsalarSecret","");
			  vservConfigBundle.putString("appId","YOUR_APP_ID");
			  vservConfigBundle.putString("market","");
			  vservConfigBundle.putString("daysUntilPrompt","");
			  vservConfigBundle.putString("usesUntilPrompt","");
			  vservConfigBundle.putString("daysBeforeReminding","");
			  vservConfigBundle.putString("launchesBeforeReminding","");
			  vservConfigBundle.putString("zoneId","YOUR_ZONE_ID");
			  vservConfigBundle.putString("zoneId_end","YOUR_ZONE_ID");
			  vservConfigBundle.putString("viewMandatory","false");
			  vservConfigBundle.putString("startAfterCount_start","0");
			  vservConfigBundle.putString("startAfterCount_end","0");
			  vservConfigBundle.putString("blockAds_start","false");
			  vservConfigBundle.putString("blockAds_end","false");
			  vservConfigBundle.putString("blockAdsMode_start","No");
			  vservConfigBundle.putString("blockAdsMode_end","No");
			  vservConfigBundle.putString("preferenceName_start","showAds");
			  vservConfigBundle.putString("preferenceName_end","showAds");
			  vservConfigBundle.putString("flagName_start","stopPreAd");
			  vservConfigBundle.putString("flagName_end","stopPostAd");
			  vservConfigBundle.putString("flagDataType_start","boolean");
			  vservConfigBundle.putString("flagDataType_end","boolean");
			  vservConfigBundle.putString("flagValueToCompare_start","true");
			  vservConfigBundle.putString("flagValueToCompare_end","true");
			  vservConfigBundle.putString("showAdsOnNoFlags_start","true");
			  vservConfigBundle.putString("showAdsOnNoFlags_end","true");
			  vservConfigBundle.putString("mccExclusionList_start","");
			  vservConfigBundle.putString("mccExclusionList_end","");
			  vservConfigBundle.putString("tryAndBuy","false");
			  vservConfigBundle.putString("tryAndBuy_amazon","false");
			  vservConfigBundle.putString("sku_amazon","");
			  vservConfigBundle.putString("tryAndBuy_samsung","false");
			  vservConfigBundle.putString("itemGroupId_samsung","");
			  vservConfigBundle.putString("itemId_samsung","");
			  vservConfigBundle.putString("tryAndBuy_nokia","false");
			  vservConfigBundle.putString("productId_nokia","");
			  vservConfigBundle.putString("tryAndBuy_fortumo","false");
			  vservConfigBundle.putString("serviceId","");
			  vservConfigBundle.putString("inAppSecretId","");
			  vservConfigBundle.putString("productName","");
			  vservConfigBundle.putString("displayString","");
			  vservConfigBundle.putString("freeSessions","0");
			  vservConfigBundle.putString("freeDays","0");
			  vservConfigBundle.putString("showBuySceenForFreeTrial","true");
			  vservConfigBundle.putString("promoText","Thank you for trying the app, you  may purchase the App now or after all your trials are consumed.");
			  vservConfigBundle.putString("productId","");
			  vservConfigBundle.putString("appLicenseKey","");
			  vservConfigBundle.putString("useSdCard","true");
			  vservConfigBundle.putString("screenBgColor","#FFFFFF");
			  vservConfigBundle.putString("promoTextColor","#3C3C3C");
			  vservConfigBundle.putString("menuOptionBgColor","#EEEEEE");
			  vservConfigBundle.putString("menuOptionFontColor","#3C3C3C");
			  vservConfigBundle.putString("cloudSaveApiKey","YOUR_CLOUD_SAVE_API_KEY");
			  vservConfigBundle.putString("useCloudSave","false");
			  vservConfigBundle.putString("signinMandatory","true");
			  vservConfigBundle.putString("donate_amazon","false");
			  vservConfigBundle.putString("donateSKU_amazon","");
			  vservConfigBundle.putString("donate_samsung","false");
			  vservConfigBundle.putString("donateItemGroupId_samsung","");
			  vservConfigBundle.putString("donateItemId_samsung","");
			  vservConfigBundle.putString("donate_nokia","false");
			  vservConfigBundle.putString("donateProductId_nokia","");
			  vservConfigBundle.putString("donate_fortumo","false");
			  vservConfigBundle.putString("donateServiceId","");
			  vservConfigBundle.putString("donateInAppSecretId","");
			  vservConfigBundle.putString("donateProductName","");
			  vservConfigBundle.putString("donateDisplayString","");
			  vservConfigBundle.putString("donate","false");
			  vservConfigBundle.putString("donateSessionsCount","0");
			  vservConfigBundle.putString("donateDaysCount","0");
			  vservConfigBundle.putString("donateStopAfterCount","0");
			  vservConfigBundle.putString("donateProductId","");
			  vservConfigBundle.putString("donateAppLicenseKey","");
			  vservConfigBundle.putString("donateScreenBgColor","#FFFFFF");
			  vservConfigBundle.putString("donatePromoText","Thank you for using the app, if you like the app please consider donating.");
			  vservConfigBundle.putString("donatePromoTextColor","#3C3C3C");
			  vservConfigBundle.putString("donateMenuOptionBgColor","#EEEEEE");
			  vservConfigBundle.putString("donateMenuOptionFontColor","#3C3C3C");
			  vservConfigBundle.putString("donateAllowUserToDisable","true");
			  // "1" makes donation a pre-launch gating stage. "2" makes finish show it on exit.
			  // onResume, decideServiceFlow, finish and the donate methods all compare against
			  // these two strings.
			  vservConfigBundle.putString("donateShowAt","1");
			  // Values other than "landscape" or "portrait" make myOnResume call displayAd without
			  // an orientation.
			  vservConfigBundle.putString("screenOrientation_start","App Based");
			  vservConfigBundle.putString("screenOrientation_end","App Based");
			  vservConfigBundle.putString("vservTracking","true");
			  vservConfigBundle.putString("disableAndroidIdFallback","false");
			  vservConfigBundle.putString("hasOffers","false");
			  vservConfigBundle.putString("advertiserId","null");
			  vservConfigBundle.putString("conversionKey","null");
			  vservConfigBundle.putString("appsFlyer","false");
			  vservConfigBundle.putString("developerKey","null");
			  vservConfigBundle.putString("distributionStore","");
			  vservConfigBundle.putString("urbanAirShip","false");
			  vservConfigBundle.putString("urbanAirShipGcmSenders","");
			  vservConfigBundle.putString("urbanAirShipAppKey","");
			  vservConfigBundle.putString("urbanAirShipAppSecret","");
			  vservConfigBundle.putString("urbanAirShipIsProduction","");
			  vservConfigBundle.putString("apptentive","false");
			  vservConfigBundle.putString("apptentiveApiKey","");
			  vservConfigBundle.putString("smartReward","false");
			  vservConfigBundle.putString("srSmartRewardKey","");
			  vservConfigBundle.putString("srScreenBgColor","");
			  vservConfigBundle.putString("srMessageTextColor","");
			  vservConfigBundle.putString("srButtonBgColor","");
			  vservConfigBundle.putString("srButtonTextColor","");
			  vservConfigBundle.putString("srMsisdnInputTextMessage",URLDecoder.decode("","UTF-8"));
			  vservConfigBundle.putString("srThankyouTextMessage",URLDecoder.decode("","UTF-8"));
			  vservConfigBundle.putString("srDeploymentStore","");
			  vservConfigBundle.putString("srTransactionId","");
			  vservConfigBundle.putString("headerimage","");
			  vservConfigBundle.putString("srAffirmationTextMessage",URLDecoder.decode("","UTF-8"));
			  vservConfigBundle.putString("homeBaseWiddit","false");
			  vservConfigBundle.putString("callFlakes","false");

			// Used by isNetworkConnected and startDeveloperActivity. It is assigned before any
			// stage can start, since the reward or gating flow below may call them.
			mContext = this;

			tryAndBuy = Boolean.parseBoolean(vservConfigBundle
					.getString("tryAndBuy"));
			tryAndBuy_amazon = Boolean.parseBoolean(vservConfigBundle
					.getString("tryAndBuy_amazon"));
			tryAndBuy_samsung = Boolean.parseBoolean(vservConfigBundle
					.getString("tryAndBuy_samsung"));
			tryAndBuy_nokia = Boolean.parseBoolean(vservConfigBundle
					.getString("tryAndBuy_nokia"));
			tryAndBuy_fortumo = Boolean.parseBoolean(vservConfigBundle
					.getString("tryAndBuy_fortumo"));
			// Only these switches are parsed here because decideServiceFlow needs them. The ad and
			// analytics switches wait for initVservServices.
			donate = Boolean.parseBoolean(vservConfigBundle.getString("donate"));
			donate_amazon = Boolean.parseBoolean(vservConfigBundle
					.getString("donate_amazon"));
			donate_samsung = Boolean.parseBoolean(vservConfigBundle
					.getString("donate_samsung"));
			donate_nokia = Boolean.parseBoolean(vservConfigBundle
					.getString("donate_nokia"));
			donate_fortumo = Boolean.parseBoolean(vservConfigBundle
					.getString("donate_fortumo"));
			smartReward = Boolean.parseBoolean(vservConfigBundle
					.getString("smartReward"));
			homeBaseWiddit=Boolean.parseBoolean(vservConfigBundle.getString("homeBaseWiddit"));
			callflakes=Boolean.parseBoolean(vservConfigBundle.getString("callFlakes"));
			
			// The reward flow runs only at START and only once. Its callback marks the stage
			// passed and then continues down the same chain as the else branch.
			if (smartReward && currentInstance.equals(START)
					&& !isSmartRewardStagePassed) {
				srm = new SmartRewardManager(this, new SmartRewardManager.SmartRewardListener() {

					@Override
					public void onRewardComplete() {
						isSmartRewardStagePassed = true;
						decideServiceFlow();
					}
				});

				srm.setMascotImageName(vservConfigBundle.getString("headerimage"));
				srm.setScreenBgColor(vservConfigBundle.getString("srScreenBgColor"));
				srm.setMessageTextColor(vservConfigBundle
						.getString("srMessageTextColor"));
				srm.setButtonBgColor(vservConfigBundle.getString("srButtonBgColor"));
				srm.setButtonTextColor(vservConfigBundle
						.getString("srButtonTextColor"));

				srm.setThankyouTextMessage(vservConfigBundle.getString("srThankyouTextMessage"));
				srm.setTransactionId(vservConfigBundle.getString("srTransactionId"));

				// A deployment store of "google play", in any letter case, grants the reward
				// without a key; any other store passes srSmartRewardKey.
				if (vservConfigBundle
						.getString("srDeploymentStore")
						.equalsIgnoreCase("google play")) {
					srm.grantReward();
				} else {
					srm.grantReward(vservConfigBundle.getString("srSmartRewardKey"));
				}

			} else {
				decideServiceFlow();
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Picks one gating stage for START: a trial or purchase flow first, otherwise a pre-launch
	 * donation when donateShowAt is "1", otherwise none. Store switches are tried in a fixed
	 * order, so with tryAndBuy_samsung and tryAndBuy_nokia both on, only
	 * startTryAndBuySamsungService runs. At END it always goes straight to initVservServices.
	 */
	private void decideServiceFlow() {

		if ((tryAndBuy || tryAndBuy_amazon || tryAndBuy_samsung || tryAndBuy_nokia||tryAndBuy_fortumo)
				&& currentInstance.equals(START)) {
			if (tryAndBuy_amazon)
				startTryAndBuyAmazonService();
			else if (tryAndBuy_samsung)
				startTryAndBuySamsungService();
			else if (tryAndBuy_nokia)
				startTryAndBuyNokiaService();
			else if(tryAndBuy_fortumo)
				startTryAndBuyFortumoService();
			else
				startTryAndBuyService();

		} else if ((donate
				|| donate_amazon || donate_samsung || donate_nokia || donate_fortumo)&&vservConfigBundle
						.getString("donateShowAt")
						.equals("1") && currentInstance.equals(START)) {
			if (donate_amazon)
				startDonateAmazonService();
			else if (donate_samsung)
				startDonateSamsungService();
			else if (donate_nokia)
				startDonateNokiaService();
			else if (donate_fortumo)
				startDonateFortumoService();
			else
				startDonateService();

		} else {
			initVservServices();
		}

	}

	/**
	 * Opens the store-specific trial or purchase screen with the trial limits and product id. Its
	 * stage flag is cleared first so onResume waits. The result returns under
	 * TRY_BUY_NOKIA_REQUEST_CODE, where isAllowedToPlay decides between going on and finishing.
	 */
	private void startTryAndBuyNokiaService() {
		isTryAndBuyNokiaStagePassed = false;
		Bundle bundle = new Bundle();

		bundle.putBoolean("showBuySceenForFreeTrial", Boolean
				.parseBoolean(vservConfigBundle.getString("showBuySceenForFreeTrial")));

		bundle.putString("freeSessions", vservConfigBundle.getString("freeSessions"));
		bundle.putString("freeDays", vservConfigBundle.getString("freeDays"));
		bundle.putString("productId_nokia", vservConfigBundle.getString("productId_nokia"));

		// The promo text is URL-decoded, so "+" turns into a space and %xx sequences into
		// characters. When the config text is empty, no promoText extra is added.
		if (!TextUtils.isEmpty(vservConfigBundle.getString("promoText")))
			try {
				bundle.putString("promoText", URLDecoder.decode(
						vservConfigBundle.getString("promoText"), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		bundle.putString("freePlayText", "Try the App");
		bundle.putString("buyText", "Buy the App");

		Intent intent = new Intent(this, TryAndBuyNokiaActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, TRY_BUY_NOKIA_REQUEST_CODE);

	}

	/**
	 * Same steps as the other store flows, passing the item group id and item id; the result
	 * returns under TRY_BUY_SAMSUNG_REQUEST_CODE.
	 */
	private void startTryAndBuySamsungService() {
		isTryAndBuySamsungStagePassed = false;
		Bundle bundle = new Bundle();

		bundle.putBoolean("showBuySceenForFreeTrial", Boolean
				.parseBoolean(vservConfigBundle.getString("showBuySceenForFreeTrial")));

		bundle.putString("freeSessions", vservConfigBundle.getString("freeSessions"));
		bundle.putString("freeDays", vservConfigBundle.getString("freeDays"));
		bundle.putString("itemGroupId_samsung", vservConfigBundle.getString("itemGroupId_samsung"));
		bundle.putString("itemId_samsung", vservConfigBundle.getString("itemId_samsung"));

		if (!TextUtils.isEmpty(vservConfigBundle.getString("promoText")))
			try {
				bundle.putString("promoText", URLDecoder.decode(
						vservConfigBundle.getString("promoText"), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		bundle.putString("freePlayText", "Try the App");
		bundle.putString("buyText", "Buy the App");

		Intent intent = new Intent(this, TryAndBuySamsungActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, TRY_BUY_SAMSUNG_REQUEST_CODE);

	}

	/**
	 * Same steps as the other store flows, plus the cloud-save and sign-in switches and
	 * sku_amazon; the result returns under TRY_BUY_AMAZON_REQUEST_CODE.
	 */
	private void startTryAndBuyAmazonService() {
		isTryAndBuyAmazonStagePassed = false;
		Bundle bundle = new Bundle();

		bundle.putBoolean("showBuySceenForFreeTrial", Boolean
				.parseBoolean(vservConfigBundle.getString("showBuySceenForFreeTrial")));
		bundle.putBoolean("useCloudSave", Boolean.parseBoolean(vservConfigBundle
				.getString("useCloudSave")));
		bundle.putBoolean("signinMandatory", Boolean.parseBoolean(vservConfigBundle
				.getString("signinMandatory")));

		bundle.putString("freeSessions", vservConfigBundle.getString("freeSessions"));
		bundle.putString("freeDays", vservConfigBundle.getString("freeDays"));
		bundle.putString("sku_amazon", vservConfigBundle.getString("sku_amazon"));

		if (!TextUtils.isEmpty(vservConfigBundle.getString("promoText")))
			try {
				bundle.putString("promoText", URLDecoder.decode(
						vservConfigBundle.getString("promoText"), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		bundle.putString("freePlayText", "Try the App");
		bundle.putString("buyText", "Buy the App");

		Intent intent = new Intent(this, TryAndBuyAmazonActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, TRY_BUY_AMAZON_REQUEST_CODE);

	}
	/**
	 * Passes the service id, secret id, product name and display string in place of a product id;
	 * the result returns under TRY_BUY_FORTUMO_REQUEST_CODE.
	 */
	private void startTryAndBuyFortumoService() {
		isTryAndBuyFortumoStagePassed = false;
		Bundle bundle = new Bundle();

		bundle.putBoolean("showBuySceenForFreeTrial", Boolean
				.parseBoolean(vservConfigBundle.getString("showBuySceenForFreeTrial")));

		
		bundle.putString("freeSessions", vservConfigBundle.getString("freeSessions"));
		bundle.putString("freeDays", vservConfigBundle.getString("freeDays"));
		bundle.putString("serviceId", vservConfigBundle.getString("serviceId"));
		bundle.putString("inAppSecretId", vservConfigBundle.getString("inAppSecretId"));
		bundle.putString("productName", vservConfigBundle.getString("productName"));
		bundle.putString("displayString", vservConfigBundle.getString("displayString"));

		if (!TextUtils.isEmpty(vservConfigBundle.getString("promoText")))
			try {
				bundle.putString("promoText", URLDecoder.decode(
						vservConfigBundle.getString("promoText"), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		bundle.putString("freePlayText", "Try the App");
		bundle.putString("buyText", "Buy the App");

		Intent intent = new Intent(this, TryAndBuyFortumoActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, TRY_BUY_FORTUMO_REQUEST_CODE);

	}
	/**
	 * Generic trial or purchase flow. Unlike the store variants, it also passes a license key that
	 * is URL-decoded and run through xOrString with the package name before launch.
	 */
	private void startTryAndBuyService() {
		isTryAndBuyStagePassed = false;

		// If decoding fails, key stays null; xOrString then returns null, and the appLicenseKey
		// extra is null.
		String key = null;
		try {
			key = URLDecoder.decode(vservConfigBundle.getString("appLicenseKey"), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}
		// the stored license key is xor-ed with the package name
		String decodedKey = xOrString(key, getPackageName());
	
		Bundle bundle = new Bundle();

		bundle.putBoolean("showBuySceenForFreeTrial", Boolean
				.parseBoolean(vservConfigBundle.getString("showBuySceenForFreeTrial")));
		bundle.putBoolean("useCloudSave", Boolean.parseBoolean(vservConfigBundle
				.getString("useCloudSave")));
		bundle.putBoolean("signinMandatory", Boolean.parseBoolean(vservConfigBundle
				.getString("signinMandatory")));

		bundle.putString("freeSessions", vservConfigBundle.getString("freeSessions"));
		bundle.putString("freeDays", vservConfigBundle.getString("freeDays"));
		bundle.putString("productId", vservConfigBundle.getString("productId"));
		bundle.putString("appLicenseKey", decodedKey);

		if (!TextUtils.isEmpty(vservConfigBundle.getString("promoText")))
			try {
				bundle.putString("promoText", URLDecoder.decode(
						vservConfigBundle.getString("promoText"), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		bundle.putString("freePlayText", "Try the App");
		bundle.putString("buyText", "Buy the App");

		Intent intent = new Intent(this, TryAndBuyManagerActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, TRY_BUY_REQUEST_CODE);

	}

	/**
	 * Decides whether to show a donation screen from counters kept in the vserv_donatePrefernce
	 * preferences, then either opens it or marks the stage passed. Nothing is shown once the user
	 * chose never to see it again or has donated. The config counts only seed the stored values
	 * while none are stored yet.
	 */
	private void startDonateNokiaService() {
		isDonateNokiaStagePassed = false;
		SharedPreferences donatePreference = getSharedPreferences(
				"vserv_donatePrefernce", MODE_PRIVATE);
		if (!donatePreference.getBoolean("dontShowDonateScreenAgain", false)
				&& !donatePreference.getBoolean("isDonated", false)) {

			int donateSessionsCount = Integer.parseInt(vservConfigBundle
					.getString("donateSessionsCount"));
			int donateDaysCount = Integer.parseInt(vservConfigBundle.getString("donateDaysCount"));
			int donateStopAfterCount = Integer.parseInt(vservConfigBundle
					.getString("donateStopAfterCount"));

			// A configured stop count of 0 becomes -1, meaning no limit: -1 is never decremented,
			// while a stored 0 means the limit is used up. Example: donateStopAfterCount "3"
			// stores 2, then 1, then 0 across three showings, and the screen then stops.
			if (donateStopAfterCount == 0)
				donateStopAfterCount = -1;

			// The first check stamps firstUsedTime, and the day rule measures from this stamp.
			if (!donatePreference.contains("firstUsedTime")) {
				donatePreference.edit()
						.putLong("firstUsedTime", System.currentTimeMillis())
						.commit();
			}
			// retrieve the values
			donateSessionsCount = donatePreference.getInt(
					"donateSessionsCount", donateSessionsCount);
			donateDaysCount = donatePreference.getInt("donateDaysCount", donateDaysCount);
			donateStopAfterCount = donatePreference.getInt(
					"donateStopAfterCount", donateStopAfterCount);

			// The screen shows only when no sessions remain to skip, more than donateDaysCount
			// days have passed since firstUsedTime, and the stop count is not used up. Example:
			// sessions "2" and days "0": the first two checks skip, storing 1 and then 0; the
			// third shows the screen and resets the stored count to 2.
			if (!(donateSessionsCount > 0)
					&& ((System.currentTimeMillis() - donatePreference.getLong(
							"firstUsedTime", System.currentTimeMillis())) > (donateDaysCount * 24L * 60 * 60 * 1000))
					&& !(donateStopAfterCount == 0)) {
				// display donation screen
				// decrease or stop donation screen count, do this before
				// moving to
				// donate intent
				SharedPreferences.Editor editor = donatePreference.edit();
				if (donateStopAfterCount != -1) {
					// decrease the remaining donation screen count
					editor.putInt("donateStopAfterCount",
							donateStopAfterCount - 1).commit();
				}
				// With a session count configured, each showing restarts the skip count from the
				// config value. Without one, firstUsedTime is removed, so the next check stamps a
				// new start and the day wait begins again.
				if (Integer.parseInt(vservConfigBundle
						.getString("donateSessionsCount")) > 0) {
					// retain donation session count
					editor.putInt(
							"donateSessionsCount",
							Integer.parseInt(vservConfigBundle
									.getString("donateSessionsCount")));
				}
				// remove the time of donate session
				else {
					editor.remove("firstUsedTime");
				}
				editor.commit();

				Bundle bundle = new Bundle();
				bundle.putString("donateProductId_nokia", vservConfigBundle.getString("donateProductId_nokia"));
				bundle.putBoolean("donateAllowUserToDisable", Boolean
						.parseBoolean(vservConfigBundle.getString("donateAllowUserToDisable")));

				if (!TextUtils.isEmpty(vservConfigBundle.getString("donatePromoText")))
					try {
						bundle.putString("donatePromoText", URLDecoder
								.decode(vservConfigBundle.getString("donatePromoText"),
										"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				bundle.putString("donateText", "Donate<amount>to the Developer");

				if (vservConfigBundle.getString("donateShowAt").equals("1"))
					bundle.putString("continueText", "Continue to the App");
				else
					bundle.putString("continueText", "Exit");
				bundle.putString("dontShowScreenText",
						"Don't show this screen again");

				Intent intent = new Intent(this,
						DonationNokiaActivity.class);
				intent.putExtras(bundle);
				// At START it waits for a result so the gating chain can continue from
				// onActivityResult. At END, when called from finish, it opens without a result
				// request because nothing follows it.
				if (!currentInstance.equals(START))
					startActivity(intent);
				else
					startActivityForResult(intent, DONATE_NOKIA_REQUEST_CODE);

			} else {
				// do not display donation screen
				isDonateNokiaStagePassed = true;
				// decrease the session count
				 if (Integer.parseInt(vservConfigBundle
				 .getString("donateSessionsCount")) > 0) {
				 donatePreference.edit()
				 .putInt("donateSessionsCount", donateSessionsCount - 1)
				 .commit();
				 }

				// A skipped screen before launch continues the chain directly. On exit nothing
				// further is started.
				if (vservConfigBundle.getString("donateShowAt").equals("1"))
					initVservServices();
			}
		} else {
			// do not display donation screen
			isDonateNokiaStagePassed = true;

			// initiate rest of the service
			if (vservConfigBundle.getString("donateShowAt").equals("1"))
				initVservServices();
		}

	}
	/**
	 * Same counters and rules as startDonateNokiaService, passing the service id, secret id,
	 * product name and display string. The whole body is wrapped, so an exception such as an
	 * unparsable count is printed and the stage is left unfinished.
	 */
	private void startDonateFortumoService() {
		try{
		
		isDonateFortumoStagePassed = false;
		SharedPreferences donatePreference = getSharedPreferences(
				"vserv_donatePrefernce", MODE_PRIVATE);
		if (!donatePreference.getBoolean("dontShowDonateScreenAgain", false)
				&& !donatePreference.getBoolean("isDonated", false)) {

			int donateSessionsCount = Integer.parseInt(vservConfigBundle
					.getString("donateSessionsCount"));
			int donateDaysCount = Integer.parseInt(vservConfigBundle.getString("donateDaysCount"));
			int donateStopAfterCount = Integer.parseInt(vservConfigBundle
					.getString("donateStopAfterCount"));

			if (donateStopAfterCount == 0)
				donateStopAfterCount = -1;

			if (!donatePreference.contains("firstUsedTime")) {
				donatePreference.edit()
						.putLong("firstUsedTime", System.currentTimeMillis())
						.commit();
			}
			// retrieve the values
			donateSessionsCount = donatePreference.getInt(
					"donateSessionsCount", donateSessionsCount);
			donateDaysCount = donatePreference.getInt("donateDaysCount", donateDaysCount);
			donateStopAfterCount = donatePreference.getInt(
					"donateStopAfterCount", donateStopAfterCount);

			if (!(donateSessionsCount > 0)
					&& ((System.currentTimeMillis() - donatePreference.getLong(
							"firstUsedTime", System.currentTimeMillis())) > (donateDaysCount * 24L * 60 * 60 * 1000))
					&& !(donateStopAfterCount == 0)) {
				// display donation screen
				// decrease or stop donation screen count, do this before
				// moving to
				// donate intent
				SharedPreferences.Editor editor = donatePreference.edit();
				if (donateStopAfterCount != -1) {
					// decrease the remaining donation screen count
					editor.putInt("donateStopAfterCount",
							donateStopAfterCount - 1).commit();
				}
				if (Integer.parseInt(vservConfigBundle
						.getString("donateSessionsCount")) > 0) {
					// retain donation session count
					editor.putInt(
							"donateSessionsCount",
							Integer.parseInt(vservConfigBundle
									.getString("donateSessionsCount")));
				}
				// remove the time of donate session
				else {
					editor.remove("firstUsedTime");
				}
				editor.commit();

				Bundle bundle = new Bundle();
				bundle.putString("donateServiceId", vservConfigBundle.getString("donateServiceId"));
				bundle.putString("donateInAppSecretId", vservConfigBundle.getString("donateInAppSecretId"));
				bundle.putString("donateProductName", vservConfigBundle.getString("donateProductName"));
				bundle.putString("donateDisplayString", vservConfigBundle.getString("donateDisplayString"));
				bundle.putBoolean("donateAllowUserToDisable", Boolean
						.parseBoolean(vservConfigBundle.getString("donateAllowUserToDisable")));

				if (!TextUtils.isEmpty(vservConfigBundle.getString("donatePromoText")))
					try {
						bundle.putString("donatePromoText", URLDecoder
								.decode(vservConfigBundle.getString("donatePromoText"),
										"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				bundle.putString("donateText", "Donate<amount>to the Developer");

				if (vservConfigBundle.getString("donateShowAt").equals("1"))
					bundle.putString("continueText", "Continue to the App");
				else
					bundle.putString("continueText", "Exit");
				bundle.putString("dontShowScreenText",
						"Don't show this screen again");

				Intent intent = new Intent(this,
						DonationFortumoActivity.class);
				intent.putExtras(bundle);
				// As in the other donation flows, only the pre-launch mode waits for a result,
				// under DONATE_FORTUMO_REQUEST_CODE.
				if (!currentInstance.equals(START))
					startActivity(intent);
				else
					startActivityForResult(intent, DONATE_FORTUMO_REQUEST_CODE);

			} else {
				// do not display donation screen
				isDonateFortumoStagePassed = true;
				// decrease the session count
				 if (Integer.parseInt(vservConfigBundle
				 .getString("donateSessionsCount")) > 0) {
				 donatePreference.edit()
				 .putInt("donateSessionsCount", donateSessionsCount - 1)
				 .commit();
				 }

				if (vservConfigBundle.getString("donateShowAt").equals("1"))
					initVservServices();
			}
		} else {
			// do not display donation screen
			isDonateFortumoStagePassed = true;

			// initiate rest of the service
			if (vservConfigBundle.getString("donateShowAt").equals("1"))
				initVservServices();
		}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Same counters and rules as startDonateNokiaService, passing the donation item group and item
	 * ids; the result returns under DONATE_SAMSUNG_REQUEST_CODE.
	 */
	private void startDonateSamsungService() {
		isDonateSamsungStagePassed = false;
		SharedPreferences donatePreference = getSharedPreferences(
				"vserv_donatePrefernce", MODE_PRIVATE);
		if (!donatePreference.getBoolean("dontShowDonateScreenAgain", false)
				&& !donatePreference.getBoolean("isDonated", false)) {

			int donateSessionsCount = Integer.parseInt(vservConfigBundle
					.getString("donateSessionsCount"));
			int donateDaysCount = Integer.parseInt(vservConfigBundle.getString("donateDaysCount"));
			int donateStopAfterCount = Integer.parseInt(vservConfigBundle
					.getString("donateStopAfterCount"));

			if (donateStopAfterCount == 0)
				donateStopAfterCount = -1;

			if (!donatePreference.contains("firstUsedTime")) {
				donatePreference.edit()
						.putLong("firstUsedTime", System.currentTimeMillis())
						.commit();
			}
			// retrieve the values
			donateSessionsCount = donatePreference.getInt(
					"donateSessionsCount", donateSessionsCount);
			donateDaysCount = donatePreference.getInt("donateDaysCount", donateDaysCount);
			donateStopAfterCount = donatePreference.getInt(
					"donateStopAfterCount", donateStopAfterCount);

			if (!(donateSessionsCount > 0)
					&& ((System.currentTimeMillis() - donatePreference.getLong(
							"firstUsedTime", System.currentTimeMillis())) > (donateDaysCount * 24L * 60 * 60 * 1000))
					&& !(donateStopAfterCount == 0)) {
				// display donation screen
				// decrease or stop donation screen count, do this before
				// moving to
				// donate intent
				SharedPreferences.Editor editor = donatePreference.edit();
				if (donateStopAfterCount != -1) {
					// decrease the remaining donation screen count
					editor.putInt("donateStopAfterCount",
							donateStopAfterCount - 1).commit();
				}
				if (Integer.parseInt(vservConfigBundle
						.getString("donateSessionsCount")) > 0) {
					// retain donation session count
					editor.putInt(
							"donateSessionsCount",
							Integer.parseInt(vservConfigBundle
									.getString("donateSessionsCount")));
				}
				// remove the time of donate session
				else {
					editor.remove("firstUsedTime");
				}
				editor.commit();

				Bundle bundle = new Bundle();
				bundle.putString("donateItemGroupId_samsung", vservConfigBundle.getString("donateItemGroupId_samsung"));
				bundle.putString("donateItemId_samsung", vservConfigBundle.getString("donateItemId_samsung"));
				bundle.putBoolean("donateAllowUserToDisable", Boolean
						.parseBoolean(vservConfigBundle.getString("donateAllowUserToDisable")));

				if (!TextUtils.isEmpty(vservConfigBundle.getString("donatePromoText")))
					try {
						bundle.putString("donatePromoText", URLDecoder
								.decode(vservConfigBundle.getString("donatePromoText"),
										"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				bundle.putString("donateText", "Donate<amount>to the Developer");

				if (vservConfigBundle.getString("donateShowAt").equals("1"))
					bundle.putString("continueText", "Continue to the App");
				else
					bundle.putString("continueText", "Exit");
				bundle.putString("dontShowScreenText",
						"Don't show this screen again");

				Intent intent = new Intent(this,
						DonationSamsungActivity.class);
				intent.putExtras(bundle);
				if (!currentInstance.equals(START))
					startActivity(intent);
				else
					startActivityForResult(intent, DONATE_SAMSUNG_REQUEST_CODE);

			} else {
				// do not display donation screen
				isDonateSamsungStagePassed = true;
				// decrease the session count
				 if (Integer.parseInt(vservConfigBundle
				 .getString("donateSessionsCount")) > 0) {
				 donatePreference.edit()
				 .putInt("donateSessionsCount", donateSessionsCount - 1)
				 .commit();
				 }

				if (vservConfigBundle.getString("donateShowAt").equals("1"))
					initVservServices();
			}
		} else {
			// do not display donation screen
			isDonateSamsungStagePassed = true;

			// initiate rest of the service
			if (vservConfigBundle.getString("donateShowAt").equals("1"))
				initVservServices();
		}

	}

	/**
	 * Same counters and rules as startDonateNokiaService, passing donateSKU_amazon; the result
	 * returns under DONATE_AMAZON_REQUEST_CODE.
	 */
	private void startDonateAmazonService() {
		isDonateAmazonStagePassed = false;
		SharedPreferences donatePreference = getSharedPreferences(
				"vserv_donatePrefernce", MODE_PRIVATE);
		if (!donatePreference.getBoolean("dontShowDonateScreenAgain", false)
				&& !donatePreference.getBoolean("isDonated", false)) {

			int donateSessionsCount = Integer.parseInt(vservConfigBundle
					.getString("donateSessionsCount"));
			int donateDaysCount = Integer.parseInt(vservConfigBundle.getString("donateDaysCount"));
			int donateStopAfterCount = Integer.parseInt(vservConfigBundle
					.getString("donateStopAfterCount"));

			if (donateStopAfterCount == 0)
				donateStopAfterCount = -1;

			if (!donatePreference.contains("firstUsedTime")) {
				donatePreference.edit()
						.putLong("firstUsedTime", System.currentTimeMillis())
						.commit();
			}
			// retrieve the values
			donateSessionsCount = donatePreference.getInt(
					"donateSessionsCount", donateSessionsCount);
			donateDaysCount = donatePreference.getInt("donateDaysCount", donateDaysCount);
			donateStopAfterCount = donatePreference.getInt(
					"donateStopAfterCount", donateStopAfterCount);

			if (!(donateSessionsCount > 0)
					&& ((System.currentTimeMillis() - donatePreference.getLong(
							"firstUsedTime", System.currentTimeMillis())) > (donateDaysCount * 24L * 60 * 60 * 1000))
					&& !(donateStopAfterCount == 0)) {
				// display donation screen
				// decrease or stop donation screen count, do this before
				// moving to
				// donate intent
				SharedPreferences.Editor editor = donatePreference.edit();
				if (donateStopAfterCount != -1) {
					// decrease the remaining donation screen count
					editor.putInt("donateStopAfterCount",
							donateStopAfterCount - 1).commit();
				}
				if (Integer.parseInt(vservConfigBundle
						.getString("donateSessionsCount")) > 0) {
					// retain donation session count
					editor.putInt(
							"donateSessionsCount",
							Integer.parseInt(vservConfigBundle
									.getString("donateSessionsCount")));
				}
				// remove the time of donate session
				else {
					editor.remove("firstUsedTime");
				}
				editor.commit();

				Bundle bundle = new Bundle();
				bundle.putString("donateSKU_amazon", vservConfigBundle.getString("donateSKU_amazon"));
				bundle.putBoolean("donateAllowUserToDisable", Boolean
						.parseBoolean(vservConfigBundle.getString("donateAllowUserToDisable")));

				if (!TextUtils.isEmpty(vservConfigBundle.getString("donatePromoText")))
					try {
						bundle.putString("donatePromoText", URLDecoder
								.decode(vservConfigBundle.getString("donatePromoText"),
										"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				bundle.putString("donateText", "Donate<amount>to the Developer");

				if (vservConfigBundle.getString("donateShowAt").equals("1"))
					bundle.putString("continueText", "Continue to the App");
				else
					bundle.putString("continueText", "Exit");
				bundle.putString("dontShowScreenText",
						"Don't show this screen again");

				Intent intent = new Intent(this,
						DonationAmazonActivity.class);
				intent.putExtras(bundle);
				if (!currentInstance.equals(START))
					startActivity(intent);
				else
					startActivityForResult(intent, DONATE_AMAZON_REQUEST_CODE);

			} else {
				// do not display donation screen
				isDonateAmazonStagePassed = true;
				// decrease the session count
				 if (Integer.parseInt(vservConfigBundle
				 .getString("donateSessionsCount")) > 0) {
				 donatePreference.edit()
				 .putInt("donateSessionsCount", donateSessionsCount - 1)
				 .commit();
				 }

				if (vservConfigBundle.getString("donateShowAt").equals("1"))
					initVservServices();
			}
		} else {
			// do not display donation screen
			isDonateAmazonStagePassed = true;

			// initiate rest of the service
			if (vservConfigBundle.getString("donateShowAt").equals("1"))
				initVservServices();
		}

	}

	/**
	 * Generic donation flow with the same counter rules as the store variants. It is also the only
	 * one finish calls for donateShowAt "2". It decodes donateAppLicenseKey and XORs it with the
	 * package name before passing it on.
	 */
	private void startDonateService() {
		isDonateStagePassed = false;
		SharedPreferences donatePreference = getSharedPreferences(
				"vserv_donatePrefernce", MODE_PRIVATE);
		if (!donatePreference.getBoolean("dontShowDonateScreenAgain", false)
				&& !donatePreference.getBoolean("isDonated", false)) {

			int donateSessionsCount = Integer.parseInt(vservConfigBundle
					.getString("donateSessionsCount"));
			int donateDaysCount = Integer.parseInt(vservConfigBundle.getString("donateDaysCount"));
			int donateStopAfterCount = Integer.parseInt(vservConfigBundle
					.getString("donateStopAfterCount"));

			if (donateStopAfterCount == 0)
				donateStopAfterCount = -1;

			if (!donatePreference.contains("firstUsedTime")) {
				donatePreference.edit()
						.putLong("firstUsedTime", System.currentTimeMillis())
						.commit();
			}
			// retrieve the values
			donateSessionsCount = donatePreference.getInt(
					"donateSessionsCount", donateSessionsCount);
			donateDaysCount = donatePreference.getInt("donateDaysCount", donateDaysCount);
			donateStopAfterCount = donatePreference.getInt(
					"donateStopAfterCount", donateStopAfterCount);

			if (!(donateSessionsCount > 0)
					&& ((System.currentTimeMillis() - donatePreference.getLong(
							"firstUsedTime", System.currentTimeMillis())) > (donateDaysCount * 24L * 60 * 60 * 1000))
					&& !(donateStopAfterCount == 0)) {
				// display donation screen
				// decrease or stop donation screen count, do this before
				// moving to
				// donate intent
				SharedPreferences.Editor editor = donatePreference.edit();
				if (donateStopAfterCount != -1) {
					// decrease the remaining donation screen count
					editor.putInt("donateStopAfterCount",
							donateStopAfterCount - 1).commit();
				}
				if (Integer.parseInt(vservConfigBundle
						.getString("donateSessionsCount")) > 0) {
					// retain donation session count
					editor.putInt(
							"donateSessionsCount",
							Integer.parseInt(vservConfigBundle
									.getString("donateSessionsCount")));
				}
				// remove the time of donate session
				else {
					editor.remove("firstUsedTime");
				}
				editor.commit();

				String key = null;
				try {
					key = URLDecoder.decode(
							vservConfigBundle.getString("donateAppLicenseKey"), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
				}
				
				// A null key from a failed decode gives null here, and that null is what goes into
				// the bundle.
				String base64Key = xOrString(key, getPackageName());

				Bundle bundle = new Bundle();
				bundle.putString("donateProductId", vservConfigBundle.getString("donateProductId"));
				bundle.putString("donateAppLicenseKey", base64Key);
				bundle.putBoolean("donateAllowUserToDisable", Boolean
						.parseBoolean(vservConfigBundle.getString("donateAllowUserToDisable")));

				if (!TextUtils.isEmpty(vservConfigBundle.getString("donatePromoText")))
					try {
						bundle.putString("donatePromoText", URLDecoder
								.decode(vservConfigBundle.getString("donatePromoText"),
										"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				bundle.putString("donateText", "Donate<amount>to the Developer");

				if (vservConfigBundle.getString("donateShowAt").equals("1"))
					bundle.putString("continueText", "Continue to the App");
				else
					bundle.putString("continueText", "Exit");
				bundle.putString("dontShowScreenText",
						"Don't show this screen again");

				Intent intent = new Intent(this,
						DonationActivity.class);
				intent.putExtras(bundle);
				if (!currentInstance.equals(START))
					startActivity(intent);
				else
					startActivityForResult(intent, DONATE_REQUEST_CODE);

			} else {
				// do not display donation screen
				isDonateStagePassed = true;
				// decrease the session count
				 if (Integer.parseInt(vservConfigBundle
				 .getString("donateSessionsCount")) > 0) {
				 donatePreference.edit()
				 .putInt("donateSessionsCount", donateSessionsCount - 1)
				 .commit();
				 }

				if (vservConfigBundle.getString("donateShowAt").equals("1"))
					initVservServices();
			}
		} else {
			// do not display donation screen
			isDonateStagePassed = true;

			// initiate rest of the service
			if (vservConfigBundle.getString("donateShowAt").equals("1"))
				initVservServices();
		}

	}

	/**
	 * Last step of the gating chain. It starts the terms stage if needed, parses the ad and
	 * analytics switches, and starts each enabled library at START in its own try, so one failing
	 * library does not stop the rest. After a reward it then drives myOnResume itself. At END it
	 * only re-reads the switches that myOnResume, finish and the lifecycle methods depend on.
	 */
	private void initVservServices() {
		
		// The terms screen runs only at START and only when one of the two terms-gated services is
		// on. Its result sets the stage flags that onResume and myOnResume wait for.
		if (callflakes&&currentInstance.equals(START)||homeBaseWiddit&&currentInstance.equals(START)) {
			startVservEula();
        }
		
		// This assignment runs only when the config says true, so a false config leaves the field
		// at its current value.
		if (Boolean.parseBoolean(vservConfigBundle.getString("vserv")))
			vserv = Boolean.parseBoolean(vservConfigBundle.getString("vserv"));

		showAdOnlyAtStart = Boolean.parseBoolean(vservConfigBundle
				.getString("showAdOnlyAtStart"));
		showAdOnlyAtExit = Boolean.parseBoolean(vservConfigBundle
				.getString("showAdOnlyAtExit"));
		flurry = Boolean.parseBoolean(vservConfigBundle.getString("flurry"));
		apprater = Boolean.parseBoolean(vservConfigBundle.getString("apprater"));
		crittercism = Boolean.parseBoolean(vservConfigBundle
				.getString("critercism"));
		bugsense = Boolean.parseBoolean(vservConfigBundle.getString("bugsense"));
		googleAnalytics = Boolean.parseBoolean(vservConfigBundle
				.getString("googleanalytics"));
		apsalar = Boolean.parseBoolean(vservConfigBundle.getString("apsalar"));
		hockeyApp = Boolean.parseBoolean(vservConfigBundle
				.getString("hockeyapp"));
		vservTracking = Boolean.parseBoolean(vservConfigBundle
				.getString("vservTracking"));
		hasOffers = Boolean
				.parseBoolean(vservConfigBundle.getString("hasOffers"));
		appsFlyer = Boolean.parseBoolean(vservConfigBundle
				.getString("appsFlyer"));
		apptentive = Boolean.parseBoolean(vservConfigBundle
				.getString("apptentive"));

		// Reads as (vserv && !showAdOnlyAtStart) || flurry || apprater || bugsense ||
		// googleAnalytics. Each of these needs the END phase, for an exit ad, a session close or
		// the rating prompt.
		if (vserv && !showAdOnlyAtStart || flurry || apprater || bugsense
				|| googleAnalytics)
			keepInstanceAlive = true;

		// Flurry Tracking
		try {
			// Each library is started only at START. An END pass, including a recreated instance,
			// never opens a second session.
			if (flurry && currentInstance.equals(START))
				FlurryAgent.onStartSession(this,
						vservConfigBundle.getString("flurryKey"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Crittercism Tracking
		try {
			if (crittercism && currentInstance.equals(START)) {
				CrittercismConfig crittercismconfig = new CrittercismConfig();
				crittercismconfig.setLogcatReportingEnabled(true);
				Crittercism.initialize(this,
						vservConfigBundle.getString("critercismKey"),
						crittercismconfig);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// BugSense Tracking
		try {
			if (bugsense && currentInstance.equals(START))
				BugSenseHandler.initAndStartSession(
						getApplicationContext(),
						vservConfigBundle.getString("bugsenseKey"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (hockeyApp && currentInstance.equals(START)) {
				// Crash reports take their description from this process's log, filtered to the
				// HockeyApp tag at debug level, and use the device ANDROID_ID as the user id.
				CrashManager.register(
						this,
						vservConfigBundle.getString("hockeyappKey"),
						new CrashManagerListener() {
							@Override
							public String getDescription() {

								String description = "";
								try {
									// logcat -d dumps the current buffer and exits, so the read
									// loop ends at end of stream. An IOException leaves the
									// description empty.
									Process process = Runtime
											.getRuntime()
											.exec("logcat -d HockeyApp:D *:S");
									BufferedReader bufferedReader = new BufferedReader(
											new InputStreamReader(process
													.getInputStream()));

									StringBuilder log = new StringBuilder();
									String line = "";
									while ((line = bufferedReader.readLine()) != null) {
										log.append(line);
										log.append(System
												.getProperty("line.separator"));
									}

									bufferedReader.close();

									description = log.toString();
									
								} catch (IOException e) {
								}
								return description;
							}

							@Override
							public String getUserID() {
								return Settings.Secure.getString(
										VservServiceManager.this
												.getContentResolver(),
										Settings.Secure.ANDROID_ID);
							}

							@Override
							public boolean onCrashesFound() {
								return true;
							}

							@Override
							public void onCrashesSent() {

							}

							@Override
							public void onCrashesNotSent() {

							}
						});

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Apsalar tracking
		try {
			if (apsalar && currentInstance.equals(START))
				Apsalar.startSession(
						this,
						vservConfigBundle.getString("apsalarKey"),
						vservConfigBundle.getString("apsalarSecret"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Vserv Tracking
		try {
			if (vservTracking && currentInstance.equals(START)){
				// The Android ID fallback switch is applied before process so that this run of the
				// tracker uses it.
				VservTrackingManager.disableAndroidIdFallbackOnNoAdvertisementId(Boolean.parseBoolean(vservConfigBundle.getString("disableAndroidIdFallback")));
				VservTrackingManager.process(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// HasOffers Tracking
		try {
			if (hasOffers && currentInstance.equals(START)){
			// init must come before getInstance. The stored instance is what myOnResume uses to
			// measure sessions.
			MobileAppTracker.init(this,vservConfigBundle.getString("advertiserId"),vservConfigBundle.getString("conversionKey"));
			mobileAppTracker = MobileAppTracker.getInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// AppsFlyer Tracking
		try {
			// The developer key is set before sendTracking so the tracking call carries it.
			if (appsFlyer && currentInstance.equals(START)){
			AppsFlyerLib.setAppsFlyerKey(vservConfigBundle.getString("developerKey"));
			AppsFlyerLib.sendTracking(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If the reward finished after onResume had already run, the stage gate blocked that call,
		// so this call starts the start-ad step instead. The marker keeps it from running twice.
		if (!myOnResumeCalledPostSmartReward&&currentInstance.equals(START) && smartReward
				&& isSmartRewardStagePassed)
			myOnResume();

	}

	/**
	 * Routes each returning screen by request code: it marks the stage passed, then continues the
	 * chain, launches the app or finishes. onResume runs after this method, so a flag set here is
	 * already visible to its gate.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 888: result of the mandatory ad view
		if (vserv && requestCode == 888) {
			// Marks the start ad as shown, so the next myOnResume pass at START skips the ad and
			// switches to END.
			if (currentInstance.equals(START)) {
				isStartAdShown = true;
	                
				// Without keepInstanceAlive there is no exit phase, so the app launches and this
				// instance ends right after the start ad. Otherwise the next onResume finds
				// isStartAdShown set, switches to END and launches the app.
				if (!keepInstanceAlive) {
					startDeveloperActivity();
					finish();
				}

			} else {
				if (vserv) {
					isExitAdShown = true;
				}
				// After the exit ad the activity ends here unless a rating step still has to run.
				// In that case the next onResume continues to Apptentive or processApprater.
				if (!apprater && !apptentive)
					finish();
			}
		} else if (requestCode == TRY_BUY_REQUEST_CODE) {
			// A purchase-screen result passes the stage either way. The app opens only with
			// RESULT_OK and isAllowedToPlay true; otherwise this activity finishes and the app
			// never starts. Example: backing out of the screen gives RESULT_CANCELED, which leads
			// to finish.
			isTryAndBuyStagePassed = true;
			if (resultCode == Activity.RESULT_OK) {
				if (data != null
						&& data.getBooleanExtra("isAllowedToPlay", false))
					initVservServices();
				else
					finish();
			} else {
				finish();
			}
		} else if (requestCode == TRY_BUY_AMAZON_REQUEST_CODE) {
			// Same rule as the generic purchase result: only RESULT_OK with isAllowedToPlay
			// continues into initVservServices.
			isTryAndBuyAmazonStagePassed = true;
			if (resultCode == Activity.RESULT_OK) {
				if (data != null
						&& data.getBooleanExtra("isAllowedToPlay", false))
					initVservServices();
				else
					finish();
			} else {
				finish();
			}
		} 

		else if (requestCode == TRY_BUY_SAMSUNG_REQUEST_CODE) {
			isTryAndBuySamsungStagePassed = true;
			if (resultCode == Activity.RESULT_OK) {
				if (data != null
						&& data.getBooleanExtra("isAllowedToPlay", false))
					initVservServices();
				else
					finish();
			} else {
				finish();
			}
		} else if (requestCode == TRY_BUY_NOKIA_REQUEST_CODE) {
			isTryAndBuyNokiaStagePassed = true;
			if (resultCode == Activity.RESULT_OK) {
				if (data != null
						&& data.getBooleanExtra("isAllowedToPlay", false))
					initVservServices();
				else
					finish();
			} else {
				finish();
			}
		} else if (requestCode == TRY_BUY_FORTUMO_REQUEST_CODE) {
			isTryAndBuyFortumoStagePassed = true;
			if (resultCode == Activity.RESULT_OK) {
				if (data != null
						&& data.getBooleanExtra("isAllowedToPlay", false))
					initVservServices();
				else
					finish();
			} else {
				finish();
			}
		} else if (requestCode == DONATE_REQUEST_CODE) {
			// Donation results continue the chain only in the pre-launch mode. The result code is
			// not checked, so simply closing the screen also continues.
			isDonateStagePassed = true;
			if (vservConfigBundle.getString("donateShowAt").equals("1"))
				initVservServices();

		} 
		
		else if (requestCode == DONATE_AMAZON_REQUEST_CODE) {
			isDonateAmazonStagePassed = true;
			if (vservConfigBundle.getString("donateShowAt").equals("1"))
				initVservServices();

		} 
		
		else if (requestCode == DONATE_SAMSUNG_REQUEST_CODE) {
			isDonateSamsungStagePassed = true;
			if (vservConfigBundle.getString("donateShowAt").equals("1"))
				initVservServices();

		} 

		else if (requestCode == DONATE_NOKIA_REQUEST_CODE) {
			isDonateNokiaStagePassed = true;
			if (vservConfigBundle.getString("donateShowAt").equals("1"))
				initVservServices();

		} 
		else if(requestCode == DONATE_FORTUMO_REQUEST_CODE){
			isDonateFortumoStagePassed = true;
			if (vservConfigBundle.getString("donateShowAt").equals("1"))
				initVservServices();
		}
		else if (requestCode == SMART_REWARD_REQUEST_CODE) {
			// When the reward manager exists, the result is handed to it. A recreated instance has
			// no manager, so the flow restarts at START with the reward treated as passed.
			if (srm != null)
				srm.onSmartRewardResult(requestCode, resultCode, null);
			else if (wasActivityKilledBySystem) {
				// re initialize the services
				currentInstance = START;
				isSmartRewardStagePassed = true;
				decideServiceFlow();
			}
		} else if(requestCode == CALLFLAKES_REQUEST_CODE){
	        	// Accepting saves accepted and ask-later together in TermsAndConditionSettings, so
	        	// startVservEula skips the screen next time, then starts the accepted service and
	        	// marks its stage passed.
	        	if (resultCode == Activity.RESULT_OK) {
	        		if(data!=null&&data.getBooleanExtra("isCallFlakes", false)){
	        		TermsAndConditionSettings tAndC = new TermsAndConditionSettings(this);
	        	    
	        		askMeLaterCount = tAndC.getAskMeLaterCount();
	        	    userAccepted = true;
	        	    userAskMeLater = true;
	        	    tAndC.saveSetting(askMeLaterCount, userAskMeLater, userAccepted);
					isCallFlakesStagePassed = true;
	        		new CallFlakes(this).initCallFlakes("http://www.vserv.mobi");
	        		}
	        		if(data!=null&&data.getBooleanExtra("isHomeBaseWiddit", false)){
	        		TermsAndConditionSettings tAndC = new TermsAndConditionSettings(this);
	        	    
	        		askMeLaterCount = tAndC.getAskMeLaterCount();
	        	    userAccepted = true;
	        	    userAskMeLater = true;
	        	    tAndC.saveSetting(askMeLaterCount, userAskMeLater, userAccepted);
					isHomeBaseWidditPassed = true;
	        		new HomeBaseBootstrap(this);
	        		}
	        	} else {
	            	// Declining adds one to the stored ask-later count. Once the count exceeds
	            	// two, userAskMeLater is saved as true and startVservEula stops asking.
	            	// Example: counts 1 and 2 keep asking; the third decline saves 3 with
	            	// ask-later true. Both stages pass, so the app continues either way.
	            	TermsAndConditionSettings tAndC = new TermsAndConditionSettings(this);
	            	askMeLaterCount = tAndC.getAskMeLaterCount();
	        		askMeLaterCount = askMeLaterCount+1;
	        		userAccepted = false;
	        		userAskMeLater = false;
	            	if(askMeLaterCount > 2) {
	            		userAskMeLater=true;
	            	}
	            	isCallFlakesStagePassed = true;
	            	isHomeBaseWidditPassed = true;
	            	tAndC.saveSetting(askMeLaterCount, userAskMeLater, userAccepted);
				}
	        }

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    // The back key is swallowed so the user cannot leave this screen while the flow runs.
	    // Every exit goes through finish.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	      return true;
	    }

	    return super.onKeyDown(keyCode, event);
	  }

	/**
	 * The analytics start and the Apptentive start run only in START. They pair with the END-only
	 * stops in onStop and onDestroy.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	
		// GoogleAnalytics StartSession
		if (googleAnalytics && currentInstance.equals(START))
			EasyTracker.getInstance(this).activityStart(this);
		
		if (apptentive && currentInstance.equals(START))
			Apptentive.onStart(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (apptentive && currentInstance.equals(END))
			Apptentive.onStop(this);
		
		// Tracking is invalidated on every destroy while tracking is on, in either phase.
		try {
			if (vservTracking){
				VservTrackingManager.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		// GoogleAnalytics stopSession
		if (googleAnalytics && currentInstance.equals(END))
			EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Decides whether an ad is due in the current phase and has a side effect: it first counts
	 * down a stored skip counter in vserv_startAfterCount. Example: startAfterCount_start "2"
	 * skips the first two start checks, storing 1 and then 0, and lets the third go on to the
	 * blocking and MCC rules. Once at 0, the counter stays there.
	 */
	@SuppressLint("InlinedApi")
	private boolean shouldCallAd() {
		boolean shouldCallAd = false;
		
		String startAfterCountKey = "startAfterCount_start";
		String blockAdsKey = "blockAds_start";
		
		if(currentInstance.equals(END)) {
			startAfterCountKey = "startAfterCount_end";
			blockAdsKey = "blockAds_end";
		}
		
		int startAfterCountFromXML = 0;
		// A missing or non-digit count is treated as 0, meaning no skips.
		if (!TextUtils.isEmpty(vservConfigBundle.getString(startAfterCountKey))
				&& TextUtils.isDigitsOnly(vservConfigBundle.getString(startAfterCountKey)))
			startAfterCountFromXML = Integer.parseInt(vservConfigBundle.getString(startAfterCountKey));

		// MODE_MULTI_PROCESS is available from Honeycomb on
		SharedPreferences preference;
		// MODE_MULTI_PROCESS makes the preference file reread across processes. Older platform
		// versions use MODE_PRIVATE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    preference = getSharedPreferences("vserv_startAfterCount", MODE_MULTI_PROCESS);
		else
		    preference = getSharedPreferences("vserv_startAfterCount", MODE_PRIVATE);

		// The stored value takes precedence; the config value only applies while nothing is
		// stored.
		int startAfterCountPreference = preference.getInt(startAfterCountKey, startAfterCountFromXML);

		if(startAfterCountPreference > 0) {
			preference.edit().putInt(startAfterCountKey, startAfterCountPreference - 1).commit();
		}
		else if(!Boolean.parseBoolean(vservConfigBundle.getString(blockAdsKey)) || !shouldBlockAds()) {
			if(!shouldExcludeMcc())
				shouldCallAd = true;
		} 
		
		return shouldCallAd;
	}
	
	/**
	 * Reads a flag the app keeps in its own preferences, named by the phase's config, and blocks
	 * ads when the flag equals the configured value. With the built-in start config, stopPreAd set
	 * to true in showAds blocks, false allows, and an absent flag allows because showAdsOnNoFlags
	 * is "true". An unknown data type never blocks.
	 */
	@SuppressLint("InlinedApi")
	private boolean shouldBlockAds() {
		
		boolean shouldBlockAds = true;

		String preferenceName = null;
		String flagName = null;
		String flagDataType = null;
		String flagValueToCompare = null;
		String showAdsOnNoFlags = null;
		
		if(currentInstance.equals(START)) {
			preferenceName = vservConfigBundle.getString("preferenceName_start");
			flagName = vservConfigBundle.getString("flagName_start");
			flagDataType = vservConfigBundle.getString("flagDataType_start");
			flagValueToCompare = vservConfigBundle.getString("flagValueToCompare_start");
			showAdsOnNoFlags = vservConfigBundle.getString("showAdsOnNoFlags_start");
		} else {
			preferenceName = vservConfigBundle.getString("preferenceName_end");
			flagName = vservConfigBundle.getString("flagName_end");
			flagDataType = vservConfigBundle.getString("flagDataType_end");
			flagValueToCompare = vservConfigBundle.getString("flagValueToCompare_end");
			showAdsOnNoFlags = vservConfigBundle.getString("showAdsOnNoFlags_end");
		}

		// MODE_MULTI_PROCESS is available from Honeycomb on
		SharedPreferences preference;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    preference = getSharedPreferences(preferenceName, MODE_MULTI_PROCESS);
		else
		    preference = getSharedPreferences(preferenceName, MODE_PRIVATE);
		
		// Whether the key is present, not its value, decides between comparing the flag and
		// falling back to showAdsOnNoFlags.
		if(preference.contains(flagName)) {

			if(flagDataType.equalsIgnoreCase("boolean")) {
				boolean targetValue = Boolean.parseBoolean(flagValueToCompare);
				boolean preferenceValue = preference.getBoolean(flagName, false);
				if(preferenceValue == targetValue) {
					shouldBlockAds = true;
				} else {
					shouldBlockAds = false;
				}
			} else if(flagDataType.equalsIgnoreCase("int")) {
				int targetValue = Integer.parseInt(flagValueToCompare);
				int preferenceValue = preference.getInt(flagName, 0);
				if(preferenceValue == targetValue) {
					shouldBlockAds = true;
				} else {
					shouldBlockAds = false;
				}

			} else if(flagDataType.equalsIgnoreCase("String")) {
				String targetValue = flagValueToCompare;
				String preferenceValue = preference.getString(flagName, "");
				// An empty stored string never blocks, whatever the compare value is.
				if(preferenceValue.length()>0 && preferenceValue.equals(targetValue)) {
					shouldBlockAds = true;
				} else {
					shouldBlockAds = false;
				}
				
			} else if(flagDataType.equalsIgnoreCase("float")) {
				// The float flag is compared with ==, so it must equal the parsed value exactly.
				float targetValue = Float.parseFloat(flagValueToCompare);
				float preferenceValue = preference.getFloat(flagName, 0.0f);
				if(preferenceValue == targetValue) {
					shouldBlockAds = true;
				} else {
					shouldBlockAds = false;
				}
				
			} else if(flagDataType.equalsIgnoreCase("long")) {
				long targetValue = Long.parseLong(flagValueToCompare);
				long preferenceValue = preference.getLong(flagName, 0);
				if(preferenceValue == targetValue) {
					shouldBlockAds = true;
				} else {
					shouldBlockAds = false;
				}
			} else {
				shouldBlockAds = false;
			}
			
		} else {
			if(!Boolean.parseBoolean(showAdsOnNoFlags)) {
				shouldBlockAds = true;
			} else {
				shouldBlockAds = false;
			}
		}
		
		return shouldBlockAds;
	}
	
	/**
	 * Excludes ads when the current network operator code, MCC followed by MNC, equals or starts
	 * with any comma-separated entry in the phase's list. Example: list "123,456" and operator
	 * "45601" match on "456". An empty list or operator, or any exception, means no exclusion.
	 */
	private boolean shouldExcludeMcc(){
	    try {
		String mccExclusionListKey = "mccExclusionList_start";
		String mccExclusionList = null;
		
		if(currentInstance.equals(END))
		    mccExclusionListKey = "mccExclusionList_end";
		
		mccExclusionList = vservConfigBundle.getString(mccExclusionListKey);
		
		if(!TextUtils.isEmpty(mccExclusionList)) {
	            TelephonyManager tmanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	            String mcc_mnc = tmanager.getNetworkOperator();
	            
	            if(!TextUtils.isEmpty(mcc_mnc)) {
		            String[] mccList = mccExclusionList.split("\\,");
		            
		            for(int i=0; i<mccList.length; i++) {
		        	if(mcc_mnc.equals(mccList[i]) || mcc_mnc.startsWith(mccList[i]))
		        	    return true;
		            }
	            }
		}
	    }
	    catch(Exception e){}
	    
	    return false;
	}
	
	 /**
	  * Returns true only when this package holds both the INTERNET and ACCESS_NETWORK_STATE
	  * permissions and an active network reports connected. A missing permission counts as
	  * offline, which in onResume brings up the dialog.
	  */
	 private boolean isNetworkConnected() {
	        final PackageManager pm = mContext.getPackageManager();
	        int hasPerm = pm.checkPermission(android.Manifest.permission.INTERNET,
	                getPackageName());
	        int hasPermStat = pm.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, getPackageName());
	        
	        if (hasPerm == PackageManager.PERMISSION_GRANTED && hasPermStat == PackageManager.PERMISSION_GRANTED) {
	            ConnectivityManager cm = (ConnectivityManager) mContext
	                    .getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo ni = cm.getActiveNetworkInfo();
	            if (ni != null) {
	                return ni.isConnected();
	            } else {
	                return false;
	            }
	        } else {
	            return false;
	        }
	    }
	 
	 /**
	  * XORs each character with the key character at the same index modulo the key length, so the
	  * key repeats along the input, and applying it twice with the same key returns the input.
	  * Example: a 5-character input with a 3-character key uses key indexes 0, 1, 2, 0, 1. A null
	  * input returns null.
	  */
	 private String xOrString(String datatoEncrypt, String key){
		
		    if(datatoEncrypt!=null){
		    StringBuffer sb=new StringBuffer();
		    for(int i=0;i<datatoEncrypt.length();i++){
		    sb.append((char)(datatoEncrypt.charAt(i)^key.charAt(i%key.length())));
		    }
		    return sb.toString();
		    }
		    return null;
		}

	
	/**
	 * Skips the terms screen when the user already accepted or chose ask-later, marking both terms
	 * stages passed. Otherwise it clears both flags and opens VservTAndCActivity with both service
	 * switches; the result returns under CALLFLAKES_REQUEST_CODE.
	 */
	void startVservEula() {
        TermsAndConditionSettings tAndC = new TermsAndConditionSettings(this);
        if(tAndC.isUserAccepted() || tAndC.isUserAskMeLater()) {
		    isCallFlakesStagePassed = true;
			isHomeBaseWidditPassed = true;
        	
        } else  {
        	isCallFlakesStagePassed = false;
			isHomeBaseWidditPassed = false;

        	Intent intent = new Intent(context, VservTAndCActivity.class);
			intent.putExtra("callFlakes", callflakes);
			intent.putExtra("homeBaseWiddit", homeBaseWiddit);

            startActivityForResult(intent, CALLFLAKES_REQUEST_CODE);
        }
    }
}
