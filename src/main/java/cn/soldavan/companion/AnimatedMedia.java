/*
 * Turns a base64 GIF into a short JSON preview. The bytes are decoded with the platform Movie
 * decoder and checked for size and resolution. Eight frames spaced evenly over the animation are
 * drawn onto one reused bitmap, scaled so the longer side is at most 960 pixels, and JPEG-encoded
 * as data URIs. The result holds the frames, their count and the duration in seconds.
 */
package cn.soldavan.companion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnimatedMedia {
    static String gif(String encoded) throws Exception {
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        if (bytes.length > 24 * 1024 * 1024) throw new IOException("动图过大");
        Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        if (movie == null || movie.width() < 1 || movie.height() < 1
                || (long) movie.width() * movie.height() > 80_000_000L) {
            throw new IOException("动图格式或分辨率不支持");
        }
        // Movie reports 0 for a still image, so a floor of 1 ms keeps the frame times valid; every
        // frame then draws time 0.
        int duration = Math.max(1, movie.duration());
        // A 1920x1080 GIF gives scale 0.5 and a 960x540 frame; images at or under 960 keep scale 1
        // and are never enlarged.
        float scale = Math.min(1f, 960f / Math.max(movie.width(), movie.height()));
        Bitmap frame = Bitmap.createBitmap(Math.max(1, Math.round(movie.width() * scale)),
                Math.max(1, Math.round(movie.height() * scale)), Bitmap.Config.ARGB_8888);
        JSONArray frames = new JSONArray();
        try {
            for (int index = 0; index < 8; index++) {
                // Frame times step through the duration in sevenths, clamped below the end: for
                // 1400 ms, index 3 gives 600 and index 7 gives 1399.
                movie.setTime(Math.min(duration - 1, duration * index / 7));
                Canvas canvas = new Canvas(frame);
                // Clears the previous frame from the reused bitmap and gives transparent areas a
                // white backdrop, since JPEG has no alpha.
                canvas.drawColor(Color.WHITE);
                canvas.save();
                canvas.scale(scale, scale);
                movie.draw(canvas, 0, 0);
                canvas.restore();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 76, output);
                frames.put("data:image/jpeg;base64,"
                        + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
            }
        } finally {
            frame.recycle();
        }
        return new JSONObject().put("frames", frames).put("count", frames.length())
                .put("duration", duration / 1000.0).toString();
    }
}
