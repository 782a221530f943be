/*
 * Shows the screen that drives the Play expansion-file downloader. onCreate builds the views in
 * code and creates a client stub, onStart connects the stub and asks the library to start the
 * download service, and onStop disconnects it. The library then calls back onServiceConnected,
 * onDownloadStateChanged and onDownloadProgress, which keep the remote service proxy and update
 * the progress bar, label and two buttons. Each button's caption is one of the ACTION strings, and
 * onButtonPressed maps that caption back to an action, so state handling and button handling share
 * these constants.
 */
package com.gartavio.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class PlayStoreDownloadActivity extends Activity implements IDownloaderClient {
	/**
	 * These serve both as visible button captions and as the keys that onButtonPressed compares
	 * with equals. Changing a string changes both at once.
	 */
	static final String
		ACTION_NETWORK = "Network settings",
		ACTION_WIFI = "Wi-Fi settings",
		ACTION_STORAGE = "Storage settings",
		ACTION_USE_MOBILE = "Use mobile data",
		ACTION_RETRY = "Retry",
		ACTION_RESUME = "Resume",
		ACTION_PAUSE = "Pause",
		ACTION_BOOT = "Let's go!";
	
	private static final String TAG = "PlayStoreDownloadActivity";
	
    /**
     * Created in onCreate, then connected in onStart and disconnected in onStop.
     */
    private IStub mDownloaderClientStub;
    /**
     * Set only in onServiceConnected. The Pause, Resume and Use mobile data actions call through
     * it.
     */
    private IDownloaderService mRemoteService;
    
    private ImageView logo;
    private ProgressBar progress;
    private TextView label;
    private Button button1, button2;
    
    // ------------------------------------------------------------------------
    // Activity Overrides
    // ------------------------------------------------------------------------
    
    /**
     * Converts a length in scaled pixels to a length in screen pixels.
     * 
     * @param sp Length in scaled pixels.
     * @return Length in screen pixels.
     */
    int sp2px(int sp) {
    	DisplayMetrics metrics = new DisplayMetrics();  

    	getWindowManager().getDefaultDisplay().getMetrics(metrics);  
    	
    	// Multiplies by the display's scaledDensity and truncates toward zero. For example, 20 sp
    	// at a scaledDensity of 2.0 gives 40 px.
    	return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }
    
    /**
     * Constructs our view dynamically and sets it as the current content view.
     */
    private void initializeDownloadUI() {
    	// Find out how big the screen is and whether to use a vertical or 
    	// horizontal layout of buttons.
    	Rect size = new Rect();        
    	// The visible frame leaves out system bars. Buttons are laid out side by side when this
    	// area is wider than it is tall.
    	getWindow().getDecorView().getWindowVisibleDisplayFrame(size);
        boolean horiz = size.width() > size.height();
        
        // Screens up to 320 px wide get no side padding. At 720 px wide, the side padding is
        // (720-320)/4 = 100.
        int padding = sp2px(20), hpadding = size.width() <= 320 ? 0 : (size.width() - 320) / 4;
        
        // Logo, limited in size relative to the screen.
        logo = new ImageView(this);
        logo.setImageResource(GartavioApplication.get(this).logo());
        logo.setAdjustViewBounds(true);
        // Example: at 720 px wide the logo is capped at 200+400/3 = 333 px. Below 320 px the term
        // is negative, so the cap drops under 200.
        logo.setMaxWidth(200 + (size.width() - 320) / 3);
        logo.setMaxHeight(200 + (size.height() - 320) / 3);
        
        // Progress bar.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        
    	// Label (info, error, etc) text.
    	label = new TextView(this);
    	label.setSingleLine(false);
    	label.setMinLines(3);
    	label.setMaxLines(3);
    	// A fixed three lines keep the buttons from shifting when the label text changes length.
    	label.setLines(3);
    	label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    		label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      
    	// Button layout.
    	LinearLayout buttons = new LinearLayout(this);
    	buttons.setOrientation(horiz ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    	buttons.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    	button1 = newButton();
    	button2 = newButton();
    	buttons.addView(button1);
    	buttons.addView(button2);
        
    	// Construct everything into a single view in the correct order.
    	LinearLayout layout = new LinearLayout(this);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	layout.setGravity(Gravity.CENTER);
    	layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	layout.addView(logo);
    	layout.addView(progress);
    	layout.addView(label);
    	layout.addView(buttons);
    	
    	logo.setPadding(hpadding, 0, hpadding, padding);
    	progress.setPadding(hpadding, 0, hpadding, padding);
    	label.setPadding(0, 0, 0, padding / 2);
    	buttons.setPadding(hpadding, 0, hpadding, 0);
    	
    	// All ready to go, set initial visibility.
    	progress.setVisibility(View.INVISIBLE);
    	// INVISIBLE keeps the first button's space in the layout, while GONE lets the second
    	// button take up no room.
    	button1.setVisibility(View.INVISIBLE);
    	button2.setVisibility(View.GONE);
    	
        setContentView(layout);
    }    
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Draw the UI.
        initializeDownloadUI();
        
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, PlayStoreDownloadService.class);
    }
    
    /**
     * Called when the activity is about to be shown.
     */
    @Override
    protected void onStart() {
        if (null != mDownloaderClientStub) {
            // The stub is connected before the service is started so that the service's callbacks
            // can reach this activity.
            mDownloaderClientStub.connect(this);
        }
        
    	try {
    		Intent launchIntent = this.getIntent();
    		// The download service uses this intent for its notification. It copies the launch
    		// action and categories so the activity reopens as it was first started.
    		Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
        
	        // CLEAR_TOP brings an already running instance of this activity to the front instead
	        // of stacking a new one.
	        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
	        
	        if (launchIntent.getCategories() != null) {
	            for (String category : launchIntent.getCategories()) {
	            	intentToLaunchThisActivityFromNotification.addCategory(category);
	            }
	        }
        
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes
	        // its extras on each start.
	        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
        
	        // Start the download service (if required).
	        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, PlayStoreDownloadService.class);
	        Log.i(TAG, "startDownloadServiceIfRequired result: " + startResult);
        
	        // If no download is required, show the completed state.
	        if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
	            // When the expansion file is already present, the same state handler is reused to
	            // show the finished screen with the Boot button.
	            onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
	        }
    	} catch (PackageManager.NameNotFoundException e) {
    		throw new RuntimeException(e);
    	}
        super.onStart();
    }
        
    /**
     * Called when the activity is going to be hidden.
     */
    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }
    
    // ------------------------------------------------------------------------
    // IDownloaderClient Implementation
    // ------------------------------------------------------------------------
    
    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Passing our messenger tells the service where to send state and progress updates.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // The library's text for the state is the default label. It is used for cases below that
        // leave loglabel unchanged, such as the paused states.
        CharSequence stateText = getResources().getText(Helpers.getDownloaderStringResourceIDFromState(newState));
        String loglabel = stateText + ".", desc = "";
        
        Log.i(TAG, "Download state: " + loglabel + " (" + newState + ")");
        
        // Default states.
        boolean showProgress = true, indeterminate = false;
        String button1Text = null, button2Text = null;
        
        // IDLE, FETCHING_URL and CONNECTING fall through into the downloading case. They get an
        // indeterminate bar plus the Pause button and the downloading text.
        switch(newState) {
        	case STATE_IDLE:
        	case STATE_FETCHING_URL:
        	case STATE_CONNECTING:
        		indeterminate = true;
        	case STATE_DOWNLOADING:
        	case STATE_PAUSED_NETWORK_UNAVAILABLE:
        	case STATE_PAUSED_ROAMING:
        		button1Text = ACTION_PAUSE;
        		loglabel = "Downloading game data from the Play Store.";
        		desc = "This will only need to be done once.";
        		break;
        	
        	case STATE_COMPLETED: // Full success.
        		loglabel = "Download complete!";
        		button1Text = ACTION_BOOT;
        		
        		// Set progress bar to 100%
        		progress.setMax(100);
        		progress.setProgress(100);
        		break;
        	
        	case STATE_PAUSED_BY_REQUEST:
	        	button1Text = ACTION_RESUME;
	        	break;
        	
        	case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
	        	button1Text = ACTION_USE_MOBILE;
	        	button2Text = ACTION_WIFI;
	        	break;
        	
        	case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
	        	button1Text = ACTION_USE_MOBILE;
	        	break;
        	
        	case STATE_PAUSED_WIFI_DISABLED:
        	case STATE_PAUSED_NEED_WIFI:
        		button1Text = ACTION_WIFI;
        		break;
        	
        	case STATE_PAUSED_SDCARD_UNAVAILABLE:
        	case STATE_FAILED_SDCARD_FULL:
        		button1Text = ACTION_STORAGE;
        		break;
        		
        	case STATE_FAILED_UNLICENSED:
        	case STATE_FAILED_CANCELED:
        		// Unlicensed and canceled states show the library's text with no progress bar and
        		// no button.
        		showProgress = false;
	        	break;
        	
        	case STATE_FAILED_FETCHING_URL:
        		showProgress = false;
        		button1Text = ACTION_RETRY;
        		loglabel = "Sorry, the Google Play Store is not " +
        				"responding.";
        		break;
        	
        	case STATE_FAILED: // Unknown, non-recoverable problem.
        		showProgress = false;
	        	loglabel = "Sorry, an unknown problem occurred!";
	        	button1Text = ACTION_RETRY;
	        	break;
	        	
        	default:
        		// Any other state keeps the library's text and a spinning bar, with no buttons.
        		indeterminate = true;
        		break;
        }
        
        // Set progress bar animation.
        progress.setIndeterminate(indeterminate);
        progress.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        
        // Set label text (or remove it)
        if(loglabel == null)
        	label.setVisibility(View.INVISIBLE);
        else {
        	label.setVisibility(View.VISIBLE);
        	// The description goes on a second line. When desc is empty, that line stays blank.
        	label.setText(loglabel + System.getProperty("line.separator") + desc);
        }
        
        // Set buttons
        if(button1Text == null)
        	button1.setVisibility(View.INVISIBLE);
        else {
	        button1.setVisibility(View.VISIBLE);
	        button1.setText(button1Text);
	        // The button is re-enabled because onButtonPressed disables it on each press.
	        button1.setEnabled(true);
        }

        if(button2Text == null)
        	button2.setVisibility(View.GONE);
        else {
	        button2.setVisibility(View.VISIBLE);
	        button2.setText(button2Text);
	        button2.setEnabled(true);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress_info) {
    	// Both values are divided by 256 so that byte counts above the int range still fit the
    	// bar. For example, 300,000,000 becomes 1,171,875, and the ratio is kept.
    	progress.setMax((int)(progress_info.mOverallTotal >> 8));
    	progress.setProgress((int)(progress_info.mOverallProgress >> 8));
    }
    
    // ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------
    
    Button newButton() {
    	// The result is final so the click listener can pass this exact button to onButtonPressed.
    	final Button result = new Button(this);
    	
    	result.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	onButtonPressed(result);
	        }
	    });
    	
    	return result;
    }
    
    void reboot() {
    	// The Boot and Retry actions both come here. They open the application's boot activity and
    	// close this screen.
    	Intent i = new Intent(this, GartavioApplication.get(this).bootActivity());

		startActivity(i);
		
		finish();
    }
    
    // Handles presses of the buttons.
    void onButtonPressed(Button b) {
    	// The button is disabled to ignore repeated taps until the next state update re-enables
    	// it.
    	b.setEnabled(false);
    	
    	// The button's text names its action.
    	String label = b.getText().toString();
    	
    	if(label.equals(ACTION_BOOT)) {
    		reboot();
    		
    	} else if(label.equals(ACTION_RETRY)) {
    		reboot();
	    	
    	} else if(label.equals(ACTION_PAUSE)) {
	    	mRemoteService.requestPauseDownload();
    		
    	} else if(label.equals(ACTION_RESUME)) {
	    	mRemoteService.requestContinueDownload();

    	} else if(label.equals(ACTION_WIFI)) {
	    	Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
	    	
	    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	
	    	startActivity(i);
	    	
    	} else if(label.equals(ACTION_NETWORK)) {
	    	Intent i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
	    	
	    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	
	    	startActivity(i);	    	
    	
	    } else if(label.equals(ACTION_STORAGE)) {
	    	Intent i = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);

	    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	
	    	startActivity(i);	    	
	    	
	    } else if(label.equals(ACTION_USE_MOBILE)) {
	        // Cellular downloading is allowed first, then the paused download is resumed.
	        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
	        mRemoteService.requestContinueDownload();
	    	
    	} else
    		throw new RuntimeException("Unknown button action: " + label);
    }
}
