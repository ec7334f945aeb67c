/*
 * Static helpers: one applies full-screen system UI flags chosen by API level, and the others look
 * up string and string-array resources by name at runtime, returning null when the resource is
 * missing or the lookup throws.
 */
package com.albeza.bat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

public class Util {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void hideStatusBar(android.app.Activity activity) {
        // Does nothing at API 16 and below. API 17 and 18 get fullscreen plus low profile; API 19
        // and up get immersive, layout-stable flags that hide both status and navigation bars. Any
        // throwable is swallowed, leaving the UI unchanged.
        if (Build.VERSION.SDK_INT > 16) {
            final int VISIBILITY_FLAGS;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    VISIBILITY_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE;
                } else {
                    VISIBILITY_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
                activity.getWindow().getDecorView().setSystemUiVisibility(VISIBILITY_FLAGS);
            } catch (Throwable t) {
            }
        }
    }
    
    public static String getStringResource(Context context,String aResourceName){
        String rc=null;
        try{
            // getIdentifier returns 0 when this package has no string of that name, which yields
            // null; for example, an absent "chartboost_app_id" keeps Chartboost off.
            int res_id=context.getResources().getIdentifier( aResourceName,"string",context.getPackageName());
            if (res_id != 0)
                rc=context.getResources().getString(res_id);
        }catch (Exception e){
            Log.e("bat","Can't find string resource: "+aResourceName);
            e.printStackTrace();
        }
        return rc;
    }

    public static String[] getStringArrayResource(Context context, String aResourceName) {
        String[] rc = null;
        try {
            // Same lookup for the "array" type; an absent "products" array leaves purchases unset
            // in Activity.
            int res_id = context.getResources().getIdentifier(aResourceName, "array", context.getPackageName());
            if (res_id != 0) {
                rc = context.getResources().getStringArray(res_id);
            }
        } catch (Exception e) {
            Log.e("bat", "Can't find string array resource: "+aResourceName);
            e.printStackTrace();
        }
        return rc;
    }
}
