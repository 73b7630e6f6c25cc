package cn.soldavan.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;
import android.webkit.WebView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 9 and 10: reading a public page, and sampling a GIF into stills. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MovieStub.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    /** A GIF of width × height whose frames, 100 ms each, move a dot from left to right. */
    private static byte[] gif(int width, int height, int count) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(output);
            writer.prepareWriteSequence(null);
            for (int frame = 0; frame < count; frame++) {
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(Color.BLUE);
                graphics.fillRect(frame * width / count, 0, width / count, height);
                graphics.dispose();
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", "10");
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                metadata.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(image, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    @Test public void aGifIsSampledIntoEightScaledStillsAndARefusedLinkShowsWhy() throws Exception {
        WebView web = Device.web(Robolectric.buildActivity(MainActivity.class).create().start().resume().get());
        Device.call(web, "XinApp", "gif", "t1", Base64.encodeToString(gif(2000, 500, 4), Base64.NO_WRAP));
        JSONObject result = new JSONObject(Device.answer(web, "t1")[1]);
        assertEquals(0.4, result.getDouble("duration"), 0.001);
        JSONArray frames = result.getJSONArray("frames");
        assertEquals(8, frames.length());
        assertEquals(8, result.getInt("count"));
        for (int index = 0; index < 8; index++) {
            String frame = frames.getString(index);
            assertTrue(frame.startsWith("data:image/jpeg;base64,"));
            BufferedImage still = ImageIO.read(new ByteArrayInputStream(Base64.decode(frame.substring(23), Base64.DEFAULT)));
            assertEquals(960, still.getWidth());
            assertEquals(240, still.getHeight());
        }
        assertNotEquals(frames.getString(0), frames.getString(7));

        Device.call(web, "XinApp", "readLink", "t2", "http://example.com/");
        assertEquals("请选择公开的 HTTPS 网页", Device.answer(web, "t2")[0]);
    }

    @Test public void bytesThatAreNoGifAreRefused() throws Exception {
        try {
            AnimatedMedia.gif(Base64.encodeToString("not a gif".getBytes("UTF-8"), Base64.NO_WRAP));
            fail();
        } catch (java.io.IOException refused) {
            assertEquals("动图格式或分辨率不支持", refused.getMessage());
        }
    }

    @Test public void publicPageRefusesLinksThatAreNotPublicHttps() throws Exception {
        String[][] cases = {
                {"https://example.com:8443/", "请选择公开的 HTTPS 网页"},
                {"https://93.184.216.34/", "需要公网域名"},
                {"https://[2606:4700::1111]/", "需要公网域名"},
                {"https://intranet/", "需要公网域名"},
                {"https://loopback.example.test/", "此链接指向非公开网络"},
                {"https://intranet.example.test/", "此链接指向非公开网络"},
        };
        for (String[] item : cases) {
            try {
                PublicPage.read(item[0]);
                fail(item[0]);
            } catch (java.io.IOException refused) {
                assertEquals(item[0], item[1], refused.getMessage());
            }
        }
    }

    @Test public void publicIpRejectsLocalPrivateSharedAndDocumentationRanges() throws Exception {
        for (String address : new String[] {"127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.1.1", "169.254.1.1",
                "100.64.0.1", "192.0.2.1", "198.51.100.1", "203.0.113.1", "198.18.0.1", "192.88.99.1", "0.1.2.3",
                "224.0.0.1", "::1", "fe80::1", "fc00::1", "2001:db8::1", "2002::1", "2001::1", "3fff::1"}) {
            assertFalse(address, PublicPage.publicIP(InetAddress.getByName(address)));
        }
        assertTrue(PublicPage.publicIP(InetAddress.getByName("93.184.216.34")));
        assertTrue(PublicPage.publicIP(InetAddress.getByName("2606:4700::1111")));
    }
}
