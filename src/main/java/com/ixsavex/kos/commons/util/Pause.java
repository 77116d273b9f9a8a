/*
 * Pause state driven by a set of reasons: the object counts as paused while at least one reason is
 * held, and listeners hear only the transitions between an empty and a non-empty set. addReason
 * and removeReason change the set under its monitor and decide inside the lock whether a
 * transition happened. They queue the matching notification on the RunnableQueues, then leave the
 * lock, run the optional callback and call queues.run(). Pause and resume listeners share one
 * ListenerList and are fired by event type.
 */
package com.ixsavex.kos.commons.util;

import com.ixsavex.kos.commons.util.concurrent.RunnableQueues;
import com.ixsavex.kos.commons.util.convert.Convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Pause {
    private String name;

    /**
     * Reasons compare by equals and hashCode, so adding an equal reason twice keeps one entry, and
     * a single removal clears it.
     */
    private Set<Object> reasons;

    private RunnableQueues queues;

    private ListenerList<BasePauseListener> listeners;

    public Pause(String name) {
        this.name = name;
        this.reasons = new HashSet<>();
        this.queues = new RunnableQueues();
        this.listeners = new ListenerList<>();
    }

    public boolean isPaused() {
        synchronized (this.reasons) {
            return !this.reasons.isEmpty();
        }
    }

    public void addReason(Object reason) {
        addReason(reason, null);
    }

    public void addReason(Object reason, Runnable callback) {
        boolean notify = false;
        synchronized (this.reasons) {
            // Only the first reason queues a pause event; a further reason while already paused
            // just joins the set.
            if (this.reasons.isEmpty()) {
                notify = true;
                queues.addToQueue(this, () -> {
                    log.info("Pause: {} : {}", name, getPauseReasonString(reason));
                    listeners.fireEvent(PauseListener.class, l -> l.onPause(this));
                });
            }

            this.reasons.add(reason);
        }
        // The callback runs only on a real transition and before queues.run(); its exceptions are
        // logged, so the queued notification still runs.
        if (notify) {
            if (callback != null) {
                try {
                    callback.run();
                } catch (Exception ex) {
                    log.error("Callback failed", ex);
                }
            }
            queues.run();
        }
    }

    public void removeReason(Object reason) {
        removeReason(reason, null);
    }

    public void removeReason(Object reason, Runnable callback) {
        boolean notify = false;
        synchronized (this.reasons) {
            // The size before removal separates a real resume from a removal while nothing was
            // held: with an empty set cnt is 0 and no resume fires.
            int cnt = this.reasons.size();
            this.reasons.remove(reason);

            if (this.reasons.isEmpty() && (cnt > 0)) {
                notify = true;
                queues.addToQueue(this, () -> {
                    log.info("Resume: {} : {}", name, getPauseReasonString(reason));
                    listeners.fireEvent(ResumeListener.class, l -> l.onResume(this));
                });
            }
        }
        if (notify) {
            if (callback != null) {
                try {
                    callback.run();
                } catch (Exception ex) {
                    log.error("Callback failed", ex);
                }
            }
            this.queues.run();
        }
    }

    public void addPauseListener(PauseListener listener, boolean callListener) {
        listeners.add(listener);
        if (callListener) {
            // The immediate onPause call is only queued here, whatever the current state, and this
            // method does not call queues.run() itself.
            this.queues.addToQueue(this, () -> listener.onPause(this));
        }
    }

    public void addResumeListener(ResumeListener listener, boolean callListener) {
        listeners.add(listener);
        if (callListener) {
            this.queues.addToQueue(this, () -> listener.onResume(this));
        }
    }

    public void removeListener(BasePauseListener listener) {
        listeners.remove(listener);
    }

    public Collection<Object> getReasons() {
        // A copy taken under the set's lock, so callers can iterate it while reasons change.
        synchronized (this.reasons) {
            return new ArrayList<>(this.reasons);
        }
    }

    private String getPauseReasonString(Object reason) {
        if (reason instanceof PauseReason pauseReason) {
            return pauseReason.getPauseReasonString();
        }
        // A reason whose class is a key of Convert.SIMPLE_TYPES prints its value; any other object
        // prints its class simple name, so a reason of class Foo logs as Foo.
        if (Convert.SIMPLE_TYPES.containsKey(reason.getClass())) {
            return reason.toString();
        }
        return reason.getClass().getSimpleName();
    }

    public Collection<String> getPauseReasonStrings() {
        synchronized (this.reasons) {
            return this.reasons.stream().map(r -> getPauseReasonString(r)).toList();
        }
    }
}
