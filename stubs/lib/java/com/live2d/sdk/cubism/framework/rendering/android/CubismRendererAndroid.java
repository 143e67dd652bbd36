// Stand-in for the Live2D Cubism SDK renderer (not served by the registries here). A renderer is
// not rebuilt: it records which GL texture is bound to each model texture number and draws
// nothing.
package com.live2d.sdk.cubism.framework.rendering.android;

import java.util.HashMap;
import java.util.Map;

public class CubismRendererAndroid {
    private final Map<Integer, Integer> boundTextures = new HashMap<>();

    public static CubismRendererAndroid create() {
        return new CubismRendererAndroid();
    }

    public synchronized void bindTexture(int modelTextureNo, int glTextureNo) {
        boundTextures.put(modelTextureNo, glTextureNo);
    }

    public synchronized Map<Integer, Integer> getBindTextures() {
        return new HashMap<>(boundTextures);
    }

    public void drawModel() {
    }
}
