// Stand-in for the maker's deep-link SDK: a link that comes before the listener waits, and is
// delivered once when the listener is set.
package com.zalvovan;

import android.net.Uri;
import android.util.Log;

public final class AppEvents {

    public interface DeepLinkListener {
        void onDeepLink(Uri aUri);
    }

    private static DeepLinkListener listener;
    private static Uri pendingLink;

    private AppEvents() {
    }

    public static synchronized void setDeepLinkListener(DeepLinkListener deepLinkListener) {
        listener = deepLinkListener;
        Uri link = pendingLink;
        pendingLink = null;
        if (listener != null && link != null) {
            listener.onDeepLink(link);
        }
    }

    public static synchronized void handleDeepLink(Uri link) {
        Log.i("AppEvents", "deep link " + link);
        if (listener != null) {
            listener.onDeepLink(link);
        } else {
            pendingLink = link;
        }
    }
}
