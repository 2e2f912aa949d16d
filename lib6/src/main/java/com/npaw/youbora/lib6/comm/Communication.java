package com.npaw.youbora.lib6.comm;

import com.npaw.youbora.lib6.comm.transform.Transform;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Queues requests and sends them in order once no transform blocks them; each transform parses a request
 * before it goes out.
 */
public class Communication {

    private final List<Transform> transforms = new ArrayList<>();
    private final LinkedList<Request> queue = new LinkedList<>();

    public synchronized void addTransform(Transform transform) {
        transforms.add(transform);
        transform.addTransformDoneListener(t -> processRequests());
    }

    public void sendRequest(Request request, Request.RequestSuccessListener listener, Map<String, Object> listenerParams) {
        if (listener != null) request.addOnSuccessListener(listener);
        if (listenerParams != null) request.setListenerParams(listenerParams);
        synchronized (this) {
            queue.add(request);
        }
        processRequests();
    }

    /**
     * Sends the queued requests that no transform blocks, in the order they came.
     */
    public synchronized void processRequests() {
        while (!queue.isEmpty() && !isBlocked(queue.peek())) {
            Request request = queue.poll();
            for (Transform transform : transforms) transform.parse(request);
            request.send();
        }
    }

    private boolean isBlocked(Request request) {
        for (Transform transform : transforms) {
            if (transform.isBlocking(request)) return true;
        }
        return false;
    }
}
