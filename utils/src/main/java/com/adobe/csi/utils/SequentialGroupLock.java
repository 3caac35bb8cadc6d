package com.adobe.csi.utils;

import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/**
 * A first-come first-serve lock where requests are granted to a single <em>group</em> at once.
 * <p>
 * Once a <code>SequentialGroupLock</code> is locked by a group, no requests from any other group will be granted
 * access. Requests to the same lock from multiple threads within the same group will be granted without contention.
 * </p>
 * <p>
 * The lock is reentrant for a thread that already holds it.
 * </p>
 * <strong>Usage Example</strong>
 * 
 * <pre>
 * lock.acquire(groupId);
 * try
 * {
 *     ...
 * }
 * finally
 * {
 *     lock.release(groupId);
 * }
 * </pre>
 */
public class SequentialGroupLock
{
    /** The logger. */
    private static final Logger LOG = Logger.getLogger(SequentialGroupLock.class);

    /** List of requests to be processed */
    private final LinkedList<QueuedRequest> requestQueue = new LinkedList<QueuedRequest>();

    /** The lock references currently held */
    private final Map<Thread, Integer> lockReferences = new HashMap<Thread, Integer>();

    /** The current active group id. No requests from any other group will be granted while any reference exists. */
    private int activeGroup;

    /** whether or not to emit debugging information to the log */
    private boolean isLogging = false;

    /**
     * Acquires the lock. If the lock is already held by a different group, then the calling thread becomes blocked.
     * 
     * @param groupId the id of the group requesting access to the Lock.
     */
    public void acquire(int groupId)
    {
        Thread currentThread = Thread.currentThread();

        QueuedRequest request;
        synchronized (this)
        {
            // A thread that already holds a reference re-enters at once, whatever group it asks
            // for, and only its count goes up.
            if (this.lockReferences.containsKey(currentThread))
            {
                // grant reentrant lock
                this.increaseLockReference(currentThread);
                return;
            }

            // enrol new request
            request = new QueuedRequest(groupId);
            this.requestQueue.add(request);
            // The request is queued and processed under the monitor, so its active flag may
            // already be set when the wait loop starts.
            this.processRequestQueue();
        }

        // The flag is checked again after every park, because park may return spuriously. An
        // unpark made before the park is kept as a permit, so a wakeup is never lost.
        while (!request.isActive())
        {
            if (isLogging)
            {
                this.trace("parking", currentThread);
            }
            LockSupport.park();
        }
    }

    /**
     * Releases the lock. If there are any other pending requests from different groups, then one or more of the calling threads becomes unblocked.
     * 
     * @param groupId the id of the group releasing access to the Lock.
     */
    public void release(int groupId) throws IllegalStateException
    {
        synchronized (this)
        {
            // A mismatched group throws before the count changes, so release must name the group
            // that currently holds the lock.
            if (groupId != this.activeGroup)
            {
                throw new IllegalStateException("Group is not holding the lock: " + groupId);
            }

            // release reentrant lock
            this.decreaseLockReference(Thread.currentThread());

            // Dropping the last reference lets the head request's group take over, and every
            // queued request of that group directly behind it is woken together.
            this.processRequestQueue();
        }
    }

    public void setLogging(boolean enabled)
    {
        this.isLogging = enabled;
    }

    /**
     * Processes the list of requests.
     */
    private void processRequestQueue()
    {
        // MUST hold an appropriate mutex to call this method!

        // loop is required in case some requests for the same group have
        // already been serviced while others are still waiting for previous
        // groups to complete.
        if (this.lockReferences.isEmpty() && !this.requestQueue.isEmpty())
        {
            this.activeGroup = this.requestQueue.peek().getGroup();
        }

        // Granting stops at the first request from another group, so requests are served in
        // first-come order with no group skipping past a waiting one.
        while (!this.requestQueue.isEmpty() && this.requestQueue.peek().getGroup() == this.activeGroup)
        {
            QueuedRequest request = this.requestQueue.removeFirst();
            Thread thread = request.getThread();

            // grant lock reference
            this.increaseLockReference(thread);

            if (isLogging)
            {
                this.trace("activating", thread);
            }
            request.activate();
        }
    }

    /**
     * Grants a lock reference to the specified <code>Thread</code> for the currently active group id.
     * 
     * @param thread the thread that will be granted access.
     */
    private void increaseLockReference(Thread thread)
    {
        if (!this.lockReferences.containsKey(thread))
        {
            this.lockReferences.put(thread, 1);
            if (isLogging)
            {
                this.trace("added refcount", thread);
            }
        }
        else
        {
            // The count reaches the thread's map entry only through this lock's monitor, so read
            // and write need no separate atomic step.
            int refCount = this.lockReferences.get(thread) + 1;
            this.lockReferences.put(thread, refCount);
            if (isLogging)
            {
                this.trace("increased refcount to " + refCount, thread);
            }
        }
    }

    /**
     * Decreases a lock reference to the specified <code>Thread</code> for the currently active group id.
     * <p>
     * If this lock is not held by the current thread, then <code>IllegalStateException</code> is thrown.
     * </p>
     * 
     * @param thread the thread that's releasing the lock.
     */
    private void decreaseLockReference(Thread thread)
    {
        if (!this.lockReferences.containsKey(thread))
        {
            throw new IllegalStateException("Thread is not holding the lock: " + thread);
        }

        int refCount = this.lockReferences.get(thread) - 1;

        // With the containsKey check above, the stored count is at least 1, so this cannot go
        // below zero.
        assert refCount >= 0 : "refCount >= 0";

        if (refCount == 0)
        {
            this.lockReferences.remove(thread);
            if (isLogging)
            {
                this.trace("removed refcount", thread);
            }
        }
        else
        {
            this.lockReferences.put(thread, refCount);
            if (isLogging)
            {
                this.trace("decreased refcount to " + refCount, thread);
            }
        }
    }

    private void trace(String message, Thread thread)
    {
        // Checked first so the message is not built when trace output is off.
        if (!LOG.isLogging(Level.TRACE))
        {
            return;
        }

        StringBuilder sb = new StringBuilder(100);
        sb.append(Integer.toHexString(this.hashCode())).append(": ");
        sb.append(message);
        sb.append(" (").append(thread.getName()).append('/').append(thread.getId()).append(')');

        LOG.trace(sb.toString());

    }

    private static class QueuedRequest
    {
        private final int group;
        private final Thread thread;
        private boolean active;

        /**
         * @param groupId the group-id of the request being queued
         */
        public QueuedRequest(int groupId)
        {
            this.group = groupId;
            // The request binds to the thread that creates it, which is the one that will park in
            // acquire.
            this.thread = Thread.currentThread();
        }

        public int getGroup()
        {
            return this.group;
        }

        public Thread getThread()
        {
            return this.thread;
        }

        /**
         * Setting the flag before unpark, under the request's own monitor, means the woken thread
         * always sees active as true.
         */
        public synchronized void activate()
        {
            this.active = true;
            LockSupport.unpark(this.thread);
        }

        public synchronized boolean isActive()
        {
            return this.active;
        }

        public String toString()
        {
            StringBuilder result = new StringBuilder(50);
            result.append('(').append("Group: ").append(this.group);
            result.append(" - Thread: ").append(this.thread.getName()).append(')');
            return result.toString();
        }
    }
}
