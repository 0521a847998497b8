// Stand-in for the Cocos2d-x engine's Java side: there is no GL thread here, so the task runs at once.
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
