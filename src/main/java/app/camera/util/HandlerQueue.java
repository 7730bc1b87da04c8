/*
 * Posts runnables to a Looper's thread and keeps each pending one in a doubly linked list that
 * starts at a sentinel node. enqueue links a new node right after head under the shared lock, then
 * posts the node's NodeRunnable outside that lock. When the handler runs the task, the node
 * unlinks itself under the same lock and then runs the caller's runnable. The list thus holds the
 * runnables that have been posted but not yet run, newest first, and keeps them strongly reachable
 * while the posted task refers to them only weakly.
 */
package app.camera.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HandlerQueue {

    public final CallbackHandler handler;

    /**
     * callbackRef is only ever null, so handleMessage returns at once. Posted runnables still run,
     * because Handler runs a message's own callback without calling handleMessage.
     */
    private static class CallbackHandler extends Handler {

        public final WeakReference<Callback> callbackRef;

        public CallbackHandler(@NonNull Looper looper) {
            super(looper);
            callbackRef = null;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (callbackRef == null) {
                return;
            }
            final Callback callback = callbackRef.get();
            if (callback == null) {
                return;
            }
            callback.handleMessage(msg);
        }
    }

    /**
     * The runnable is held only weakly here; its queue node holds it strongly until it runs.
     */
    static class NodeRunnable implements Runnable {
        public final WeakReference<QueueNode> nodeRef;
        public final WeakReference<Runnable> runnableRef;

        public NodeRunnable(WeakReference<Runnable> runnableRef,
                     WeakReference<QueueNode> nodeRef) {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        /**
         * The task unlinks its node first and runs the runnable after. Every node shares the
         * queue's lock, so this splicing cannot interleave with enqueue's.
         */
        @Override
        public void run() {
            // The runnable is read into a local before the unlink, so losing the node's strong
            // reference cannot let it be collected before it runs.
            final Runnable runnable = runnableRef.get();
            // 这里取到的 node 可能为空，如果用到了则需要手动判空
            final QueueNode node = nodeRef.get();
            if (node != null) {
                node.lock.lock();
                try {
                    if (node.prev != null) {
                        node.prev.next = node.next;
                    }
                    if (node.next != null) {
                        node.next.prev = node.prev;
                    }
                    // Clearing both links drops the node's hold on its neighbours.
                    node.prev = node.next = null;
                } finally {
                    node.lock.unlock();
                }
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    static class QueueNode {
        public final NodeRunnable task;
        public final Runnable runnable;
        public QueueNode prev, next;
        public Lock lock;

        public QueueNode(Lock lock, Runnable runnable) {
            this.lock = lock;
            this.runnable = runnable;
            // The task points back to its node only weakly, so a posted task alone does not keep
            // the node alive.
            this.task = new NodeRunnable(new WeakReference<>(runnable),
                    new WeakReference<>(this));
        }
    }

    /**
     * The sentinel has a null runnable and its task is never posted.
     */
    public final QueueNode head;
    public Lock lock;

    /**
     * Returns what Handler.post returns. On false the node stays linked, since only its task's run
     * unlinks it.
     */
    public final boolean enqueue(@NonNull Runnable runnable) {
        Handler h = handler;
        // @NonNull is only an annotation, so a null runnable is rejected here, before any node is
        // linked.
        if (runnable == null) {
            throw new NullPointerException("Runnable can't be null");
        }

        QueueNode node = new QueueNode(lock, runnable);
        // 为了不锁住 h.post，这里先加入队列，再调用 h.post
        QueueNode prev = head;
        prev.lock.lock();
        try {
            if (prev.next != null) {
                prev.next.prev = node;
            }
            node.next = prev.next;
            prev.next = node;
            node.prev = prev;
        } finally {
            prev.lock.unlock();
        }
        return h.post(node.task);
    }

    public HandlerQueue(@NonNull Looper looper) {
        // The lock is created before head because the sentinel captures it and every later node
        // shares it.
        lock = new ReentrantLock();
        head = new QueueNode(lock, null);
        handler = new CallbackHandler(looper);
    }

}
