/*
 * Drives PageActivity under Robolectric by running JSON function lists through PageRunner.run,
 * then checks what the page is left with: its title, its text view, the activity started next and
 * whether it is finishing. A goto does not bring up the new page by itself, so the test takes the
 * recorded Intent with nextStarted and builds that activity with open. Each run and open idles the
 * main looper, so work the functions post has finished before any assertion.
 */
package com.ralrorio.baseproject.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.applibres.esboco.de.pregacao.CustomApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PageActivityTest extends PageRunner {

    /**
     * Robolectric queues every Intent started from the application; each call removes the oldest,
     * and null means nothing was started, which the unknown-page check relies on.
     */
    private Intent nextStarted() {
        return shadowOf(CustomApplication.instance).getNextStartedActivity();
    }

    private PageActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, and the idle after it lets
        // work posted by onLoad finish before the caller asserts.
        PageActivity opened = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        idle();
        return opened;
    }

    @Test
    public void buttonRunsItsEntryOfFunctions() {
        assertEquals("Home", page.getTitle());
        // Child 0 of the page's views is the text, so child 1 is the first button.
        views(page).getChildAt(1).performClick();
        idle();
        assertEquals("1", text());
    }

    @Test
    public void gotoOpensTheNamedPageAndNothingForAnUnknownOne() {
        run("[{'function': 'goto', 'view': 'second'}]");
        PageActivity second = open(nextStarted());
        assertEquals("Second", second.getTitle());

        // An unknown page starts nothing, yet the list goes on: the increase after the goto still
        // runs and leaves x at 1.
        run("[{'function': 'goto', 'view': 'nowhere'}, {'function': 'increase', 'what': '$x'}]");
        assertNull(nextStarted());
        assertEquals(1, property("x"));
    }

    @Test
    public void backClosesThePageOnScreen() {
        run("[{'function': 'back'}]");
        assertTrue(page.isFinishing());
    }

    @Test
    public void refreshBuildsThePageAgainAndRunsItsOnLoad() {
        run("[{'function': 'set', 'what': 'this.text', 'value': 'changed'}]");
        assertEquals("changed", text());
        // Refresh builds the views again from the page, so the changed text goes back to Hello,
        // and onLoad runs once more, so visits reaches 2: one from opening, one from the refresh.
        run("[{'function': 'refresh'}]");
        assertEquals("Hello", text());
        assertEquals(2, property("visits"));
    }

    @Test
    public void finishClosesEveryPage() {
        run("[{'function': 'goto', 'view': 'second'}]");
        PageActivity second = open(nextStarted());
        // Finish is run from the first page alone, yet both pages must end up finishing.
        run("[{'function': 'finish'}]");
        assertTrue(page.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void popupListsThePageButtonsAndAnItemRunsWithTheOpener() {
        run("[{'function': 'popup', 'view': 'main'}]");
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("Home", dialog.getTitle());
        // The items are the page's button labels in order; clicking item 0 runs the first button's
        // functions against the opening page, so its text becomes 1.
        assertArrayEquals(new CharSequence[]{"Count", "Menu"}, dialog.getItems());
        dialog.clickOnItem(0);
        idle();
        assertEquals("1", text());
    }

    @Test
    public void browserViewsTheUrl() {
        run("[{'function': 'browser', 'url': 'https://example.org/a'}]");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/a", intent.getDataString());
    }

    @Test
    public void onLoadThatGoesElsewhereBuildsNoViews() {
        // The redirect page's onLoad goes to main before any views are built, so its content frame
        // stays empty and the next started Intent names main.
        PageActivity redirect = open(new Intent(page, PageActivity.class).putExtra(PageActivity.EXTRA_PAGE, "redirect"));
        assertEquals(0, ((ViewGroup) redirect.findViewById(android.R.id.content)).getChildCount());
        assertEquals("main", nextStarted().getStringExtra(PageActivity.EXTRA_PAGE));
    }
}
