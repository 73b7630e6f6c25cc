/*
 * Keeps the app's single JSON archive in an atomically replaced file, and keeps the model key
 * encrypted with an Android Keystore AES key in private preferences. Reads, snapshots and writes
 * all hold LOCK. Each result carries a SHA-256 revision of the content, so a caller can pass the
 * revision it last saw and have the write refused if the file changed since. A successful write
 * hands the old and new archive to NotificationOutbox. The visible flag is read by the background
 * code to back off while it is set.
 */
package cn.soldavan.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AppStorage {
    /**
     * Volatile because the background engine reads it from its network thread as well as the main
     * thread, without taking LOCK.
     */
    static volatile boolean visible;
    /**
     * Java monitors are reentrant, so snapshot and write can call read, and BackgroundEngine can
     * hold LOCK around write, without deadlock.
     */
    static final Object LOCK = new Object();

    static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "state.json"));
    }

    static String read(Context context) throws Exception {
        synchronized (LOCK) {
            try (InputStream input = file(context).openRead()) {
                // Capped at 64 MiB, the same limit write enforces.
                return readStream(input, 64 * 1024 * 1024);
            } catch (FileNotFoundException missing) {
                // A missing file reads as empty text rather than an error, so first-run callers
                // still get a revision to write against.
                return "";
            }
        }
    }

    // Reads the whole stream as UTF-8 and closes it.
    static String readStream(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = source.read(buffer)) != -1) {
                // The total is checked before the chunk is buffered, so no more than limit bytes
                // are ever kept; the chunk that crosses the limit throws instead.
                total += read;
                if (total > limit) throw new IOException("响应过大");
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    static String revision(String content) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(content.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        // Masking with 255 turns a negative byte such as -1 into 255, printed as ff, giving 64
        // lowercase hex characters.
        for (byte value : digest) builder.append(String.format("%02x", value & 255));
        return builder.toString();
    }

    static String snapshot(Context context) throws Exception {
        synchronized (LOCK) {
            // Reading and hashing under one lock pairs the data with the revision of exactly that
            // content.
            String content = read(context);
            return new JSONObject().put("data", content)
                    .put("revision", revision(content)).toString();
        }
    }

    static String write(Context context, String content, String expected) throws Exception {
        synchronized (LOCK) {
            String current = read(context);
            // A null expected skips the check and overwrites unconditionally; a mismatch returns
            // conflict without touching the file.
            if (expected != null && !revision(current).equals(expected)) {
                return new JSONObject().put("conflict", true).toString();
            }
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 64 * 1024 * 1024) throw new IOException("存档超过大小限制");
            // Parsed only to validate: content that is not a JSON object throws here, before the
            // file is opened.
            new JSONObject(content);
            AtomicFile atom = file(context);
            FileOutputStream output = null;
            try {
                output = atom.startWrite();
                output.write(bytes);
                atom.finishWrite(output);
            } catch (Exception error) {
                // failWrite discards the partial temporary file so the previous state.json stays
                // intact before the error is rethrown.
                if (output != null) atom.failWrite(output);
                throw error;
            }
            // Runs only after the write is committed and still under LOCK, with the replaced
            // content as the first argument.
            NotificationOutbox.capture(context, current, content);
            return new JSONObject().put("ok", true).put("revision", revision(content)).toString();
        }
    }

    static String secret(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
            String stored = preferences.getString("ciphertext", "");
            // No stored value, or any failure below such as a missing key, bad base64 or a value
            // without a dot, yields empty text.
            if (stored.isEmpty()) return "";
            // Stored as IV then ciphertext, each base64, joined by a dot that base64 output never
            // contains.
            String[] parts = stored.split("\\.", 2);
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, store.getKey("soldavan.model-key.1", null),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Stores value as secret() reads it, under the same key, which is made when missing. The IV
     * comes from the cipher, as the keystore requires.
     */
    static void saveSecret(Context context, String value) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("soldavan.model-key.1")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("soldavan.model-key.1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, store.getKey("soldavan.model-key.1", null));
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, so a following secret() call reads the new value.
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                .putString("ciphertext", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                        + "." + Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
    }
}
