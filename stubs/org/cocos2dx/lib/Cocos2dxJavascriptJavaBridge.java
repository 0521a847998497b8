// Stand-in for the Cocos2d-x engine's Java side: there is no JS engine to run the script,
// so it goes to the Android log, where a run shows what the game's JS would get.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String script) {
        Log.i("Cocos2dxJavascriptJavaBridge", script);
    }
}
