/*
 * Static entry points between the game's JS and Java. Init builds one GoodlePlay that every
 * product and purchase call is forwarded to. Results go back to JS as foo.javaCb scripts handed to
 * the engine bridge. Init must run before GetAllProduct or OpenGooglePlay, or the null field makes
 * them throw NullPointerException.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class SDKManager {

    /**
     * Replaced on every Init, so each new activity start gets a fresh instance.
     */
    static GoodlePlay goodlePlay;

    public static void Init(Activity activity) {
        goodlePlay = new GoodlePlay(activity);
    }

    public static void GetAllProduct(String json) {
        goodlePlay.GetAllProduct(json);
    }

    public static void OpenGooglePlay(String productKey) {
        goodlePlay.OpenGooglePlay(productKey);
    }

    public static void CallJs(String name, String code) {
        GoodBirdSDK.CallJs(name, code);
    }

    public static void CallJs(String name, String code, String param) {
        // JSONObject.quote turns param into a quoted, escaped JS string literal, so name
        // goodlePlay, code AllProduct and param {"a":1} give
        // foo.javaCb("goodlePlay","AllProduct","{\"a\":1}").
        final String script = "foo.javaCb(\"" + name + "\",\"" + code + "\"," + JSONObject.quote(param) + ")";
        Cocos2dxHelper.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(script));
        testLog("CallJs:" + name + " code:" + code + " param:" + param);
    }

    public static void testLog(String msg) {
        Log.i("SDKManager:==>", msg);
    }
}
