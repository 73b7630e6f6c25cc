/*
 * Keeps optional sticker packs under the app's files directory. A JSON catalog lists each pack
 * with its size and SHA-256; the copy saved by refresh is preferred over the bundled asset. Packs
 * arrive as zip archives, either downloaded over HTTPS or imported from a stream. Both paths hash
 * the whole archive against the catalog, then install checks each entry and swaps a staged
 * directory into place. Installed manifests feed inventory, status and resolution of
 * /sticker-files/ paths, and thumbnails are made on first request. Static concurrent sets track
 * downloads per pack id, so cancel and uninstall can act on a download running on another thread.
 */
package cn.soldavan.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class StickerPacks {
    /**
     * Open download connections keyed by pack id, so cancel can disconnect one from another
     * thread; download removes its entry in its finally block.
     */
    private static final Map<String, HttpURLConnection> connections = new ConcurrentHashMap<>();
    /**
     * Ids with a download in progress; the add in download works as a per-id lock, and uninstall
     * refuses ids found here.
     */
    private static final Set<String> busy = ConcurrentHashMap.newKeySet();
    /**
     * Cancel flags checked once per buffer in the copy loop; download clears its id at start, so a
     * cancel left from earlier does not stop a new download.
     */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    static File root(Context c) {
        File r = new File(c.getFilesDir(), "sticker-packs");
        r.mkdirs();
        return r;
    }

    static String read(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return AppStorage.readStream(in, 2 * 1024 * 1024);
        }
    }

    static JSONObject catalog(Context c) throws Exception {
        File remote = new File(c.getFilesDir(), "sticker-catalog.json");
        // The catalog saved by refresh wins; the bundled asset is only read when no saved copy
        // exists.
        String text = remote.isFile() ? read(remote) : AppStorage.readStream(c.getAssets().open("sticker-catalog.json"), 2 * 1024 * 1024);
        return new JSONObject(text);
    }

    /**
     * Linear scan of the catalog's packs; throws when no id matches, so only packs listed in the
     * catalog can be downloaded or imported.
     */
    static JSONObject pack(Context c, String id) throws Exception {
        JSONArray packs = catalog(c).getJSONArray("packs");
        for (int i = 0; i < packs.length(); i++) {
            JSONObject p = packs.getJSONObject(i);
            if (id.equals(p.getString("id"))) return p;
        }
        throw new IOException("未知资源包，请先刷新目录");
    }

    /**
     * Returns the cached JPEG when it exists; otherwise finds the asset in the installed manifest,
     * decodes a down-sampled bitmap and saves it at quality 65. Returns null for an unknown asset
     * id or an image that cannot be decoded, and throws if the manifest cannot be read.
     */
    static File thumbnail(Context c, String packId, String assetId) throws Exception {
        File dir = new File(root(c), packId);
        File thumb = new File(dir, "thumbs/" + assetId + ".jpg");
        if (thumb.isFile()) return thumb;
        JSONObject manifest = new JSONObject(read(new File(dir, "manifest.json")));
        JSONArray assets = manifest.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (!assetId.equals(asset.getString("id"))) continue;
            File source = new File(dir, asset.getString("file"));
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getPath(), bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 160) options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
            if (bitmap == null) return null;
            thumb.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(thumb)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 65, out);
            } finally {
                bitmap.recycle();
            }
            return thumb;
        }
        return null;
    }

    static File resolve(Context c, String path) throws Exception {
        // For a thumbnail path, splitting on "/" gives an empty first part, then "sticker-files",
        // the pack id, "thumbs" and the file name, so parts[2] is the pack and the first 24
        // characters of parts[4] are the asset id.
        if (path.matches("/sticker-files/[a-z0-9-]{1,80}/thumbs/[a-f0-9]{24}\\.jpg")) {
            String[] parts = path.split("/");
            return thumbnail(c, parts[2], parts[4].substring(0, 24));
        }
        // Only these two path shapes are served; their character classes leave no room for dots or
        // extra separators before the path reaches the File constructor, and any other path yields
        // null.
        if (!path.matches("/sticker-files/[a-z0-9-]{1,80}/assets/[a-f0-9]{24}\\.(gif|png|jpe?g|webp)")) return null;
        File f = new File(root(c), path.substring("/sticker-files/".length()));
        return f.isFile() ? f : null;
    }

    /**
     * Flattens the assets of every installed pack whose file is on disk, copying each asset object
     * and adding its packId and a /sticker-files/ url. Any exception, such as one malformed
     * manifest, turns the whole answer into an empty array.
     */
    static String inventory(Context c) {
        try {
            JSONArray result = new JSONArray();
            File[] dirs = root(c).listFiles();
            if (dirs == null) return result.toString();
            for (File dir : dirs) {
                // Dot-prefixed entries are the .stage- and .old- working directories made by
                // install.
                if (dir.getName().startsWith(".")) continue;
                File m = new File(dir, "manifest.json");
                if (!m.isFile()) continue;
                JSONArray assets = new JSONObject(read(m)).getJSONArray("assets");
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject a = assets.getJSONObject(i);
                    if (new File(dir, a.getString("file")).isFile())
                        result.put(new JSONObject(a.toString()).put("packId", dir.getName()).put("url", "/sticker-files/" + dir.getName() + "/" + a.getString("file")));
                }
            }
            return result.toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * Lists as installed each non-dot directory that holds a manifest, without reading it.
     */
    static String status(Context c) {
        JSONArray ids = new JSONArray();
        File[] dirs = root(c).listFiles();
        if (dirs != null) for (File d : dirs)
            if (!d.getName().startsWith(".") && new File(d, "manifest.json").isFile()) ids.put(d.getName());
        return ids.toString();
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Masking with 0xff keeps negative bytes from printing as long hex, giving two lowercase
        // digits per byte to match the catalog's sha256 format.
        for (byte one : b) s.append(String.format("%02x", one & 0xff));
        return s.toString();
    }

    /**
     * Follows at most six redirects by hand, with automatic following turned off, so each hop's
     * URL is checked again for https and for having no user info. Only status 200 is returned; any
     * other non-3xx code disconnects and throws. A Location header is resolved against the current
     * URL, so relative redirects work.
     */
    static HttpURLConnection open(String url) throws Exception {
        for (int i = 0; i < 6; i++) {
            URL parsed = new URL(url);
            if (!"https".equals(parsed.getProtocol()) || parsed.getUserInfo() != null) throw new IOException("下载地址必须是HTTPS");
            HttpURLConnection c = (HttpURLConnection) parsed.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(20_000);
            c.setReadTimeout(60_000);
            c.setRequestProperty("User-Agent", "Soldavan-optional-resources");
            int code = c.getResponseCode();
            if (code < 300 || code >= 400) {
                if (code != 200) {
                    c.disconnect();
                    throw new IOException("资源下载HTTP " + code);
                }
                return c;
            }
            String location = c.getHeaderField("Location");
            c.disconnect();
            url = new URL(parsed, location).toString();
        }
        throw new IOException("重定向次数过多");
    }

    /**
     * The body is checked before anything is written: at most 100 packs, and each pack needs a
     * well-formed id and a 64-hex sha256. Any failure throws and leaves the saved catalog
     * unchanged.
     */
    static void refresh(Context c, String url) throws Exception {
        HttpURLConnection conn = open(url);
        try {
            String text = AppStorage.readStream(conn.getInputStream(), 2 * 1024 * 1024);
            JSONArray packs = new JSONObject(text).getJSONArray("packs");
            if (packs.length() > 100) throw new IOException("目录过大");
            for (int i = 0; i < packs.length(); i++) {
                JSONObject p = packs.getJSONObject(i);
                if (!p.getString("id").matches("[a-z0-9-]{1,80}") || !p.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("目录格式错误");
            }
            try (FileOutputStream out = new FileOutputStream(new File(c.getFilesDir(), "sticker-catalog.json"))) { out.write(text.getBytes("UTF-8")); }
        } finally { conn.disconnect(); }
    }

    /**
     * The flag is set before disconnecting, so the copy loop stops at its next buffer even if it
     * has not yet been registered in connections.
     */
    static void cancel(String id) {
        cancelled.add(id);
        HttpURLConnection c = connections.get(id);
        if (c != null) c.disconnect();
    }

    static void download(Context c, String id, Progress progress) throws Exception {
        if (!busy.add(id)) throw new IOException("此资源包正在下载");
        cancelled.remove(id);
        File temp = new File(c.getCacheDir(), "stickers-" + id + ".tmp");
        HttpURLConnection conn = null;
        try {
            JSONObject p = pack(c, id);
            // Needs room for the archive, its unpacked content and 64 MiB to spare; a 10 MiB
            // archive with 30 MiB of content needs 104 MiB free.
            if (c.getFilesDir().getUsableSpace() < p.getLong("bytes") + p.getLong("contentBytes") + 64L * 1024 * 1024) throw new IOException("剩余空间不足");
            conn = open(p.getString("url"));
            // Registered only after open returns, so a cancel during connection setup is seen only
            // through the flag.
            connections.put(id, conn);
            long expected = p.getLong("bytes");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                copied = 0; byte[] buffer = new byte[65536]; int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled.contains(id)) throw new IOException("下载已取消");
                    // Stops as soon as more than the catalog size has arrived, so an oversized
                    // response cannot fill the disk.
                    copied += n; if (copied > expected) throw new IOException("资源大小不符");
                    out.write(buffer, 0, n); digest.update(buffer, 0, n); progress.update(copied, expected);
                }
            }
            // The size check catches a short body, and the hash check catches altered content.
            if (copied != expected || !hex(digest.digest()).equals(p.getString("sha256"))) throw new IOException("资源校验失败");
            install(c, temp, p);
            progress.update(expected, expected);
        } finally {
            // Runs on every path: frees the per-id lock and deletes the archive, which install has
            // already unpacked on success.
            if (conn != null) conn.disconnect(); connections.remove(id); busy.remove(id); temp.delete();
        }
    }

    /**
     * A UUID temp name keeps parallel imports apart; the copy is hashed as it goes and capped at 1
     * GiB. The zip's own manifest is used only to find the catalog entry, and only that entry's
     * size and hash decide whether to accept it.
     */
    static void importZip(Context c, InputStream input, Progress progress) throws Exception {
        File temp = new File(c.getCacheDir(), "sticker-import-" + UUID.randomUUID() + ".tmp");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            try (OutputStream out = new FileOutputStream(temp); InputStream in = input) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    copied += n;
                    if (copied > 1024L * 1024 * 1024) throw new IOException("资源包超过1GiB");
                    digest.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                    // The stream's size is not known ahead, so the total is reported as -1.
                    progress.update(copied, -1);
                }
            }
            JSONObject manifest;
            try (ZipFile z=new ZipFile(temp)) { manifest=new JSONObject(AppStorage.readStream(z.getInputStream(z.getEntry("manifest.json")),2*1024*1024)); }
            JSONObject trusted=pack(c,manifest.getString("id"));
            if (copied != trusted.getLong("bytes") || !hex(digest.digest()).equals(trusted.getString("sha256"))) throw new IOException("导入资源与目录校验不符，请刷新目录或使用原始包");
            // Installs against the catalog entry, never the zip's manifest.
            install(c,temp,trusted);
            progress.update(copied, copied);
        } finally { temp.delete(); }
    }

    static void install(Context c, File temp, JSONObject pack) throws Exception {
        String id = pack.getString("id");
        File dir = new File(root(c), id), stage = new File(root(c), ".stage-" + UUID.randomUUID());
        stage.mkdirs();
        try {
            Map<String, JSONObject> expected = new HashMap<>();
            JSONArray assets = pack.getJSONArray("assets");
            for (int i = 0; i < assets.length(); i++) {
                JSONObject a = assets.getJSONObject(i);
                if (a.getLong("bytes") > 128L * 1024 * 1024) throw new IOException("单张资源过大");
                // Asset paths must sit in assets/ with a hex name and an image extension, so
                // unpacked files can only land inside the stage directory.
                if (!a.getString("file").matches("assets/[a-f0-9]{24}\\.(gif|png|jpe?g|webp)")) throw new IOException("不安全的资源路径");
                expected.put(a.getString("file"), a);
            }
            Set<String> seen = new HashSet<>();
            try (ZipFile zip = new ZipFile(temp)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String name = e.getName();
                    if (name.equals("manifest.json")) continue;
                    JSONObject a = expected.get(name);
                    // Any entry not listed in the catalog, any repeated name and any directory
                    // entry rejects the whole pack.
                    if (a == null || !seen.add(name) || e.isDirectory()) throw new IOException("资源包含未知或重复文件");
                    File out = new File(stage, name);
                    out.getParentFile().mkdirs();
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long bytes = 0;
                    try (InputStream in = zip.getInputStream(e); FileOutputStream file = new FileOutputStream(out)) {
                        byte[] buffer = new byte[65536]; int n;
                        // The running count stops an entry as soon as it passes its listed size.
                        while ((n = in.read(buffer)) != -1) { bytes += n; if (bytes > a.getLong("bytes")) throw new IOException("文件大小不符"); file.write(buffer, 0, n); digest.update(buffer, 0, n); }
                    }
                    if (bytes != a.getLong("bytes") || !hex(digest.digest()).equals(a.getString("sha256"))) throw new IOException("文件校验失败");
                }
            }
            // Seen names are distinct and all listed, so equal counts mean every catalog asset was
            // present.
            if (seen.size() != expected.size()) throw new IOException("资源包不完整");
            JSONObject m = new JSONObject().put("id", id).put("assets", assets);
            try (FileOutputStream out = new FileOutputStream(new File(stage, "manifest.json"))) { out.write(m.toString().getBytes("UTF-8")); }
            File old = new File(root(c), ".old-" + UUID.randomUUID());
            // The current install is moved aside first; if the stage rename then fails, it is
            // renamed back before throwing.
            if (dir.exists() && !dir.renameTo(old)) throw new IOException("旧资源占用中");
            if (!stage.renameTo(dir)) { old.renameTo(dir); throw new IOException("资源安装失败"); }
            remove(old);
        } finally { remove(stage); }
    }

    static void remove(File f) {
        // Depth-first delete; listFiles gives null for a plain file or a missing path, so only the
        // delete runs.
        File[] kids = f.listFiles(); if (kids != null) for (File k : kids) remove(k); f.delete();
    }

    static void uninstall(Context c, String id) throws Exception {
        // The id pattern keeps the path inside the packs root, and a pack being downloaded cannot
        // be removed.
        if (!id.matches("[a-z0-9-]{1,80}") || busy.contains(id)) throw new IOException("资源正在使用，请先取消下载");
        remove(new File(root(c), id));
    }

    /**
     * Total is -1 while an import's length is unknown; the last call reports done equal to total.
     */
    interface Progress { void update(long done, long total); }
}
