/*
 * Checks that openWebBrowser starts WebViewActivity, and that the page it shows loads the given
 * URL under the given title.
 */
package com.albeza.bat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    @Test
    public void openWebBrowserShowsThePageWithItsTitle() {
        Activity activity = App.start().get();
        activity.openWebBrowser("https://example.com/help", "Help");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Only the target class is compared here. The URL and title travel as extras, which the
        // activity built next reads.
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) shadowOf(page).getContentView();
        // getLastLoadedUrl reports what loadUrl was given, with no network access under
        // Robolectric.
        assertEquals("https://example.com/help", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Help", page.getTitle());
    }
}
