// Stand-in for the Live2D Cubism SDK framework (not served by the registries here). A renderer
// is not rebuilt: this only starts up and logs.
package com.live2d.sdk.cubism.framework;

import android.util.Log;

public final class CubismFramework {
    private CubismFramework() {}

    public static boolean startUp() {
        return true;
    }

    public static void coreLogFunction(String message) {
        Log.d("Live2D", message);
    }
}
