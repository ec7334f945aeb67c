/*
 * Hosts the game's native library in a NativeActivity and connects it to Android services.
 * onCreate loads the library named in the activity meta-data, starts a timer that hides the system
 * bars every five seconds, and picks a soft keyboard implementation by API level. It then starts
 * Chartboost only when both of its string resources exist, and builds Purchases from the
 * "products" array and a key that native code derives from the key.bin asset. Lifecycle callbacks
 * forward to Chartboost only when that flag is set, and to the keyboard on pause. Results go back
 * through Native static methods, mostly posted to the UI thread, and the static inst() exposes the
 * running instance.
 */
package com.albeza.bat;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.android.app.Activity.Viewloge;
import com.albeza.bat.iap.Purchases;
import com.albeza.bat.iap.PurchasesException;
import com.albeza.bat.iap.PurchasesListener;
import com.chartboost.sdk.Chartboost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Activity extends NativeActivity implements PurchasesListener {
    /**
     * Delay and period, in milliseconds, of the timer in onCreate that reapplies
     * Util.hideStatusBar, so the bars are hidden again if they come back.
     */
    private static final int HIDE_NAVIGATION_BAR_INTERVAL_MILLIS = 5000;

    /**
     * Chosen once in onCreate by API level; onPause, dispatchKeyEvent, showKeyboard and
     * hideKeyboard call it without a null check.
     */
    private SoftKeyboard keyboard;
    /**
     * chartboost is true only when both Chartboost resources were found and guards every
     * Chartboost lifecycle call; keyboardShown is set by notifyKeybaordShown, cleared by
     * notifyKeyboardHidden, and decides what Back does.
     */
    private boolean chartboost, keyboardShown;
    private Timer timer;
	
	//Purchases related stuff
    private static final int PURCHASE_REQUEST_CODE = 1984;
    /**
     * Left null when there is no products array or setup fails before it is built, and cleared in
     * onDestroy.
     */
    private Purchases purchases;
    /**
     * Registered only after purchases setup reports code 0, and unregistered in onDestroy.
     */
    private BroadcastReceiver purchasesUpdatedBroadcastReceiver;

    /**
     * Set to the newest instance in onCreate and never cleared, so inst() returns null until the
     * first onCreate.
     */
    private static Activity inst;
    public static Activity inst() {
        return inst;
    }
    
    // Load the game shared library.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inst = this;
		try {
			// Reads the library name from the "android.app.lib_name" meta-data and loads it before
			// any Native call below. A missing name or a load error is only printed, and later
			// native calls then fail with a link error.
			ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			String libName = (String) ai.metaData.get("android.app.lib_name");
			System.loadLibrary(libName);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		// Hides once now, then every 5000 ms starting 5000 ms from now. TimerTask runs on the
		// timer's own thread, so the view call is posted to the UI thread.
		Util.hideStatusBar(this);
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						Util.hideStatusBar(Activity.this);
					}
				});
			}
		}, HIDE_NAVIGATION_BAR_INTERVAL_MILLIS, HIDE_NAVIGATION_BAR_INTERVAL_MILLIS);
		
		// API 16 and up get the EditText-based keyboard; older versions only drive the input
		// method against the decor view.
		if (Build.VERSION.SDK_INT >= 16) {
			keyboard = new SoftKeyboardJellyBean();
		}
		else {
			keyboard = new SoftKeyboardDefault();
		}
		
		// getStringResource returns null for a missing resource, so Chartboost starts only when
		// both the id and the signature exist; otherwise chartboost stays false.
		String app_id = Util.getStringResource(this, "chartboost_app_id");
		String app_signature = Util.getStringResource(this, "chartboost_app_signature");

		if(app_id != null && app_signature != null){
			chartboost=true;
			Chartboost.startWithAppId(this, app_id, app_signature);
			Chartboost.setDelegate(new BatChartboostDelegate()); 
			Chartboost.onCreate(this);
		}
		
		try {
			String[] productsArray = Util.getStringArrayResource(this, "products");
			if (productsArray != null) {
				// Copies the whole key.bin asset into memory, 4096 bytes at a time, until read
				// returns -1.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				InputStream in = getAssets().open("key.bin");
				byte[] buf = new byte[4096];
				
				while (true) {
					int r = in.read(buf);
					if (r == -1)
						break;
					bos.write(buf, 0, r);
				}
				in.close();
				// The raw asset bytes go to native getKey, and the returned bytes become the key
				// handed to Purchases.
				byte[] key = Native.getKey(bos.toByteArray());
				ArrayList<String> products = new ArrayList<String>();
				products.addAll(Arrays.asList(productsArray));
				purchases = new Purchases(this, key, products);
				// The listener is added before init, so the setup result can reach
				// onSetupComplete.
				purchases.addListener(this);
				purchases.init();
			}
			else {
				Log.d("bat", "Can't find products array in resources.");
			}
		}
		catch (Throwable t) {
			// Any failure here, including a missing key.bin, is logged and does not stop the
			// activity.
			Log.d("bat", "Error initializing purchases", t);
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		Util.hideStatusBar(this);
		if(chartboost)
			Chartboost.onStart(this);
		Viewloge.c(this, 17130);
	}

	@Override
	public void onStop(){
		super.onStop();
		if(chartboost)
			Chartboost.onStop(this);
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Purchases gets the first chance at each result; when it returns false, or purchases is
		// null, the result goes to the superclass. A PurchasesException is reported to native as a
		// failed purchase with its code, message and the failed purchase JSON, and the superclass
		// is not called.
		if (purchases == null)
			super.onActivityResult(request, result, data);
		else {
			try {
				if (!purchases.handleActivityResult(request, result, data))
					super.onActivityResult(request, result, data);
			}
			catch (PurchasesException e) {
				Native.onPurchase(e.getCode(), e.getMessage(), purchases.getCurrentPurchaseFailedJSon());
				Log.d("bat", "Error handling activity result by Purchases", e);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Util.hideStatusBar(this);
		
		if(chartboost)
			Chartboost.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The JellyBean keyboard hides its field here; the default keyboard does nothing.
		keyboard.onPause(this);
		if(chartboost)
			Chartboost.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the repeating hide task so it no longer posts to this activity.
		timer.cancel();
		if(chartboost)
			Chartboost.onDestroy(this);
		
		// Dispose IAB helper
		if (purchases != null) {
			purchases.disposeWhenFinished();
			// Nulling it makes the broadcast receiver and the purchase getters treat purchases as
			// gone.
			purchases = null;
		}
		
		if (purchasesUpdatedBroadcastReceiver != null) {
			// Runs only if setup succeeded and registered the receiver.
			unregisterReceiver(purchasesUpdatedBroadcastReceiver);
			purchasesUpdatedBroadcastReceiver = null;
		}
	}
	
	public void playVideo(String asset) {
		// The asset name travels as the "url" extra to VideoActivity.
		Intent i = new Intent(getApplicationContext(), VideoActivity.class);
		i.putExtra("url", asset);
		
		startActivity(i);
	}
	
	public void openWebBrowser(String url, String title) {
		Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
		i.putExtra("url", url);
		i.putExtra("title", title);
		
		startActivity(i);
	}

	public void openExternalWebBrowser(String url)
	{
	    // Hands the URL to whichever app handles ACTION_VIEW; startActivity throws
	    // ActivityNotFoundException if none does.
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	    startActivity(browserIntent);
	}
	
  public boolean isNetworkAvailable() {
      ConnectivityManager connectivityManager 
            = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      // True only when an active network exists and reports connected; no active network gives
      // false.
      if ( activeNetworkInfo != null && activeNetworkInfo.isConnected())
      	return true; 
      	else return false; 
    	}
	
	public String getVersion(){
		String v="";
		try {
		    
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Returns the package's versionName, or the empty string if the package lookup throws.
			v = pInfo.versionName;
		    
		} 
		catch (PackageManager.NameNotFoundException e) {
		}
		
		return v;
	} 
	
	public String getBuild(){
		String v="";
		try {
		    
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// versionCode as a decimal string, e.g. versionCode 42 gives "42"; the empty string if
			// the lookup throws.
			v = Integer.toString(pInfo.versionCode);
		    
		} 
		catch (PackageManager.NameNotFoundException e) {
		}
		
		return v;
	} 

    /**
     * Empty override, so Back never finishes the activity; Back presses are handled in
     * dispatchKeyEvent through handleBack.
     */
    @Override
    public void onBackPressed() {
        //disable default back
    }

    protected void handleBack() {
        // With the keyboard up, Back only hides it; otherwise the whole task moves to the
        // background instead of finishing.
        if (keyboardShown)
            hideKeyboard();
        else
            moveTaskToBack(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // Enter down always hides the keyboard, even when the keyboard implementation claims the
        // event.
        if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
            handleEnterKey();

        // Keys the keyboard claims are skipped here. The default keyboard claims none, so every
        // key is pushed from this method; the JellyBean keyboard claims everything except digits.
        if (!keyboard.handlesKeyboardInput(event))
        {
            if (action == KeyEvent.ACTION_DOWN)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    handleBack();
                else if (keyCode == KeyEvent.KEYCODE_DEL)
                {
                    Native.keyBufferPush("\b");
                }
                else
                {
                    // A key with no character makes getUnicodeChar return 0, so a single NUL
                    // character is pushed.
                    Native.keyBufferPush(String.valueOf((char)event.getUnicodeChar()));
                }
            }
            else if (action == KeyEvent.ACTION_MULTIPLE)
                Native.keyBufferPush(event.getCharacters());
        }

        // Every event still goes to the superclass, so NativeActivity receives it as well.
        return super.dispatchKeyEvent(event);
    }

    protected void handleEnterKey()
    {
        hideKeyboard();
    }

    public void showKeyboard()
    {
        keyboard.show(this);
    }

    public void hideKeyboard()
    {
        keyboard.hide(this);
    }

    protected void notifyKeyboardHidden()
    {
        // Native is told first, then the flag is cleared, so the next Back moves the task away.
        Native.onKeyboardHidden();
        keyboardShown = false;
    }

    protected void notifyKeybaordShown()
    {
        // Only sets the flag; native is not notified when the keyboard opens.
        keyboardShown=true;
    }

    public int getUnicode(int device, int key, int metaState)
    {
        int ret=0;
        // Maps a key code and meta state to a character through the device's key character map;
        // returns 0 for an unknown device id or a key with no character.
        InputDevice inputDevice = InputDevice.getDevice(device);
        if (inputDevice!= null)
            ret = inputDevice.getKeyCharacterMap().get(key, metaState);
        return ret;
    }

    public String getPreferredLanguage()
    {
        // Language code of the current configuration locale, e.g. "en" for English.
        return getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Decodes an asset without density scaling and asks for ARGB_8888. If the decoder returns
     * another config, it copies to ARGB_8888 and recycles the original; it returns null when
     * decoding fails.
     */
    public Bitmap loadBitmap(String filename) throws IOException {
        Bitmap b = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888 ;
        InputStream stream = getAssets().open(filename);
        b = BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        if (b != null)
        {
            // A null config maps to ordinal 0, which is not ARGB_8888's ordinal, so bitmaps of
            // unknown config are converted too.
            int nConfig = b.getConfig() != null ? b.getConfig().ordinal() : 0;
            if (nConfig != Bitmap.Config.ARGB_8888.ordinal())
            {
                Bitmap newB = b.copy(Bitmap.Config.ARGB_8888, false);
                b.recycle();
                b = newB;
            }
        }

        return b;
    }

    /**
     * Same decode and conversion for encoded image bytes in memory; data must be non-null, and
     * nothing here throws IOException.
     */
    public Bitmap loadBitmap(byte[] data) throws IOException
    {
        Bitmap b = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888 ;
        b = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        if (b != null)
        {
            int nConfig = b.getConfig() != null ? b.getConfig().ordinal() : 0;
            if (nConfig != Bitmap.Config.ARGB_8888.ordinal())
            {
                Bitmap newB = b.copy(Bitmap.Config.ARGB_8888, false);
                b.recycle();
                b = newB;
            }
        }

        return b;
    }

    public boolean supportsTouchscreenMultitouchDistinct()
    {
        PackageManager pm = getPackageManager();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();

        boolean bContainsMultiTouch = false;

        // Returns true on the first system feature named with distinct multitouch; false if none
        // matches.
        for (FeatureInfo f : features)
        {
            if ("android.hardware.touchscreen.multitouch.distinct".equals(f.name))
            {
                bContainsMultiTouch = true;
                break;
            }
        }
        return bContainsMultiTouch;
    }

    //Purchases stuff
    @Override
    public void onSetupComplete(final int code, String message) {
        // Only code 0 is acted on: it registers the update receiver and tells native on the UI
        // thread. Other codes are not passed to native here.
        if (code == 0) {
            purchasesUpdatedBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts arriving after onDestroy nulls purchases are dropped; others
                    // notify native on the UI thread.
                    if (purchases != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Native.onPurchasesUpdated();
                            }
                        });
                    }
                }
            };
            // Listens for the billing service's purchases-updated broadcast action.
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            registerReceiver(purchasesUpdatedBroadcastReceiver, broadcastFilter);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Native.onPurchasesSetupComplete(code);
                }
            });
        }
    }

    public void purchase(String productId) {
        try {
            // Starts the flow with PURCHASE_REQUEST_CODE and an empty payload. Without purchases,
            // native is told NOT_COMPLETED at once on the calling thread, while an exception is
            // reported on the UI thread.
            if (purchases != null)
                purchases.purchase(this, productId, PURCHASE_REQUEST_CODE, "");
            else
                Native.onPurchase(Purchases.PURCHASES_RESPONSE_NOT_COMPLETED, "Purchases not created yet.", "");
        }
        catch (final PurchasesException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Native.onPurchase(e.getCode(), e.getMessage(), purchases.getCurrentPurchaseFailedJSon());
                }
            });
        }
    }

    public Object[] getPurchases() {
        // Returns the purchase strings as Object[]; null when purchases is absent, the list is
        // null, or a RemoteException occurs.
        if (purchases != null) {
            try {
                List<String> p = purchases.getPurchases();

                if (p != null)
                    return p.toArray();
            }
            catch (RemoteException e) { }
        }

        return null;
    }

    public Object[] getProducts() {
        // Same as getPurchases, but for the product list.
        if (purchases != null) {
            try {
                List<String> p = purchases.getProducts();

                if (p != null)
                    return p.toArray();
            }
            catch (RemoteException e) { }
        }

        return null;
    }

    @Override
    public void onPurchase(final int code, final String message, final String purchase) {
        // Listener results are forwarded to native on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Native.onPurchase(code, message, purchase);
            }
        });
    }

    protected void consumeAllPurchases() {
    }

    public void alert(final String title, final String message) {
        // Builds the dialog on the UI thread; its single OK button only dismisses it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(Activity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }
}
