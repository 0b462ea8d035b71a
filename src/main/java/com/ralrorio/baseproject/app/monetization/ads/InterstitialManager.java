package com.ralrorio.baseproject.app.monetization.ads;

import com.applibres.esboco.de.pregacao.CustomApplication;
import com.ralrorio.baseproject.app.Event;

import standin.AdNetwork;

public class InterstitialManager {

    /** Shows the placement's interstitial on the page on screen; the event goes on once it closes. */
    public static void show(String placement, final Event event) {
        if (CustomApplication.instance.currentPage == null) {
            event.prepareNextFunction();
            return;
        }
        AdNetwork.showInterstitial(CustomApplication.instance.currentPage, placement, new Runnable() {
            @Override
            public void run() {
                event.prepareNextFunction();
            }
        });
    }
}
