package com.applibres.esboco.de.pregacao;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.app.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's pages: the one on screen, which Event's navigation acts on, and every open one.
 */
public class CustomApplication extends Application {
    public static CustomApplication instance;
    public String localPath;

    /** The page on screen, set when it resumes and cleared when it pauses; null when none shows. */
    public PageActivity currentPage;
    public final List<PageActivity> pages = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localPath = getFilesDir().getAbsolutePath();
    }

    public void openBrowser(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Starts a page screen for the page; a null page (a name pages.json doesn't hold) opens nothing. */
    public void gotoPage(Page page) {
        if (page == null) return;
        startActivity(new Intent(this, PageActivity.class).putExtra(PageActivity.EXTRA_PAGE, page.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void goBack() {
        currentPage.finish();
    }

    /**
     * A dialog with the title of the page named in "view" and one item per button of that page.
     * Choosing an item runs the button's onClick with the caller that opened the popup.
     */
    public void showModal(JSONObject function, final Event.EventCaller caller) {
        Page page = Page.getPage(function.optString("view"), this);
        if (page == null) return;
        final JSONArray buttons = page.buttons();
        String[] items = new String[buttons.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = buttons.optJSONObject(i).optString("text");
        }
        final PageActivity opener = currentPage;
        new AlertDialog.Builder(opener)
                .setTitle(page.json.optString("title"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PageActivity.runEvent(buttons.optJSONObject(which).optString("onClick"), caller, opener);
                    }
                })
                .show();
    }

    /** Builds the given page again, or the page on screen when page is null. */
    public void refresh(PageActivity page) {
        (page == null ? currentPage : page).build();
    }

    /** Closes every page of the app. */
    public void shouldFinishCurrentSection() {
        for (PageActivity page : new ArrayList<>(pages)) {
            page.finish();
        }
    }
}
