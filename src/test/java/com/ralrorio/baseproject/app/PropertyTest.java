/*
 * Checks the property, flow and timing functions an Event list can run, reading values back by
 * name through PageRunner.property, which adds the dollar sign. successes counts onSuccess calls,
 * so a value of 1 shows that a whole list reported success once. The wait and loop tests move the
 * main looper's clock forward with idleFor, because run only idles work that is already due.
 * Conditions are also checked outside any event by calling PropertyManager.checkCondition
 * directly.
 */
package com.ralrorio.baseproject.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrorio.baseproject.app.data.PropertyManager;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

public class PropertyTest extends PageRunner {

    @Test
    public void setResolvesTheValueAndGoesOnOnceItIsSet() {
        // The second set names m without a dollar sign, yet it is read back as $m, and its value
        // $n resolves to the 5 stored by the first set.
        run("[{'function': 'set', 'what': '$n', 'value': 5}, {'function': 'set', 'what': 'm', 'value': '$n'}]");
        assertEquals(5, property("n"));
        assertEquals(5, property("m"));
        assertEquals(1, successes);
    }

    @Test
    public void setOnThisSetsThePageElement() {
        run("[{'function': 'set', 'what': 'this.text', 'value': 'Hi'}]");
        assertEquals("Hi", text());
    }

    @Test
    public void setWithNoValueSetsNothingAndGoesOn() {
        // A set with no value leaves $n unset and does not stop the list: the next set still
        // stores 1.
        run("[{'function': 'set', 'what': '$n'}, {'function': 'set', 'what': '$m', 'value': 1}]");
        assertNull(property("n"));
        assertEquals(1, property("m"));
    }

    @Test
    public void deleteUnsetsTheProperty() {
        run("[{'function': 'set', 'what': '$n', 'value': 5}, {'function': 'delete', 'what': '$n'}]");
        assertNull(property("n"));
    }

    @Test
    public void addAppendsToAListOrPutsUnderAKey() {
        // Without a key, add appends to a list, so two adds give two entries; with a key it puts
        // the object under that key. The $n inside the added object is stored as 5.
        run("[{'function': 'set', 'what': '$n', 'value': 5},"
                + " {'function': 'add', 'what': {'name': '$n'}, 'to': '$list'},"
                + " {'function': 'add', 'what': {'name': '$n'}, 'to': '$list'},"
                + " {'function': 'add', 'what': {'name': '$n'}, 'key': 'a', 'to': '$map'}]");
        assertEquals("[{\"name\":5},{\"name\":5}]", property("list").toString());
        assertEquals("{\"a\":{\"name\":5}}", property("map").toString());
        assertEquals(1, successes);
    }

    @Test
    public void listenRunsItsEventOnEachChange() {
        // Listen ties the do list to $n, so the later set to 7 runs it and copies 7 into the
        // page's text.
        run("[{'function': 'listen', 'what': '$n', 'do': [{'function': 'set', 'what': 'this.text', 'value': '$n'}]},"
                + " {'function': 'set', 'what': '$n', 'value': 7}]");
        assertEquals("7", text());
    }

    @Test
    public void ifRunsTheFunctionOnlyWhenTrueAndFollowsAndOrElse() {
        // Hits grows only while n is above 3: the run with n at 5 counts, the run with n at 1 does
        // not, so hits ends at 1.
        String counted = "[{'function': 'increase', 'what': '$hits', 'if': {'what': '$n', 'is': '>', 'value': 3}}]";
        run("[{'function': 'set', 'what': '$n', 'value': 5}]");
        run(counted);
        run("[{'function': 'set', 'what': '$n', 'value': 1}]");
        run(counted);
        assertEquals(1, property("hits"));

        // With n at 1: the and-condition needs n to equal both 1 and 2, so it fails; the
        // or-condition fails on 2 but holds on 1; the last condition fails, so its else list
        // increases $else instead of $if.
        run("[{'function': 'increase', 'what': '$and', 'if': {'what': '$n', 'value': 1, 'and': {'what': '$n', 'value': 2}}},"
                + " {'function': 'increase', 'what': '$or', 'if': {'what': '$n', 'value': 2, 'or': {'what': '$n', 'value': 1}}},"
                + " {'function': 'increase', 'what': '$if', 'if': {'what': '$n', 'value': 2, 'else': [{'function': 'increase', 'what': '$else'}]}}]");
        assertNull(property("and"));
        assertEquals(1, property("or"));
        assertNull(property("if"));
        assertEquals(1, property("else"));
    }

    @Test
    public void arithmeticStoresWholeNumbersWholeAndLeavesADivisionByZero() {
        // Two increases from unset give 2, and 2 times 3 gives 6, stored as a whole number, so it
        // equals the int 6.
        run("[{'function': 'increase', 'what': '$n'}, {'function': 'increase', 'what': '$n'},"
                + " {'function': 'multiply', 'what': '$n', 'value': 3}]");
        assertEquals(6, property("n"));
        // 6 minus 2 is 4 and 4 divided by 8 is 0.5; the division by zero then leaves 0.5 as it
        // was.
        run("[{'function': 'reduce', 'what': '$n', 'value': 2}, {'function': 'divide', 'what': '$n', 'value': 8},"
                + " {'function': 'divide', 'what': '$n', 'value': 0}]");
        assertEquals(0.5, property("n"));
    }

    @Test
    public void roundKeepsTheGivenDecimals() {
        // Rounding 3.14159 to 2 decimals gives 3.14.
        run("[{'function': 'set', 'what': '$p', 'value': 3.14159}, {'function': 'round', 'what': '$p', 'value': 2}]");
        assertEquals(3.14, property("p"));
    }

    @Test
    public void regexReplacesEveryMatch() {
        // Every character that is not a digit is replaced by the empty value, so the text becomes
        // 11987.
        run("[{'function': 'set', 'what': '$phone', 'value': '(11) 98-7'},"
                + " {'function': 'regex', 'what': '$phone', 'regex': '[^0-9]', 'value': ''}]");
        assertEquals("11987", property("phone"));
    }

    @Test
    public void waitHoldsTheNextFunction() {
        // The wait reads its seconds from $s, 0.2; run's idle does not move the clock, so done
        // stays unset until 200 ms have passed.
        run("[{'function': 'set', 'what': '$s', 'value': 0.2}, {'function': 'wait', 'seconds': '$s'}, {'function': 'increase', 'what': '$done'}]");
        assertNull(property("done"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, property("done"));
    }

    @Test
    public void abortSkipsTheRestAndDoRunsTheNestedList() {
        // The nested list of do runs, so a reaches 1; abort skips the increase of b, yet the event
        // still reports one success.
        run("[{'function': 'do', 'what': [{'function': 'increase', 'what': '$a'}]}, {'function': 'abort'}, {'function': 'increase', 'what': '$b'}]");
        assertEquals(1, property("a"));
        assertNull(property("b"));
        assertEquals(1, successes);
    }

    @Test
    public void killStopsARunningLoop() {
        // Each loop pass increases c and then waits a second, so passes at 0, 1 and 2 seconds fit
        // in 2.5 seconds and give 3; after kill, five more seconds add nothing.
        Event event = run("[{'function': 'loop', 'what': [{'function': 'increase', 'what': '$c'}, {'function': 'wait', 'seconds': 1}]}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(3, property("c"));
        event.kill();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, property("c"));
    }

    private boolean condition(String json) throws Exception {
        // The one-element array lets the anonymous listener store its answer; reading it right
        // after the call relies on the listener having run before checkCondition returns.
        final boolean[] result = new boolean[1];
        PropertyManager.checkCondition(new JSONObject(json), page, new PropertyManager.ConditionListener() {
            @Override
            public void onConditionResult(boolean isTrue) {
                result[0] = isTrue;
            }
        });
        return result[0];
    }

    @Test
    public void conditionsCompareNumbersAsNumbersAndTextAsText() throws Exception {
        // '10' is above 9 only when compared as numbers, while 'b' above 'a' is compared as text;
        // with no 'is', the condition tests equality, and '5.0' equals 5 as a number.
        assertEquals(true, condition("{'what': '10', 'is': '>', 'value': 9}"));
        assertEquals(true, condition("{'what': 'b', 'is': '>', 'value': 'a'}"));
        assertEquals(true, condition("{'what': '5.0', 'value': 5}"));
        assertEquals(true, condition("{'what': 5, 'is': '<=', 'value': 5}"));
        assertEquals(false, condition("{'what': 5, 'is': '!=', 'value': 5}"));
        assertEquals(true, condition("{'what': 4, 'is': '>=', 'value': 3}"));
    }

    @Test
    public void nullEqualsOnlyNull() throws Exception {
        // An unset property equals null but not 0, differs from the empty string, and is not less
        // than 1.
        assertEquals(true, condition("{'what': '$unset', 'value': null}"));
        assertEquals(false, condition("{'what': '$unset', 'value': 0}"));
        assertEquals(true, condition("{'what': '$unset', 'is': '!=', 'value': ''}"));
        assertEquals(false, condition("{'what': '$unset', 'is': '<', 'value': 1}"));
    }
}
