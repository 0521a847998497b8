/*
 * Replays a file of JS-side calls against an AppActivity started under Robolectric. It prints each
 * call, its return value and every activity Android is asked to start. The calls property names
 * the file, and an optional android.id property sets the device id before the activity starts.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The README's start, with Robolectric as the Android host: makes the JS calls of the file -Dcalls names. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Sends every log line, including the scripts the bridge logs, to standard output.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        String androidId = System.getProperty("android.id");
        if (androidId != null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        }
        Robolectric.buildActivity(AppActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            // Splits at the first space only, so in the line "SDKManager.OpenGooglePlay coins
            // small" the argument is "coins small".
            String[] call = line.trim().split(" ", 2);
            int dot = call[0].lastIndexOf('.');
            // The text before the last dot names a class in this package, such as SDKManager, and
            // the rest names a public static method that takes one String or nothing; a void
            // method prints null.
            Class<?> type = Class.forName("org.cocos2dx.javascript." + call[0].substring(0, dot));
            String name = call[0].substring(dot + 1);
            System.out.println("JS calls " + line);
            Object result = call.length > 1
                    ? type.getMethod(name, String.class).invoke(null, call[1])
                    : type.getMethod(name).invoke(null);
            System.out.println("returned: " + result);
            // Drains every intent the call started, so each is printed once.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("Android is asked to start: " + intent.getAction() + " " + intent.getData());
            }
        }
    }
}
