/*
 * Drives the app's sticker packs through the XinApp JavaScript bridge of a running MainActivity,
 * calling its methods as a page would. Each test writes a one-image zip and a catalog.json into a
 * temporary folder served by a StubServer, refreshes the catalog, then downloads, imports or
 * checks for refusal. Device.answer waits for the page callback carrying a call's token and
 * returns its [error, value], where a null error means success.
 */
package cn.soldavan.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Job 8: sticker packs through the XinApp bridge, from a tiny pack served by the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTest {
    /**
     * Asset id shared by the zip entry assets/<id>.png, the catalog's asset entry and the
     * thumbnail path in the first test, so all three must agree.
     */
    private static final String ASSET = "a1b2c3d4e5f6a7b8c9d0e1f2";
    private ActivityController<MainActivity> app;
    private WebView web;
    private File folder;
    private StubServer server;

    @Before public void start() throws Exception {
        folder = Files.createTempDirectory("stickers").toFile();
        // Files written into folder are reached at server.url() plus their name, so the server
        // must exist before pack builds its URLs.
        server = new StubServer(0, null, folder);
        // Created, started and resumed so the activity's WebView exists for Device.web to find as
        // the content view's first child.
        app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        web = Device.web(app.get());
    }

    @After public void stop() {
        server.stop();
        StickerPacks.remove(folder);
    }

    /**
     * Uses the app's own hex helper so catalog sums are written in the form the app compares
     * against.
     */
    private static String sha(byte[] bytes) throws Exception {
        return StickerPacks.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Writes cats.zip, with one image, and its catalog; a tampered catalog has one other byte in its sum. */
    private String pack(String id, boolean tampered) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A 320 by 200 PNG; the first test expects a thumbnail 160 pixels wide from it.
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB) {{
            getGraphics().setColor(Color.ORANGE);
            getGraphics().fillRect(0, 0, 320, 200);
        }}, "png", image);
        byte[] png = image.toByteArray();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write(("{\"id\":\"" + id + "\"}").getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("assets/" + ASSET + ".png"));
            out.write(png);
        }
        // The catalog's size and sum come from this copy while the file on disk keeps the real
        // bytes; flipping the low bit keeps the length equal, so only sha256 disagrees.
        byte[] bytes = zip.toByteArray().clone();
        if (tampered) bytes[bytes.length - 1] ^= 1;
        Files.write(new File(folder, "cats.zip").toPath(), zip.toByteArray());
        // One pack whose bytes and sha256 describe the whole zip and whose contentBytes is the
        // image size, holding one asset with its path inside the zip, size, sum and label.
        Files.write(new File(folder, "catalog.json").toPath(), new JSONObject().put("packs", new JSONArray().put(new JSONObject()
                .put("id", id).put("url", server.url() + "/cats.zip").put("bytes", bytes.length).put("contentBytes", png.length)
                .put("sha256", sha(bytes)).put("assets", new JSONArray().put(new JSONObject().put("id", ASSET)
                        .put("file", "assets/" + ASSET + ".png").put("bytes", png.length).put("sha256", sha(png))
                        .put("label", "开心"))))).toString().getBytes("UTF-8"));
        return server.url() + "/catalog.json";
    }

    /**
     * Returns the result as text, or null when the method gives null or nothing.
     */
    private String bridge(String method, Object... args) throws Exception {
        Object result = Device.call(web, "XinApp", method, args);
        return result == null ? null : result.toString();
    }

    @Test public void refreshAndDownloadInstallAPackThatShowsAndUninstalls() throws Exception {
        // The token t1 ties this call to its later xinDone answer; a null error at index 0 means
        // the catalog was accepted.
        bridge("stickerRefresh", "t1", pack("cats", false));
        assertEquals(null, Device.answer(web, "t1")[0]);
        bridge("stickerDownload", "t2", "cats");
        String[] done = Device.answer(web, "t2");
        assertEquals(null, done[0]);
        assertEquals("[\"cats\"]", new JSONObject(done[1]).getJSONArray("installed").toString());

        JSONArray inventory = new JSONArray(bridge("stickers"));
        assertEquals(1, inventory.length());
        JSONObject sticker = inventory.getJSONObject(0);
        assertEquals("开心", sticker.getString("label"));
        // Each sticker url is a path that resolve maps to a file on disk.
        assertTrue(StickerPacks.resolve(app.get(), sticker.getString("url")).isFile());
        File thumb = StickerPacks.resolve(app.get(), "/sticker-files/cats/thumbs/" + ASSET + ".jpg");
        assertNotNull(thumb);
        // 160 is half the 320-pixel width of the source image.
        assertEquals(160, ImageIO.read(thumb).getWidth());
        // The page's WebViewClient serves the same path under the appassets.androidplatform.net
        // host with type image/png.
        assertEquals("image/png", shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                ScriptWebView.request("https://appassets.androidplatform.net" + sticker.getString("url"), false)).getMimeType());

        // Uninstall returns the new installed list directly rather than through a token.
        assertEquals("[]", new JSONObject(bridge("stickerUninstall", "cats")).getJSONArray("installed").toString());
        assertEquals("[]", bridge("stickers"));
    }

    @Test public void aZipThatDiffersFromTheCatalogInstallsNothing() throws Exception {
        bridge("stickerRefresh", "t1", pack("cats", true));
        Device.answer(web, "t1");
        bridge("stickerDownload", "t2", "cats");
        // The served zip no longer matches the catalog's sum, so the download fails with this
        // error and nothing is installed.
        assertEquals("资源校验失败", Device.answer(web, "t2")[0]);
        assertEquals("[]", StickerPacks.status(app.get()));
    }

    @Test public void aPickedZipImportsThePack() throws Exception {
        bridge("stickerRefresh", "t1", pack("cats", false));
        Device.answer(web, "t1");
        bridge("stickerImport", "t2");
        ShadowActivity.IntentForResult picker = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picker is answered with the untampered cats.zip as the chosen document.
        shadowOf(app.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(folder, "cats.zip"))));
        // The import answers through its own token and installs the pack without stickerDownload.
        assertEquals(null, Device.answer(web, "t2")[0]);
        assertEquals("[\"cats\"]", StickerPacks.status(app.get()));
    }

    @Test public void aCatalogWithABadIdIsRefused() throws Exception {
        // An id with a parent-folder step is refused at refresh, and the stored catalog then holds
        // no packs.
        bridge("stickerRefresh", "t1", pack("../cats", false));
        assertEquals("目录格式错误", Device.answer(web, "t1")[0]);
        assertEquals(0, StickerPacks.catalog(RuntimeEnvironment.getApplication()).getJSONArray("packs").length());
    }
}
