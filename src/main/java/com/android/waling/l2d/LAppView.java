package com.android.waling.l2d;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds work that needs the GL context. Tasks may be added from any thread; they run on the GL
 * thread at the start of the next frame, in the order they were added.
 */
public class LAppView {
    private final Queue<Runnable> textureLoadTasks = new ConcurrentLinkedQueue<>();

    public void addTextureLoadTask(Runnable task) {
        textureLoadTasks.add(task);
    }

    public void clearTextureLoadTasks() {
        textureLoadTasks.clear();
    }

    void runTextureLoadTasks() {
        Runnable task;
        while ((task = textureLoadTasks.poll()) != null) {
            task.run();
        }
    }
}
