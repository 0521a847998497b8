/*
 * Bridges Java to the Cocos JavaScript side. CallJs formats a call to foo.javaCb with a name and a
 * code string and queues it on the GL thread. The other static helpers open the store page, report
 * a device identifier back through CallJs, or return the version name. Init must run before
 * OpenGooglePlay, which reads the stored activity.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GoodBirdSDK {

    /**
     * Set only by Init; if OpenGooglePlay runs before Init, the resulting exception is caught
     * there and only printed.
     */
    static AppActivity appActivity;

    public static void CallJs(String name, String code) {
        // Both values are placed between double quotes, so name a and code b give
        // foo.javaCb("a","b").
        final String script = "foo.javaCb(\"" + name + "\",\"" + code + "\")";
        // The script runs later on the GL thread, so the log line below can print before JS
        // receives the call.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
        Log.i("SDKManager:==>",  "CallJs:" +
                name + " code:" + code);
    }

    public static void Init(AppActivity activity) {
        appActivity = activity;
    }

    public static void OpenGooglePlay(String productKey) {
        try {
            final String name = appActivity.getPackageName();
            Log.i("包名", name);
            // The store link is built from this app's own package name.
            Uri uri = Uri.parse("market://details?id=" + name);
            Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
            goMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Cocos2dxActivity.getContext().startActivity(goMarket);
        } catch (Exception e) {

            e.printStackTrace();

        }
    }
    public static void GetDeviceUniqueID()
    {
        Context context=Cocos2dxActivity.getContext().getApplicationContext();
        String uniqueID=null;
        // Below Android Q the build serial is read; from Q on, the ANDROID_ID secure setting is
        // used. The result goes to JS under getDeviceUniqueID instead of being returned.
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.Q) {
            uniqueID=Build.SERIAL;
        }else {
            uniqueID=Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        }
        CallJs("getDeviceUniqueID",uniqueID);
    }
    public static String getVersionName() {
        try {
            return Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package record is missing, the method returns the literal "unknown" instead
            // of throwing.
            return "unknown";
        }
    }
}
