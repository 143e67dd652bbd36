package com.android.waling.l2d;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the model from assets when the GL surface is created and updates it every frame. Models
 * are read from the UI thread too, so the list is copy-on-write.
 */
public class LAppLive2DManager {
    private static final String MODEL_DIR = "Epsilon_free_t01/";
    private static final String MODEL_SETTING = "Epsilon_free_t01.model3.json";

    private final LAppDelegate delegate;
    private final List<LAppModel> models = new CopyOnWriteArrayList<>();
    private int currentModel = 0;

    LAppLive2DManager(LAppDelegate delegate) {
        this.delegate = delegate;
    }

    public int getCurrentModel() {
        return currentModel;
    }

    public LAppModel getModel(int number) {
        return number < models.size() ? models.get(number) : null;
    }

    /** A new surface has a new GL context, so the model and its textures are loaded again. */
    void loadModel(boolean expressionConsumer) {
        releaseAllModel();
        models.add(new LAppModel(delegate, MODEL_DIR, MODEL_SETTING, expressionConsumer));
    }

    void releaseAllModel() {
        for (LAppModel model : models) {
            model.stopExpressionConsumer();
        }
        models.clear();
    }

    void onUpdate() {
        for (LAppModel model : models) {
            model.update();
        }
    }
}
