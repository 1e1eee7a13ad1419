// Stand-in for the web page renderer of the app's pay pages (host side; Robolectric's WebView renders nothing): it
// fetches what a page's WebView was asked to load, prints what the page shows, and hands a redirect's target to the
// page's WebViewClient.shouldOverrideUrlLoading, as a browser engine does.
package com.jalveren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.jalveren.sdk.module.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class PageRendererStandIn {

    private final Map<WebView, String> rendered = new WeakHashMap<WebView, String>();

    /** Renders a new load of the page's WebView; true when the page now shows and did not redirect. */
    boolean render(Activity page) throws Exception {
        WebView webView = page.findViewById(R.id.view_web);
        String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        // A second load of the same URL is skipped here and returns false, while a real WebView
        // fetches and shows the page again each time loadUrl is called.
        if (url == null || url.equals(rendered.get(webView))) {
            return false;
        }
        rendered.put(webView, url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        int status = conn.getResponseCode();
        if (status / 100 == 3) {
            String target = conn.getHeaderField("Location");
            System.out.println("page " + url + " redirects to " + target);
            // The client's answer is ignored and the target is never fetched, while a real WebView
            // goes on to load the redirect target itself when shouldOverrideUrlLoading returns
            // false.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, target);
            return false;
        }
        InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
        System.out.println("page " + url + " shows " + status + ": " + (in == null ? "" : GameServerStandIn.read(in)));
        return true;
    }
}
