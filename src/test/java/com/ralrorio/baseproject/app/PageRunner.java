package com.ralrorio.baseproject.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrorio.baseproject.app.data.PropertyManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opens the launcher's page, and runs functions through Event as the page's buttons do. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageRunner {
    protected PageActivity page;
    protected int successes;

    @Before
    public void openMain() {
        page = Robolectric.buildActivity(PageActivity.class).setup().get();
        idle();
    }

    /** JSON may use single quotes. */
    protected Event run(String functions) {
        Event event = new Event(functions, page, page);
        event.execute(new Event.EventListener() {
            @Override
            public void onSuccess() {
                successes++;
            }

            @Override
            public void onFailed() {
            }
        });
        idle();
        return event;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Object property(String name) {
        return PropertyManager.get("$" + name, page);
    }

    /** The views that the page shows, the text first, then the buttons. */
    protected static ViewGroup views(PageActivity page) {
        return (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected String text() {
        return ((TextView) views(page).getChildAt(0)).getText().toString();
    }
}
