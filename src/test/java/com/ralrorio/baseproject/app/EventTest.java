/*
 * Runs short JSON function lists and checks the stored properties: "open" starts a view intent,
 * "else" follows a false "or" chain, waits and loop intervals are timed on the main looper instead
 * of blocking, and loops run zero, thousands or condition-driven times.
 */
package com.ralrorio.baseproject.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.applibres.esboco.de.pregacao.CustomApplication;

import org.junit.Test;

import java.time.Duration;

public class EventTest extends PageRunner {

    @Test
    public void openViewsTheAddressAndGoesOn() {
        // The second open has no "what"; the counter reaching 1 shows the sequence still reaches
        // its end.
        run("[{'function': 'open', 'what': 'https://example.org/b'}, {'function': 'open'}, {'function': 'increase', 'what': '$o'}]");
        Intent intent = shadowOf(CustomApplication.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/b", intent.getDataString());
        assertEquals(1, property("o"));
    }

    @Test
    public void elseRunsWhenTheOrChainEndsFalse() {
        // Neither $a nor $b is set, so both comparisons with a number are false and only the else
        // list runs.
        run("[{'function': 'increase', 'what': '$if', 'if': {'what': '$a', 'value': 1, 'or': {'what': '$b', 'value': 2},"
                + " 'else': [{'function': 'increase', 'what': '$else'}]}}]");
        assertNull(property("if"));
        assertEquals(1, property("else"));
    }

    @Test
    public void waitAfterAnEntryWithWaitStillWaits() throws Exception {
        // The entry's own 0.05 s wait must not replace the next one-second wait: a real one-second
        // sleep leaves x unset until the looper clock moves.
        run("[{'wait': 0.05, 'function': 'noop'}, {'function': 'wait', 'seconds': 1}, {'function': 'increase', 'what': '$x'}]");
        Thread.sleep(1000);
        assertNull(property("x"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, property("x"));
    }

    @Test
    public void loopOfZeroIterationsRunsNoTimes() {
        run("[{'function': 'loop', 'iterations': 0, 'what': [{'function': 'increase', 'what': '$c'}]}, {'function': 'increase', 'what': '$after'}]");
        assertNull(property("c"));
        assertEquals(1, property("after"));
    }

    @Test
    public void whileLoopThatEndsDoesNotAdvanceTheOuterSequenceAgain() {
        // The body waits 0.1 s and counts to 1, ending the loop; x stays unset after 1 s because
        // the 10 s wait after the loop starts only once.
        run("[{'function': 'loop', 'while': {'what': '$c', 'is': '!=', 'value': 1}, 'what': [{'function': 'wait', 'seconds': 0.1},"
                + " {'function': 'increase', 'what': '$c'}]}, {'function': 'wait', 'seconds': 10}, {'function': 'increase', 'what': '$x'}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, property("c"));
        assertNull(property("x"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, property("x"));
    }

    @Test
    public void manyIterationsOfASynchronousBodyDoNotOverflowTheStack() {
        run("[{'function': 'set', 'what': '$k', 'value': 5000}, {'function': 'loop', 'iterations': '$k', 'what': [{'function': 'increase', 'what': '$c'}]}]");
        assertEquals(5000, property("c"));
    }

    @Test
    public void loopIntervalDoesNotBlockTheMainThread() {
        // With a one-second interval the first iteration runs at once and the second only after
        // the main looper advances a second.
        run("[{'function': 'loop', 'iterations': 2, 'interval': 1, 'what': [{'function': 'increase', 'what': '$c'}]}]");
        assertEquals(1, property("c"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, property("c"));
    }
}
