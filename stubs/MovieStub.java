// Stand-in for android.graphics.Movie's native GIF decoder, which decodes nothing under
// Robolectric: decodes the frames with the JDK's GIF reader, composes each over the one before at
// its offset, and draws the frame shown at the set time through Canvas (real with Robolectric's
// native graphics), so AnimatedMedia runs unchanged.
package cn.soldavan.companion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(Movie.class)
public class MovieStub {
    private BufferedImage[] frames;
    private int[] starts;
    private int duration;
    private int time;

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        BufferedImage[] frames;
        int[] starts;
        int total = 0;
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            ImageReader reader = readers.next();
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data, offset, length)));
            IIOMetadataNode screen = child((IIOMetadataNode) reader.getStreamMetadata()
                    .getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            int count = reader.getNumImages(true);
            BufferedImage canvas = new BufferedImage(Integer.parseInt(screen.getAttribute("logicalScreenWidth")),
                    Integer.parseInt(screen.getAttribute("logicalScreenHeight")), BufferedImage.TYPE_INT_ARGB);
            frames = new BufferedImage[count];
            starts = new int[count];
            for (int index = 0; index < count; index++) {
                IIOMetadataNode image = (IIOMetadataNode) reader.getImageMetadata(index)
                        .getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode place = child(image, "ImageDescriptor");
                IIOMetadataNode control = child(image, "GraphicControlExtension");
                // Each frame is drawn over the previous one whatever its disposal method says,
                // whereas Android's GIF decoding honours that method when moving to the next
                // frame.
                Graphics2D graphics = canvas.createGraphics();
                graphics.drawImage(reader.read(index), Integer.parseInt(place.getAttribute("imageLeftPosition")),
                        Integer.parseInt(place.getAttribute("imageTopPosition")), null);
                graphics.dispose();
                frames[index] = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
                frames[index].setData(canvas.getData());
                starts[index] = total;
                total += control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
            }
            if (count < 1) return null;
        } catch (Exception notGif) {
            return null;
        }
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        MovieStub shadow = Shadow.extract(movie);
        shadow.frames = frames;
        shadow.starts = starts;
        shadow.duration = total;
        return movie;
    }

    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        for (int i = 0; i < parent.getLength(); i++) {
            if (name.equals(parent.item(i).getNodeName())) return (IIOMetadataNode) parent.item(i);
        }
        return null;
    }

    @Implementation protected int width() { return frames[0].getWidth(); }
    @Implementation protected int height() { return frames[0].getHeight(); }
    @Implementation protected int duration() { return duration; }
    /**
     * Always false here, whereas the real Movie reports whether the decoded image is opaque.
     */
    @Implementation protected boolean isOpaque() { return false; }

    @Implementation
    protected boolean setTime(int value) {
        time = value;
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        draw(canvas, x, y, null);
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        int index = 0;
        while (index + 1 < starts.length && starts[index + 1] <= time) index++;
        BufferedImage frame = frames[index];
        int width = frame.getWidth(), height = frame.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(frame.getRGB(0, 0, width, height, null, 0, width),
                width, height, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(bitmap, x, y, paint);
        bitmap.recycle();
    }
}
