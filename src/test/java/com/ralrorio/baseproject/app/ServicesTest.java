/*
 * Runs the functions that reach outside services from a page: an interstitial ad shown as an
 * AlertDialog, account signup, login and logout that set or clear $user, and tracking that records
 * into Analytics.events. Accounts kept by the sign-in service and the recorded events are static,
 * so they outlive a single test.
 */
package com.ralrorio.baseproject.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import standin.Analytics;

public class ServicesTest extends PageRunner {

    @Test
    public void interstitialHoldsTheEventUntilItCloses() {
        // The set after the interstitial waits for the dialog: x stays unset until Close dismisses
        // it, which lets the list go on.
        run("[{'function': 'interstitial', 'placement': 'level_end'}, {'function': 'set', 'what': '$x', 'value': 1}]");
        AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("level_end", ((ShadowAlertDialog) Shadow.extract(ad)).getMessage());
        assertNull(property("x"));
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, property("x"));
    }

    @Test
    public void signupLoginAndLogoutSetTheUser() {
        // A signup that succeeds sets $user to the email; logout clears it, and a login with the
        // wrong password leaves it unset.
        run("[{'function': 'set', 'what': '$email', 'value': 'a@b.c'}, {'function': 'signup', 'email': '$email', 'password': 'pw'}]");
        assertEquals("a@b.c", property("user"));
        run("[{'function': 'logout'}]");
        assertNull(property("user"));
        run("[{'function': 'login', 'email': '$email', 'password': 'bad'}]");
        assertNull(property("user"));
        // Signup is refused for an email that is taken and for an empty password, so $user stays
        // unset until the login with the right password.
        run("[{'function': 'signup', 'email': 'a@b.c', 'password': 'other'}, {'function': 'signup', 'email': 'd@e.f', 'password': ''}]");
        assertNull(property("user"));
        run("[{'function': 'login', 'email': '$email', 'password': 'pw'}]");
        assertEquals("a@b.c", property("user"));
    }

    @Test
    public void trackRecordsEachEvent() {
        // Events from other tests stay in the static list, so the check counts how many this run
        // added.
        int before = Collections.frequency(Analytics.events, "opened");
        run("[{'function': 'track', 'what': 'opened'}, {'function': 'track', 'what': 'opened'}]");
        assertEquals(before + 2, Collections.frequency(Analytics.events, "opened"));
    }
}
