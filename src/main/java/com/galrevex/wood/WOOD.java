/*
 * The main activity boots the app and switches screens in response to network broadcasts. On a
 * fresh launch, onCreate copies configuration strings into static holders, derives a client id and
 * issues the first network request. Each NETWORK_REQUEST_COMPLETE broadcast then picks the next
 * layout or chains the next request through the shared static ScreenManager. Static fields outlive
 * the activity, so a relaunch within the threshold reuses the existing screen manager. The
 * receiver is registered in onStart and unregistered in onStop, so broadcasts are handled only
 * while the activity is started.
 */
package com.galrevex.wood;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.galrevex.common.ActionListener;
import com.galrevex.common.Globals;
import com.galrevex.common.network.EmailHandler;
import com.galrevex.common.network.FacebookHandler;
import com.galrevex.common.network.NetworkDialog;
import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.network.SMSPostActivity;
import com.galrevex.common.network.TwitterHandler;
import com.galrevex.common.windows.AnimationPage;
import com.galrevex.common.windows.HomePage;
import com.galrevex.common.windows.MyReportPage;
import com.galrevex.common.windows.PageManager;
import com.galrevex.common.windows.SelectProviderPage;
import com.galrevex.common.windows.SettingsPage;
import com.galrevex.common.windows.StoryPage;
import com.galrevex.common.windows.VideoPage;

import java.security.MessageDigest;

public class WOOD extends Activity {
	
	// ** number of milliseconds before application is treated as launching fresh (180000 = 3 minutes)
	static final long STOPPED_THRESHOLD = 180000; 
	
	/**
	 * Points at the most recently created activity; the receiver and the device-id lookup use it
	 * rather than the enclosing instance.
	 */
	public static WOOD mInstance;
	/**
	 * Built only on a fresh launch; otherwise the existing manager is rebound to the new activity
	 * through setActivity.
	 */
	static ScreenManager mScreenManager;
	/**
	 * Set false only when request 0 completes, and set back to true by QUIT_APP or by onCreate. A
	 * relaunch before the bootstrap request finishes therefore still starts fresh.
	 */
	static boolean freshLaunch = true;
	static boolean stopped = false;
	/**
	 * Starts at 0, so on the first launch the elapsed time is the whole epoch time, far past the
	 * threshold.
	 */
	static long stoppedTime = 0;
	
	/**
	 * Sets up the application on a fresh launch, or hands the existing
	 * screen manager to this activity when relaunched within the threshold.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // Example: stopped at 1,000,000 ms and recreated at 1,120,000 ms gives 120,000, which is
        // under 180,000, so the screens are kept unless the page stack is empty. This check can
        // only force a fresh launch; it never clears the flag.
        long elapsed = System.currentTimeMillis() - stoppedTime;
        if (elapsed >= STOPPED_THRESHOLD || PageManager.getStackSize() == 0)
        	freshLaunch = true;
        
        mInstance = this;
        
        // Android requires window features to be requested before content is added, so this stays
        // ahead of the screen manager calls below.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        
        if (freshLaunch) {
        	mScreenManager = new ScreenManager(this);
        }
        else {
        	mScreenManager.setActivity(this);
        }
        
        // Runs on both paths, so Globals always holds the current activity.
        Globals.setActivity(this);
        
        if (freshLaunch) {
	        mScreenManager.changeScreen(R.layout.stationsplash);
	        
			Globals.AppName = getString(R.string.app_name);
	        NetworkHandler netHandler = NetworkHandler.getInstance();
	        NetworkHandler.Market_URL = getString(R.string.Market_URL);
	        NetworkHandler.Lookup_URL = getString(R.string.Lookup_URL);
	        		
	        Globals.multipleProviders = false;
	        // Only the exact string "true" enables multiple providers; any other value leaves the
	        // flag false.
	        if( getString(R.string.Enable_MNP).equals("true"))
	        	Globals.multipleProviders = true;
	        
	        // In multi-provider mode the URL starts empty. loadBootstrapUrl may fill it, and the
	        // emptiness check further down then chooses between the market request and the
	        // bootstrap request.
	        if (Globals.multipleProviders)
	        	Globals.news_provider_bootstrap_url = "";
	        else
	        	Globals.news_provider_bootstrap_url=getString(R.string.news_provider_bootstrap_url);
	        
	        Globals.X_BUNDLE_ID=getString(R.string.X_BUNDLE_ID_value);
	        // If reading this resource throws, the exception is swallowed and X_BUNDLE_VERSION
	        // keeps whatever value it already had.
	        try { Globals.X_BUNDLE_VERSION=getString(R.string.X_BUNDLE_VERSION_value); } catch( Throwable t ) {}
	        
	        // ** client id is the MD5 of "android" + device id, falling back to the raw device id
			TelephonyManager tm = (TelephonyManager) WOOD.mInstance.getSystemService(Context.TELEPHONY_SERVICE);
	        String deviceId = tm.getDeviceId();
			try {
				MessageDigest m = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset.
				m.update(("android" + deviceId).getBytes());
				byte[] digest = m.digest();
				StringBuffer hs = new StringBuffer();
				// Each byte is written as two lowercase hex digits, with negative bytes formatted
				// unsigned, so the 16-byte MD5 becomes a 32-character id.
				for (int i = 0; i < digest.length; i++)
					hs.append(String.format("%02x", digest[i]));
				Globals.CLIENTID = hs.toString();
			} catch (Exception e) { Globals.CLIENTID = deviceId; }
	        
	    	ActionListener.setActivity(mInstance);
	    	// A frame-rate string that is not an integer throws NumberFormatException here and
	    	// ends onCreate.
	    	AnimationPage.setFrameRate(Integer.parseInt(getString(R.string.Animation_Frame_Rate)));
	    	
	    	TwitterHandler.setTwitterURL(getString(R.string.TwitterURL));
	    	TwitterHandler.setTwitterFormat(getString(R.string.TwitterFormat));
	    	TwitterHandler.setTwitterPrefix(getString(R.string.TwitterPrefix));
	    	// The SMS prefix reuses the TwitterPrefix resource.
	    	SMSPostActivity.setSMSPrefix(getString(R.string.TwitterPrefix));

	    	// App ID you get when you register with Facebook
	    	FacebookHandler.setFBAppID(getString(R.string.FB_App_ID));
	    	EmailHandler.setEmailPrefix(getString(R.string.EmailSubjectPrefix));
	    	
	    	MyReportPage.setMediaPrefix(getString(R.string.MediaPrefix));
	    	MyReportPage.setStationContentFolder(getString(R.string.StationContentFolder));
	    	MyReportPage.setEmailSubjectLine(getString(R.string.EmailSubjectLine));
	    	
	        SettingsPage.setActivity(this);
	    	SelectProviderPage.setActivity(this);

	    	StoryPage.loadFontPreference();
	    	
	    	// The handler needs its context before any makeRequest call below.
	    	netHandler.setContext(this);
	    	
	        if (Globals.multipleProviders) {
	        	SelectProviderPage.loadBootstrapUrl();
	        	
	        	// Coordinates are stored as strings and parsed here. A value that is not a number
	        	// throws.
	        	double lastNetLat = Double.parseDouble(SelectProviderPage.getLastLatitude());
	        	double lastNetLng = Double.parseDouble(SelectProviderPage.getLastLongitude());
	        	double currentNetLat = Double.parseDouble(SelectProviderPage.getCurrentLatitude());
	        	double currentNetLng = Double.parseDouble(SelectProviderPage.getCurrentLongitude());
	        	
	        	Globals.startupLatitude = SelectProviderPage.getCurrentLatitude();
				Globals.startupLongitude = SelectProviderPage.getCurrentLongitude();
				
				// If the current pair is exactly (1,1), the last saved pair is used for both
				// startup and distance. If instead the last pair is (1,1), it takes the current
				// values, so the distance below becomes zero.
				if ((currentNetLat == 1) && (currentNetLng == 1)) {
					Globals.startupLatitude = SelectProviderPage.getLastLatitude();
					Globals.startupLongitude = SelectProviderPage.getLastLongitude();
					currentNetLat = lastNetLat;
					currentNetLng = lastNetLng;
				} else if ((lastNetLat == 1) && (lastNetLng == 1)) {
					lastNetLat = currentNetLat;
					lastNetLng = currentNetLng;
				}
				
				// Whichever pair was chosen above is saved as the last location for the next
				// launch.
				SelectProviderPage.saveLatitude(Globals.startupLatitude);
				SelectProviderPage.saveLongitude(Globals.startupLongitude);
					
				// An empty bootstrap URL means no provider is known yet, so request 15 goes to the
				// market URL.
				if (Globals.news_provider_bootstrap_url.length() == 0) {
	        		netHandler.makeRequest(15, NetworkHandler.Market_URL);
	        	}
	        	else {
	        		// Example: last (40.0, -74.0) and current (42.0, -71.0) give differences of
	        		// 2.0 and 3.0, both over 1.25, so dialog 4 is shown. Current (40.5, -71.0)
	        		// gives 0.5 and 3.0, so the bootstrap request is made. A current reading of
	        		// (0,0) also shows the dialog; that test re-reads the stored strings rather
	        		// than the substituted values.
	        		double differenceInLatitude = Math.abs(currentNetLat - lastNetLat);
					double differenceInLongitude = Math.abs(currentNetLng - lastNetLng);
	        		if (((differenceInLatitude > 1.25) && (differenceInLongitude > 1.25)) ||
	        				((Double.parseDouble(SelectProviderPage.getCurrentLatitude())==0) && (Double.parseDouble(SelectProviderPage.getCurrentLongitude())==0))) {
	        				// The dialog is built by ScreenManager.createDialog through
	        				// onCreateDialog.
	        				showDialog(4);
	        		}
	        		else
	        		{
		        			netHandler.makeRequest(0, Globals.news_provider_bootstrap_url);
	        		}
	        	}
	        } else {
	        	// normal flow of logic for getting and starting up a provider
	        	netHandler.makeRequest(0, Globals.news_provider_bootstrap_url);	
	        }
        } else {
        	// On a relaunch nothing is reloaded; the manager restores its own screens.
        	stopped = false;
        	mScreenManager.relaunch();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Codes 8000 and 8001 take the picked image URI from the result intent. Code 8002 ignores
        // the intent and uses the URI MyReportPage prepared. All three send the same link and
        // subject line with the image attached, and a cancelled result sends nothing.
        switch(requestCode) {
	        case 8000:
	        	if(resultCode != RESULT_CANCELED) {
	        		Uri selectedImage = data.getData();
	        		EmailHandler.email_Label_To_Subject_Text_AttachmentUri(
	        				"", new String[] {(String) MyReportPage.pageData.get("link"), }, MyReportPage.emailSubjectLine, "", selectedImage);
	        	}
	        	break;
	        case 8001:
	        	if(resultCode != RESULT_CANCELED) {
	        		Uri selectedImage = data.getData();
	        		EmailHandler.email_Label_To_Subject_Text_AttachmentUri(
	        				"", new String[] {(String) MyReportPage.pageData.get("link"), }, MyReportPage.emailSubjectLine, "", selectedImage);
	        	}
	        	break;
	        case 8002:
	        	if(resultCode != RESULT_CANCELED) {
	        		// ** tell the media scanner about the new file
	        		new MediaScannerNotifier(this, MyReportPage.getFilePath(), null);
	        		
	        		Uri photoUri = MyReportPage.getContentUri();
	        		EmailHandler.email_Label_To_Subject_Text_AttachmentUri(
	        				"", new String[] {(String) MyReportPage.pageData.get("link"), }, MyReportPage.emailSubjectLine, "", photoUri);
	        	}
	        	break;
        }
    }
    
    /**
     * Queries only the MediaStore DATA column for the URI and returns the first row's value as a
     * file path. managedQuery ties the cursor to this activity's lifecycle.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    @Override
    protected void onStart() {
    	// ** register receiver for messages sent from network request handlers
        super.onStart();
        // The action names here must match the branches of mReceiver; an action that is not listed
        // never reaches it.
        IntentFilter theFilter = new IntentFilter("NETWORK_REQUEST_COMPLETE");
        theFilter.addAction("NETWORK_REQUEST_ERROR");
        theFilter.addAction("RELOAD_STORY");
        theFilter.addAction("START_PROGRESS_BAR");
        theFilter.addAction("STOP_PROGRESS_BAR");
        theFilter.addAction("HIT_STATS_URL");
        theFilter.addAction("QUIT_APP");
        theFilter.addAction("SELECT_NEWS_PROVIDER");
        theFilter.addAction("UPDATE_ORIENTATION");
        theFilter.addAction("SHOW_LARGER_IMAGE");
        theFilter.addAction("HIDE_LARGER_IMAGE");
        registerReceiver(mReceiver, theFilter);
        // Sent right after registering, so the receiver removes any progress dialog 3 left from
        // before the stop.
        sendBroadcast(new Intent("STOP_PROGRESS_BAR"));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    

    @Override
    protected void onStop() {
    	// ** remember when we were stopped so a later launch can decide whether to start fresh
    	stopped = true;
    	// Recorded before unregistering, so onCreate can measure how long the app was stopped.
    	stoppedTime = System.currentTimeMillis();
        super.onStop();
        // Pairs with the registration in onStart; while stopped, these broadcasts are not handled.
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent pKey) {
    // ** check for back key
        return (keyCode == KeyEvent.KEYCODE_BACK && mScreenManager.handleBackKey(pKey)) ? true : super.onKeyDown(keyCode, pKey);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent pKey) {
    // ** check for back key
        return (keyCode == KeyEvent.KEYCODE_BACK) ? true : super.onKeyMultiple(keyCode, repeatCount, pKey);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent pKey) {
    // ** check for back key
        return (keyCode == KeyEvent.KEYCODE_BACK && mScreenManager.handleBackKey(pKey)) ? true : super.onKeyUp(keyCode, pKey);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// ** have screen manager manage options
        menu.clear();
        return mScreenManager.setupMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// ** have screen manager handle options
        return (item.getItemId() == -14) ? super.onOptionsItemSelected(item) : mScreenManager.respondToMenuItem(item);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// ** have screen manager handle dialog generation
    	return mScreenManager.createDialog(id);
    }
    
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if( intent.getAction().compareTo( "NETWORK_REQUEST_COMPLETE")==0 ) {
    			// Every completed request triggers a stats hit through the HIT_STATS_URL branch
    			// below.
    			sendBroadcast(new Intent("HIT_STATS_URL"));
    			try { 
    				// keep the progress dialog up for requests that refresh the current screen
    				if (NetworkHandler.getInstance().getRequestToProcess() != 2 && NetworkHandler.getInstance().getRequestToProcess() != 14) {
		    			dismissDialog(3); 
		    			removeDialog(3); 
    				}
    			} 
    			catch (Exception e) { /* dialog was not showing */ }
    			// Requests are dispatched by type. The startup chain is 0, then 4, then 2, ending
    			// in a refresh; 13 chains to 14 the same way.
    			switch(NetworkHandler.getInstance().getRequestToProcess()) {
	    			case 0:
		    			{
		    				// The bootstrap finished, so later recreations within the threshold
		    				// reuse the screens. Request 4 loads HomePage.link.
		    				freshLaunch = false;
		    				NetworkHandler.getInstance().makeRequest(4, HomePage.link);
		    			}
		    			break;
		    			
	    			case 4:
	    				{
		                	mScreenManager.changeScreen(R.layout.menupage);
		                	SettingsPage.loadSettings();
		            		NetworkHandler.getInstance().makeRequest(2, "");
	    				}
	    				break;
	    			
	    			case 8:
	    				mScreenManager.changeScreen(R.layout.animationpage);
	    				break;
	
	    			case 10:
	    				mScreenManager.changeScreen(R.layout.myreportpage);
	    				break;
	    				
	    			case 9:
	    				mScreenManager.changeScreen(R.layout.aboutpage);
	    				break;
	    				
	    			case 13:
	    				mScreenManager.changeScreen(R.layout.selectproviderstationpage);
	    				NetworkHandler.getInstance().makeRequest(14, "");
	    				break;
	    			
	    			case 12:
	    				// Passes an extra true flag to changeScreen; no other branch passes it.
	    				mScreenManager.changeScreen(R.layout.selectprovidercitypage,true);
	    				break;
	    				
	    			case 7:
	    				mScreenManager.changeScreen(R.layout.imagepage);
	    				break;
	    				
	    			case 3:
	    				mScreenManager.changeScreen(R.layout.story);
	    				break;
	    				
	    			case 6:
	    				{
	    					// Video plays in a separate activity, which is given its layout and
	    					// video view ids as extras.
	    					Intent videoIntent = new Intent(mInstance, VideoPage.class);
	    					videoIntent.putExtra("LayoutID", R.layout.videopage);
	    					videoIntent.putExtra("VideoViewID", R.id.video_view);
	    					mInstance.startActivity(videoIntent);
	    				}
	    				break;
	
	    			case 2:
	    			case 14:
	    				mScreenManager.refresh();
	    				break;
	    			}
    		} else if (intent.getAction().compareTo( "SHOW_LARGER_IMAGE") == 0) {
    			// ** show larger image
    			mInstance.showDialog(5);
    		} else if (intent.getAction().compareTo( "HIDE_LARGER_IMAGE") == 0) {
    			// ** hide larger image
    			try { mInstance.removeDialog(5); } catch(Exception e) { }
    		} else if (intent.getAction().compareTo("SELECT_NEWS_PROVIDER")==0 ) {
    			mScreenManager.changeScreen(R.layout.selectprovidercitypage);
	    	} else if (intent.getAction().compareTo("HIT_STATS_URL")==0 ) {			
				NetworkHandler.getInstance().hitStatsURL();
			} else if (intent.getAction().compareTo("RELOAD_STORY")==0 ) {
				mScreenManager.changeScreen(R.layout.story);
			} else if (intent.getAction().compareTo("NETWORK_REQUEST_ERROR") == 0) {
				try { 
	    			dismissDialog(3); 
	    			removeDialog(3); 
				} 
				catch (Exception e) { }
				
				// Any progress dialog is removed first, then the last error recorded by the
				// network handler is shown.
				new NetworkDialog(mInstance,NetworkHandler.getInstance().getLastError());
			} else if (intent.getAction().compareTo("START_PROGRESS_BAR")==0 ) {
				// Suppressed only while multiple providers are enabled and the app is still at the
				// splash screen.
				if (!Globals.multipleProviders || !Globals.atSplash)
					showDialog(3);
			} else if (intent.getAction().compareTo("STOP_PROGRESS_BAR")==0 ) {
				// Separate try blocks let removeDialog still run when dismissDialog throws because
				// the dialog is not showing.
				try { dismissDialog(3); } catch (Exception e) { }
				try { removeDialog(3); } catch (Exception e) { }
			} else if (intent.getAction().compareTo("QUIT_APP")==0 ) {
				// ** quit app
        		freshLaunch = true;
				// freshLaunch is reset first, so the next onCreate rebuilds everything.
				WOOD.this.finish();
			}
    	}    		
    };
    
	/**
	 * Holds a MediaScannerConnection to this client and scans one path. A null MIME type lets the
	 * scanner infer it from the file extension.
	 */
	private static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
	    private MediaScannerConnection mConnection;
	    private String mPath;
	    private String mMimeType;
	    
	    public MediaScannerNotifier(Context context, String filePath, String mimeType) {
	        mPath = filePath;
	        mMimeType = mimeType;
	        mConnection = new MediaScannerConnection(context, this);
	        mConnection.connect();
	    }
	    
	    public void onMediaScannerConnected() {
	        mConnection.scanFile(mPath, mMimeType);
	    }
	    
	    public void onScanCompleted(String path, Uri uri) {
	        mConnection.disconnect();
	    }        
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
