package com.ralrorio.baseproject.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applibres.esboco.de.pregacao.CustomApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one page of pages.json: page "main", or the page that the intent names. The page is the
 * caller of the events that it runs, so "this.text" and "this.title" act on it.
 */
public class PageActivity extends Activity implements Event.EventCaller {
    public static final String EXTRA_PAGE = "page";

    Page page;
    TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomApplication.instance.pages.add(this);
        String name = getIntent().getStringExtra(EXTRA_PAGE);
        page = Page.getPage(name == null ? "main" : name, this);
        build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CustomApplication.instance.currentPage = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (CustomApplication.instance.currentPage == this) CustomApplication.instance.currentPage = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CustomApplication.instance.pages.remove(this);
    }

    /**
     * Runs the page's onLoad, then builds its text and one button per entry of "buttons", unless
     * onLoad went elsewhere.
     */
    public void build() {
        setTitle(page.json.optString("title"));
        text = new TextView(this);
        text.setText(page.json.optString("text"));
        if (runEvent(page.json.optString("onLoad"), this, this).shouldPreventPageLoading()) return;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        JSONArray buttons = page.buttons();
        for (int i = 0; i < buttons.length(); i++) {
            final JSONObject entry = buttons.optJSONObject(i);
            Button button = new Button(this);
            button.setText(entry.optString("text"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runEvent(entry.optString("onClick"), PageActivity.this, PageActivity.this);
                }
            });
            layout.addView(button);
        }
        setContentView(layout);
    }

    /** Runs the entry of functions.json under that name. */
    public static Event runEvent(String name, Event.EventCaller caller, Context context) {
        Event event = new Event(Event.getEvent(name, context), caller, context);
        event.execute(null);
        return event;
    }

    @Override
    public void setElementProperty(String property, Object value) {
        String shown = value == null ? "" : value.toString();
        if ("text".equals(property)) {
            text.setText(shown);
        } else if ("title".equals(property)) {
            setTitle(shown);
        }
    }
}
