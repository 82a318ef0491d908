/*
 * Checks both halves of the fast.com screen: MainActivity's button must start FastTestActivity,
 * and FastTestActivity itself must load the page with JavaScript on, set a WebViewClient and close
 * on its back button. Robolectric only records the started Intent, so the second activity is built
 * separately.
 */
package com.example.iptvspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FastTestActivityTest {
    @Test
    public void fastTestButtonOpensThePageAndBackCloses() throws Exception {
        MainActivity main = MainActivityTest.launch(MainActivityTest.closedUrl(), MainActivityTest.closedUrl());
        main.findViewById(R.id.btnFastTest).performClick();
        assertEquals(FastTestActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // setup() runs onCreate, so the WebView has already been given its URL and client.
        FastTestActivity fast = Robolectric.buildActivity(FastTestActivity.class).setup().get();
        WebView page = fast.findViewById(R.id.webViewFast);
        assertEquals("https://fast.com", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(page).getWebViewClient());
        fast.findViewById(R.id.btnBack).performClick();
        assertTrue(fast.isFinishing());
    }
}
