/*
 * Starts InnerWebViewActivity with a URL extra and checks that the WebView in its content view
 * loaded exactly that URL.
 */
package com.tp.adx.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InnerWebViewActivityTest {

    @Test
    public void loadsTheUrlItWasStartedWith() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InnerWebViewActivity.class)
                .putExtra("inner_adx_url", "https://example.com/landing");
        // setup() drives the activity through create, start and resume, so onCreate has run before
        // the view lookup below.
        InnerWebViewActivity activity = Robolectric.buildActivity(InnerWebViewActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // setContentView put the WebView as the content frame's only child, and the shadow's
        // getLastLoadedUrl records the argument passed to loadUrl.
        assertEquals("https://example.com/landing", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
