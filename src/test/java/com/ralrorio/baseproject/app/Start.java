package com.ralrorio.baseproject.app;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app under Robolectric, its host here, and prints what the launcher's page shows:
 * mvn -B -q test -Dtest=Start
 */
public class Start extends PageRunner {

    @Test
    public void start() {
        System.out.println("Title: " + page.getTitle());
        ViewGroup views = views(page);
        for (int i = 0; i < views.getChildCount(); i++) {
            TextView view = (TextView) views.getChildAt(i);
            System.out.println((view instanceof Button ? "Button: " : "Text: ") + view.getText());
        }
    }
}
