package com.npaw.youbora.lib6.comm.transform;

import com.npaw.youbora.lib6.comm.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * A step every request goes through before it is sent. While a transform is blocking, the requests wait
 * in the queue; it calls {@link #done()} when they may go on.
 */
public abstract class Transform {

    public interface TransformDoneListener {
        void onTransformDone(Transform transform);
    }

    private final List<TransformDoneListener> doneListeners = new ArrayList<>();

    public void addTransformDoneListener(TransformDoneListener listener) {
        doneListeners.add(listener);
    }

    protected void done() {
        for (TransformDoneListener listener : doneListeners) listener.onTransformDone(this);
    }

    /**
     * Whether the request must wait.
     */
    public boolean isBlocking(Request request) {
        return false;
    }

    /**
     * Changes the request just before it is sent.
     */
    public abstract void parse(Request request);
}
