/*
 * Reads the model's setting JSON from assets into motion-group sizes and an index of expression
 * names, then binds the first listed texture to the renderer. It can also start a daemon thread
 * that drains queued expression names. Callers on any thread post names with putExpression, and
 * only that thread sets currentExpression, and only to a name found in the index. putMotion checks
 * a group and number against the counts and records them as text. stopExpressionConsumer
 * interrupts and joins the thread, and update draws through the renderer on each frame.
 */
package com.android.waling.l2d;

import com.live2d.sdk.cubism.framework.CubismFramework;
import com.live2d.sdk.cubism.framework.rendering.android.CubismRendererAndroid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A model read from its setting file in assets: its texture, motion groups with their counts, and
 * expressions by name. Built on the GL thread, since texture 0 is created there.
 */
public class LAppModel {
    private final CubismRendererAndroid renderer = CubismRendererAndroid.create();
    private final Map<String, Integer> motionCounts = new HashMap<>();
    /**
     * Keeps insertion order, so iteration follows the setting file. Each name maps to its array
     * index, so the second entry gets 1. A repeated name keeps its first position but takes the
     * later index.
     */
    private final Map<String, Integer> expressions = new LinkedHashMap<>();
    /**
     * The queue has no bound, so offer in putExpression never has to report that it is full.
     */
    private final BlockingQueue<String> expressionQueue = new LinkedBlockingQueue<>();
    private Thread expressionConsumer;
    /**
     * Volatile because these are written on one thread, the caller or the consumer, and read on
     * others.
     */
    private volatile String currentMotion;
    private volatile String currentExpression;

    LAppModel(LAppDelegate delegate, String modelDir, String settingFile, boolean expressionConsumer) {
        // Any failure here is only logged: a missing asset, a missing key or a texture error. The
        // model is still built with whatever maps were filled before the error, and the consumer
        // thread still starts when requested.
        try (InputStream in = delegate.getActivity().getAssets().open(modelDir + settingFile)) {
            JSONObject setting = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject motions = setting.getJSONObject("Motions");
            for (Iterator<String> groups = motions.keys(); groups.hasNext(); ) {
                String group = groups.next();
                // getInt throws if a group's value can't be read as an int, which stops the parse
                // at that group.
                motionCounts.put(group, motions.getInt(group));
            }
            JSONArray names = setting.getJSONArray("Expressions");
            for (int i = 0; i < names.length(); i++) {
                expressions.put(names.getString(i), i);
            }
            // Only the first texture entry is used, and its path is resolved under modelDir.
            String texture = modelDir + setting.getJSONArray("Textures").getString(0);
            renderer.bindTexture(0, delegate.getTextureManager().createTextureFromPngFile(texture, delegate).id);
        } catch (Exception e) {
            CubismFramework.coreLogFunction("Failed to load model " + settingFile + ": " + e.getMessage());
        }
        if (expressionConsumer) {
            startExpressionConsumer();
        }
    }

    public CubismRendererAndroid getRenderer() {
        return renderer;
    }

    public Map<String, Integer> getExpressions() {
        // This is a read-only view over the live map, not a copy.
        return Collections.unmodifiableMap(expressions);
    }

    /** Starts the motion; returns -1 when the model has no such group or number. */
    public int putMotion(String group, int number) {
        Integer count = motionCounts.get(group);
        // For example, a group with count 3 accepts numbers 0 to 2. A number of 3 or -1, or an
        // unknown group, returns -1 and leaves currentMotion unchanged.
        if (count == null || number < 0 || number >= count) {
            return -1;
        }
        // Stored as group, underscore, number, so group A with number 2 gives A_2.
        currentMotion = group + "_" + number;
        CubismFramework.coreLogFunction("Start motion: " + currentMotion);
        return number;
    }

    public String getCurrentMotion() {
        return currentMotion;
    }

    /** Queued; the expression consumer thread applies it. */
    public void putExpression(String name) {
        // This never blocks. If the consumer thread was not started, names just pile up in the
        // queue.
        expressionQueue.offer(name);
    }

    public String getCurrentExpression() {
        return currentExpression;
    }

    private void startExpressionConsumer() {
        expressionConsumer = new Thread(() -> {
            try {
                // take blocks until a name arrives. An interrupt during take throws, which ends
                // the loop through the catch below.
                while (!Thread.currentThread().isInterrupted()) {
                    String name = expressionQueue.take();
                    // Unknown names are dropped, so currentExpression only ever holds a name from
                    // the setting file.
                    if (expressions.containsKey(name)) {
                        currentExpression = name;
                        CubismFramework.coreLogFunction("Set expression: " + name);
                    }
                }
            } catch (InterruptedException e) {
                // stopExpressionConsumer ends the thread here
            }
        }, "LAppModel-expressions");
        // A daemon thread, so a thread blocked in take does not keep the process alive.
        expressionConsumer.setDaemon(true);
        expressionConsumer.start();
    }

    public void stopExpressionConsumer() {
        // Read into a local so the null check, the interrupt and the join all act on the same
        // thread object.
        Thread consumer = expressionConsumer;
        if (consumer != null) {
            consumer.interrupt();
            try {
                // Waits at most one second for the thread to end. The field is cleared afterwards
                // even if the thread is still running.
                consumer.join(1000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag, which catching InterruptedException had
                // cleared.
                Thread.currentThread().interrupt();
            }
            expressionConsumer = null;
        }
    }

    void update() {
        renderer.drawModel();
    }
}
