/*
 * Checks where SplashActivity sends each kind of launch. With no city installed it opens the start
 * screen and starts the config service. With a city installed, a geo link opens the map at the
 * link's point or sends the user to a store page. With analytics allowed and a mock server
 * answering, it starts an analytics session and logs a link it cannot read. Each case goes through
 * launch, which builds the splash screen and waits for the first activity it starts.
 */
package com.beldario.appid1849;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.beldario.appid1849.activities.SearchGlActivity;
import com.beldario.appid1849.activities.SplashActivity;
import com.beldario.appid1849.helper.GDPR;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.services.ConfigService;
import com.beldario.appid1849.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunchOpensStartScreen() throws Exception {
        // A plain main launch with nothing installed must ask the start screen for the easy-map
        // flow.
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_need_easymap_activity", false));
        assertEquals(ConfigService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void installedCityOpensMapAtLinkOrStorePage() throws Exception {
        Fixtures.installCity(app);
        // The point in q= (55.75, 37.61), not the centre before the ?, becomes the map target; the
        // text in parentheses becomes the label and z=15 the zoom.
        Intent next = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:55.70,37.50?q=55.75,37.61(Cafe)&z=15")));
        assertEquals(SearchGlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(55.75, next.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(37.61, next.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(15, next.getIntExtra("zoom", 0));
        assertEquals("Cafe", next.getStringExtra("label"));

        // Other coordinates produce a market: intent, and no second activity is queued behind it.
        next = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:59.93,30.31")));
        assertEquals("market", next.getData().getScheme());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Server up: consent asked, analytics started; an unreadable link is reported and the launch goes on. */
    @Test
    public void consentStartsAnalyticsAndBadLinkIsReported() throws Exception {
        // Consent is set to allow before launch, so the splash screen may start analytics without
        // asking.
        Prefs.setAnalyticsConsentStatus(GDPR.ALLOW);
        MockWebServer server = Fixtures.server(80);
        // A single empty JSON object is queued, and the test expects exactly one request to use
        // it.
        server.enqueue(new MockResponse().setBody("{}"));
        try {
            // A geo link with no numbers cannot be parsed, yet the launch still ends on the start
            // screen.
            Intent next = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:near the river")));
            assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(1, server.getRequestCount());
        } finally {
            server.shutdown();
        }
        assertTrue(Prefs.isCanSendAnalytics());
        String flurry = ShadowLog.getLogsForTag("FlurryAgent").toString();
        // The log must show a started session and an error event whose value is the link text with
        // its spaces removed: "near the river" becomes neartheriver.
        assertTrue(flurry, flurry.contains("session started") && flurry.contains("logEvent scheme {error=neartheriver}"));
    }

    /**
     * Builds SplashActivity from the given intent and polls the main looper up to 100 times, 100
     * ms apart, for the first activity it starts; returns null if none starts in about 10 seconds.
     */
    private Intent launch(Intent intent) throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class, intent.setClass(app, SplashActivity.class)).setup();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }
}
