package com.alnomex.evgenie.edition;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of the hidden street view check page: a page that fails to load counts as no street
 * view.
 */
final class MapPageClient extends WebViewClient {
    final EventEditFragment fragment;

    MapPageClient(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        EventEditFragment.logger.error("street view check: " + description);
        this.fragment.new StreetviewBridge(view.getContext()).hasNotStreetview();
    }
}
