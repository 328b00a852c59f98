/*
 * Checks and downloads an on-demand voice pack into the app's no-backup directory, following a
 * JSON manifest read from assets. manifest pins the manifest's fixed fields, entries validates
 * each file record, and verified compares a file's length and SHA-256 with its record.
 * verifiedDirectory only confirms that every file already verifies. ensure re-verifies what is
 * present and downloads the rest over HTTPS into .part files, renaming each one only after its
 * size and hash match. Cancellation is polled through active and surfaces as IOException
 * "AI_CANCELLED", and Progress receives the open connection and phase byte counts.
 */
package com.syvoza.voice;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class SuperSoundPackStore {
    interface Connector { HttpsURLConnection open(URL url) throws IOException; }
    /**
     * connection is called with the new connection before a download starts and with null once
     * that file is finished; update reports a phase name with bytes done and the total.
     */
    interface Progress { void connection(HttpsURLConnection connection); void update(String phase, long received, long total); }

    private static final String ASSETS = "offline-tts/supertonic3/manifest.json";
    /**
     * Static and replaceable, so all HTTPS opening in ensure goes through whatever Connector is
     * assigned here.
     */
    static Connector connector = url -> (HttpsURLConnection) url.openConnection();

    private static void check(BooleanSupplier active) throws IOException {
        if (!active.getAsBoolean()) throw new IOException("AI_CANCELLED");
    }

    static File directory(Context context) {
        return new File(context.getNoBackupFilesDir(), "supersound-tts-supertonic3-int8-20260511");
    }

    private static String hex(byte[] digest) {
        StringBuilder text = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two lowercase digits, so byte -1 becomes
        // "ff". This matches the lowercase pattern that entries requires for sha256.
        for (byte value : digest) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    static JSONObject manifest(Context context) throws Exception {
        try (InputStream input = context.getAssets().open(ASSETS);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // The size is tested before writing, so a manifest over 65536 bytes is rejected
                // without being fully buffered.
                if (buffer.size() + read > 65536) throw new IOException("SPEECH_PACK_INVALID");
                buffer.write(chunk, 0, read);
            }
            JSONObject root = new JSONObject(buffer.toString("UTF-8"));
            // Every pinned field must match exactly; a missing optional field reads as an empty
            // string and fails the comparison.
            if (root.getInt("schemaVersion") != 1
                    || !"supertonic3-int8-20260511".equals(root.getString("modelId"))
                    || root.getInt("speakerId") != 0
                    || root.getInt("numSteps") != 8
                    || !"on-demand".equals(root.optString("delivery"))
                    || !"https://downloads.example/downloads/supersound/voice-packs/supertonic3-int8-20260511/"
                    .equals(root.optString("downloadBaseUrl"))) {
                throw new IOException("SPEECH_PACK_INVALID");
            }
            JSONArray languageCodes = root.getJSONArray("downloadLanguages");
            Set<String> languages = new HashSet<>();
            for (int i = 0; i < languageCodes.length(); i++) languages.add(languageCodes.getString(i));
            // The length check catches duplicates that set equality misses:
            // ["en","fr","it","ar","en"] forms the right set but has length 5 and is rejected.
            if (!languages.equals(new HashSet<>(Arrays.asList("en", "fr", "it", "ar"))) || languageCodes.length() != 4) {
                throw new IOException("SPEECH_PACK_INVALID");
            }
            return root;
        }
    }

    private static Map<String, JSONObject> entries(JSONObject root) throws Exception {
        // LinkedHashMap keeps manifest order, so verification, downloads and progress all follow
        // it.
        Map<String, JSONObject> result = new LinkedHashMap<>();
        JSONArray files = root.getJSONArray("files");
        // Only the count is compared with SpeechPackPolicy.FILES here, not the names.
        if (files.length() != SpeechPackPolicy.FILES.length) throw new IOException("SPEECH_PACK_INVALID");
        long total = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String name = file.getString("name");
            // The returned URL is unused; any exception it raises rejects the manifest.
            SpeechPackPolicy.resource(root.getString("downloadBaseUrl"), name);
            long bytes = file.getLong("bytes");
            // Each file must be 1 to 160000000 bytes with a 64-character lowercase hex hash. put
            // returns the earlier entry for a repeated name, so duplicates are rejected.
            if (bytes <= 0 || bytes > 160000000L
                    || !file.getString("sha256").matches("[0-9a-f]{64}")
                    || result.put(name, file) != null) {
                throw new IOException("SPEECH_PACK_INVALID");
            }
            total += bytes;
        }
        // The total cap is separate from the per-file cap: two files of 90000000 bytes each pass
        // individually but total 180000000 and fail.
        if (total > 160000000L) throw new IOException("SPEECH_PACK_INVALID");
        return result;
    }

    static boolean verified(File file, JSONObject expected,
                            BooleanSupplier active) throws Exception {
        // The cheap length test runs first, so a file of the wrong size is never hashed.
        if (!file.isFile() || file.length() != expected.getLong("bytes")) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[65536];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // Polling inside the loop lets cancellation stop the hashing of a large file
                // partway through.
                check(active);
                digest.update(chunk, 0, read);
            }
        }
        return expected.getString("sha256").equals(hex(digest.digest()));
    }

    static File verifiedDirectory(Context context,
                                  BooleanSupplier active) throws Exception {
        JSONObject root = manifest(context);
        Map<String, JSONObject> expected = entries(root);
        File directory = directory(context);
        for (Map.Entry<String, JSONObject> entry : expected.entrySet()) {
            // Any missing or mismatched file makes the whole pack not ready; this method never
            // downloads.
            if (!verified(new File(directory, entry.getKey()), entry.getValue(), active)) {
                throw new IOException("SPEECH_LOCALE_NOT_READY");
            }
        }
        return directory;
    }

    /**
     * Returns true only when every file already verified, and false after missing files were
     * downloaded successfully; failures throw.
     */
    static boolean ensure(Context context, BooleanSupplier active,
                          Progress progress) throws Exception {
        JSONObject root = manifest(context);
        Map<String, JSONObject> expected = entries(root);
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("SPEECH_PACK_STORAGE");
        // Stale .part files from interrupted runs are removed first. The names come from
        // SpeechPackPolicy.FILES rather than the manifest.
        for (String name : SpeechPackPolicy.FILES) {
            check(active);
            File part = new File(directory, name + ".part");
            if (part.exists() && !part.delete()) throw new IOException("SPEECH_PACK_STORAGE");
        }
        long total = 0;
        for (JSONObject file : expected.values()) total += file.getLong("bytes");
        Set<String> verified = new HashSet<>();
        long received = 0;
        // received starts as the byte count of files that already verify, so progress starts
        // partway when some files are present.
        progress.update("verifying", received, total);
        for (Map.Entry<String, JSONObject> entry : expected.entrySet()) {
            check(active);
            if (verified(new File(directory, entry.getKey()), entry.getValue(), active)) {
                verified.add(entry.getKey());
                received += entry.getValue().getLong("bytes");
                progress.update("verifying", received, total);
            }
        }
        if (verified.size() == expected.size()) return true;
        // Missing bytes plus a 16 MiB reserve must fit on the volume.
        if (directory.getUsableSpace() < total - received + 16_777_216L) throw new IOException("SPEECH_PACK_STORAGE");
        for (Map.Entry<String, JSONObject> entry : expected.entrySet()) {
            if (verified.contains(entry.getKey())) continue;
            check(active);
            JSONObject file = entry.getValue();
            long expectedBytes = file.getLong("bytes");
            File target = new File(directory, entry.getKey());
            File part = new File(directory, entry.getKey() + ".part");
            HttpsURLConnection connection = null;
            try {
                connection = connector.open(SpeechPackPolicy.resource(
                        root.getString("downloadBaseUrl"), entry.getKey()));
                progress.connection(connection);
                // Redirects are not followed, so a 3xx reply fails the non-200 check below.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                // Requesting identity encoding keeps Content-Length and the streamed bytes equal
                // to the raw file size the manifest declares.
                connection.setRequestProperty("Accept-Encoding", "identity");
                check(active);
                int status = connection.getResponseCode();
                check(active);
                if (status != HttpsURLConnection.HTTP_OK) throw new IOException("SPEECH_PACK_DOWNLOAD_FAILED");
                long length = connection.getContentLengthLong();
                // An unknown length (-1) is allowed, because the byte limit is also enforced while
                // streaming.
                if (length != -1 && length != expectedBytes)
                    throw new IOException("SPEECH_PACK_INVALID");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long fileReceived = 0;
                progress.update("downloading", received, total);
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        check(active);
                        fileReceived += read;
                        // Stops as soon as the stream exceeds the declared size, rather than after
                        // writing extra data.
                        if (fileReceived > expectedBytes) throw new IOException("SPEECH_PACK_INVALID");
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        progress.update("downloading", received + fileReceived, total);
                    }
                }
                check(active);
                // Bytes are counted before the hash check; on a mismatch the exception ends the
                // download anyway.
                received += fileReceived;
                progress.update("verifying", received, total);
                if (fileReceived != expectedBytes
                        || !file.getString("sha256").equals(hex(digest.digest()))) {
                    throw new IOException("SPEECH_PACK_INVALID");
                }
                // An existing target is one that failed verification earlier, and it is removed
                // before the verified part takes its name.
                if (target.exists() && !target.delete()) throw new IOException("SPEECH_PACK_STORAGE");
                if (!part.renameTo(target)) throw new IOException("SPEECH_PACK_STORAGE");
            } finally {
                // Runs on success and failure alike: progress stops referring to the connection,
                // the connection is closed, and a leftover part file is deleted. After a
                // successful rename the part file no longer exists.
                progress.connection(null);
                if (connection != null) connection.disconnect();
                if (part.exists()) part.delete();
            }
        }
        check(active);
        // Reaching here means at least one file was downloaded, which is why the result is false.
        return false;
    }
}
