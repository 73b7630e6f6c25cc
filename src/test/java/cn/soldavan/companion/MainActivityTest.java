package cn.soldavan.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static byte[] bytes(InputStream input) throws Exception {
        try (InputStream in = input) {
            return in.readAllBytes();
        }
    }

    @Test public void startsThePageServesItsAssetsAndFollowsVisibility() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        WebView web = Device.web(app.get());
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("XinApp") != null);
        assertTrue(AppStorage.visible);

        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                ScriptWebView.request("https://appassets.androidplatform.net/index.html", true));
        assertArrayEquals(bytes(RuntimeEnvironment.getApplication().getAssets().open("index.html")), bytes(page.getData()));
        for (String other : new String[] {"https://appassets.androidplatform.net/background.html",
                "https://example.com/index.html", "https://appassets.androidplatform.net/sticker-files/x/assets/0.png"}) {
            assertEquals(other, 0, bytes(shadowOf(web).getWebViewClient()
                    .shouldInterceptRequest(web, ScriptWebView.request(other, false)).getData()).length);
        }

        app.newIntent(new Intent(app.get(), MainActivity.class).putExtra("room", "c-1"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("openRoom(\"c-1\")"));

        app.pause();
        assertFalse(AppStorage.visible);
        app.resume();
        assertTrue(AppStorage.visible);
        app.pause();
    }

    @Test public void handsTheRoomOfTheStartingIntentToThePageOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("room", "g-2")).create().get();
        assertEquals("g-2", Device.call(Device.web(activity), "XinApp", "room"));
        assertEquals("", Device.call(Device.web(activity), "XinApp", "room"));
    }
}
