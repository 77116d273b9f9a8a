/*
 * Checks readiness and pause tracking: ReadyIndicator becomes ready only after setReady and every
 * added state, MultiReady marks its bean once all named parts report, and Pause notifies listeners
 * only when it moves between paused and running. The calls list is an instance field, so each test
 * starts with an empty one.
 */
package com.ixsavex.kos.commons.util;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsavex.kos.commons.util.ready.MultiReady;
import com.ixsavex.kos.commons.util.ready.ReadyBean;
import com.ixsavex.kos.commons.util.ready.ReadyIndicator;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReadyAndPauseTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    void readyNeedsSetReadyAndEveryState() {
        ReadyIndicator ready = new ReadyIndicator();
        ready.addState("db");
        ready.whenReady(() -> calls.add("once"));
        ready.whenReadyRecurring(() -> calls.add("always"));
        ready.whenReset(() -> calls.add("reset"));
        ready.setReady();
        // setReady alone is not enough while the db state is outstanding.
        assertFalse(ready.isReady());
        ready.setStateReady("db");
        assertTrue(ready.isReady());
        // Added after readiness, this callback runs at once.
        ready.whenReady(() -> calls.add("late"));
        ready.reset();
        // The db state stays ready across reset, so setReady alone makes it ready again, firing
        // only the recurring callback.
        ready.setReady();
        ready.waitUntilReady();
        assertEquals(List.of("once", "always", "late", "reset", "always"), calls);
    }

    @Test
    void multiReadySetsItsBeanWhenAllReport() {
        ReadyBean bean = new ReadyBean() {
            @Override
            public void onDependenciesReady() {
            }
        };
        MultiReady multi = new MultiReady(bean, "a", "b");
        multi.setReady("a");
        // Reporting a name twice counts once.
        multi.setReady("a");
        assertFalse(bean.isReady());
        multi.setReady("b");
        assertTrue(bean.isReady());
    }

    static class Door {
    }

    @Test
    void pauseNotifiesOnlyOnTransitions() {
        Pause pause = new Pause("dispense");
        pause.addPauseListener(p -> calls.add("pause"), false);
        pause.addResumeListener(p -> calls.add("resume"), false);
        Object door = new Door();
        pause.addReason("lowWater");
        pause.addReason(door, () -> calls.add("callback"));
        assertTrue(pause.isPaused());
        // An object reason is listed by its simple class name.
        assertTrue(pause.getPauseReasonStrings().containsAll(List.of("lowWater", "Door")));
        pause.removeReason("lowWater");
        assertTrue(pause.isPaused());
        pause.removeReason(door);
        // Removing a reason that is already gone changes nothing.
        pause.removeReason(door);
        assertFalse(pause.isPaused());
        // The callback given with door never appears.
        assertEquals(List.of("pause", "resume"), calls);
    }
}
