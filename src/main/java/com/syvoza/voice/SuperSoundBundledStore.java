/*
 * Installs an offline speech model bundle into the app's no-backup storage, either by copying it
 * from packaged assets or by downloading it, and checks it against a JSON manifest shipped in the
 * assets. Every public entry point reaches the private ensure. That method validates the manifest,
 * checks each declared file by size and SHA-256, and reuses a cached receipt of file stamps when
 * nothing on disk has changed. Each missing file is written to a ".part" temporary that is renamed
 * into place only after its length and digest match. The caller's BooleanSupplier is polled
 * throughout, so work can be cancelled with "AI_CANCELLED".
 */
package com.syvoza.voice;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static, and the entry methods are static synchronized, so the receipt map and the
 * counters are touched only while the class lock is held.
 */
final class SuperSoundBundledStore {
    private static final String EN_ROOT = "offline-tts/supertonic3";
    private static final String ZH_ROOT = "offline-tts/aishell3";
    private static final String[] ZH_FILES = {
        "model.onnx", "lexicon.txt", "tokens.txt", "phone.fst",
        "date.fst", "number.fst"
    };
    /**
     * Receipts keyed by the model directory's path; insertion order makes the first key the oldest
     * one, which remember evicts.
     */
    private static final LinkedHashMap<String, SpeechBundleReceipt>
        verifiedBundles = new LinkedHashMap<>();
    /**
     * Counts files that had to be hashed in full, as opposed to being accepted from a receipt.
     */
    private static long fileVerifications;
    /**
     * Counts runs of ensure that missed the whole-bundle receipt and walked the file list.
     */
    private static long completeVerifications;
    /**
     * Counts runs where the whole bundle was accepted from its receipt without hashing.
     */
    private static long verificationCacheHits;
    /**
     * Counts individual files accepted from a receipt, including every file of a whole-bundle hit.
     */
    private static long verificationFileCacheHits;

    interface Progress {
        void update(long done, long total);
    }

    /**
     * cached is true when this call wrote no file, and false when at least one file was copied or
     * downloaded; bytes is always the manifest's total.
     */
    static final class Result {
        final File directory;
        final String modelId;
        final String identity;
        final boolean cached;
        final long bytes;

        Result(File directory, String modelId, String identity,
               boolean cached, long bytes) {
            this.directory = directory;
            this.modelId = modelId;
            this.identity = identity;
            this.cached = cached;
            this.bytes = bytes;
        }
    }

    private SuperSoundBundledStore() {
    }

    /**
     * Throws rather than returning a flag, so cancellation unwinds through the copy loops and
     * reaches the finally block that deletes the ".part" file.
     */
    private static void check(BooleanSupplier running) throws IOException {
        if (!running.getAsBoolean()) {
            throw new IOException("AI_CANCELLED");
        }
    }

    /**
     * Rejects packs the policy does not treat as local models before any asset path is built;
     * Mandarin packs map to the aishell3 root and all others to supertonic3.
     */
    private static String root(String pack) throws IOException {
        if (!SpeechPackPolicy.localModel(pack)) {
            throw new IOException("SPEECH_PACK_INVALID");
        }
        return SpeechPackPolicy.mandarin(pack)
            ? ZH_ROOT
            : EN_ROOT;
    }

    /**
     * Reads the manifest into memory under a 65,536-byte cap that is checked before each write;
     * for example, a 4,096-byte read when 63,000 bytes are already buffered would pass the cap, so
     * the call throws.
     */
    private static JSONObject manifest(Context context, String pack)
        throws Exception {
        String assetRoot = root(pack);
        String manifestName = SpeechPackPolicy.mandarin(pack)
            ? "manifest.json"
            : "bundled-manifest.json";
        try (InputStream input = context.getAssets().open(
            assetRoot + "/" + manifestName
        )) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int value;
            while ((value = input.read(buffer)) != -1) {
                if (output.size() + value > 65536) {
                    throw new IOException("SPEECH_PACK_INVALID");
                }
                output.write(buffer, 0, value);
            }
            JSONObject object = new JSONObject(output.toString("UTF-8"));
            boolean mandarin = SpeechPackPolicy.mandarin(pack);
            // Each fixed field must match exactly: schema 1, the policy's model id, this asset
            // root, bundled delivery, speaker 0, and 8000 Hz for Mandarin or 44100 Hz otherwise. A
            // missing key makes the JSON getters throw, which also fails the call.
            if (
                object.getInt("schemaVersion") != 1 ||
                !SpeechPackPolicy.modelId(pack).equals(
                    object.getString("modelId")
                ) ||
                !assetRoot.equals(object.getString("assetRoot")) ||
                                !"bundled".equals(object.getString("delivery")) ||
                object.getInt("speakerId") != 0 ||
                object.getInt("sampleRate") !=
                (mandarin ? 8000 : 44100)
            ) {
                throw new IOException("SPEECH_PACK_INVALID");
            }
            HashSet<String> languages = new HashSet<>(Arrays.asList(
                mandarin
                    ? new String[] {"zh-Hans"}
                    : new String[] {"en", "fr", "it", "ar"}
            ));
            JSONArray declared = object.getJSONArray("languages");
            HashSet<String> values = new HashSet<>();
            for (int index = 0; index < declared.length(); index++) {
                values.add(declared.getString(index));
            }
            // The length check catches repeats that the set comparison hides:
            // ["en","en","fr","it","ar"] yields the same set but has length 5 against 4, so it is
            // rejected.
            if (
                declared.length() != languages.size()
                || !values.equals(languages)
            ) {
                throw new IOException("SPEECH_PACK_INVALID");
            }
            return object;
        }
    }

    /**
     * True only when the manifest asset exists and passes every check; installed files are not
     * examined here.
     */
    static boolean present(Context context, String pack) {
        try {
            manifest(context, pack);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns the declared files in manifest order, keyed by name. The count must equal the
     * allowed list, and put rejects repeats, so each allowed name appears exactly once.
     */
    private static LinkedHashMap<String, JSONObject> entries(
        JSONObject object,
        boolean mandarin
    ) throws Exception {
        HashSet<String> allowed = new HashSet<>(Arrays.asList(
            mandarin ? ZH_FILES : SpeechPackPolicy.FILES
        ));
        JSONArray declared = object.getJSONArray("files");
        if (declared.length() != allowed.size()) {
            throw new IOException("SPEECH_PACK_INVALID");
        }
        LinkedHashMap<String, JSONObject> files =
            new LinkedHashMap<>();
        long total = 0L;
        for (int index = 0; index < declared.length(); index++) {
            JSONObject entry = declared.getJSONObject(index);
            String name = entry.getString("name");
            long bytes = entry.getLong("bytes");
            // Each size must lie in 1 to 160,000,000 bytes and each hash must be 64 lowercase hex
            // characters; a non-null result from put means the name was already seen.
            if (
                !allowed.contains(name) || bytes <= 0L
                || bytes > 160_000_000L ||
                !entry.getString("sha256").matches("[0-9a-f]{64}") ||
                files.put(name, entry) != null
            ) {
                throw new IOException("SPEECH_PACK_INVALID");
            }
            total += bytes;
        }
        // The sizes must sum to the declared total and stay within 180,000,000; files of 100 and
        // 50 bytes need a totalModelBytes of exactly 150.
        if (
            total > 180_000_000L ||
            total != object.getLong("totalModelBytes")
        ) {
            throw new IOException("SPEECH_PACK_INVALID");
        }
        return files;
    }

    /**
     * Resolves the name under the canonical parent and rejects it if canonicalizing changes the
     * path, which is what happens when the name escapes through ".." or a symbolic link.
     */
    private static File child(File parent, String name) throws IOException {
        File target = new File(parent.getCanonicalFile(), name);
        if (!target.getCanonicalFile().equals(target.getAbsoluteFile())) {
            throw new IOException("SPEECH_PACK_STORAGE");
        }
        return target;
    }

    /**
     * Emits two lowercase digits per byte; masking with 0xff makes a byte of -1 print as "ff"
     * rather than a sign-extended value.
     */
    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte datum : value) {
            builder.append(
                String.format(Locale.ROOT, "%02x", datum & 0xff)
            );
        }
        return builder.toString();
    }

    /**
     * Builds an identity for a regular file from device, inode, size, and nanosecond modify and
     * change times. lstat is used, so a symbolic link yields null instead of its target's stamp.
     * Any failure, or a stamp that precise() rejects, also yields null, meaning the file cannot be
     * shown to be unchanged.
     */
    private static SpeechFileStamp stamp(File file) {
        try {
            StructStat stat = Os.lstat(file.getPath());
            if (!OsConstants.S_ISREG(stat.st_mode)) {
                return null;
            }
            // Timestamp fields with nanoseconds are read reflectively.
            Object modified = stat.getClass().getField("st_mtim")
                .get(stat);
            Object changed = stat.getClass().getField("st_ctim")
                .get(stat);
            SpeechFileStamp value = new SpeechFileStamp(
                file.getCanonicalPath(),
                stat.st_dev,
                stat.st_ino,
                stat.st_size,
                modified.getClass().getField("tv_sec").getLong(modified),
                modified.getClass().getField("tv_nsec").getLong(modified),
                changed.getClass().getField("tv_sec").getLong(changed),
                changed.getClass().getField("tv_nsec").getLong(changed)
            );
            return value.precise() ? value : null;
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Accepts a receipt only if it covers this manifest identity and file set, and if every file's
     * fresh stamp, together with whether a stray ".part" exists, passes reusable. One mismatch
     * sends the caller back to full verification.
     */
    private static boolean match(
        File directory,
        SpeechBundleReceipt receipt,
        String identity,
        Map<String, JSONObject> files,
        BooleanSupplier running
    ) throws Exception {
        if (
            receipt == null ||
            !receipt.covers(identity, files.keySet())
        ) {
            return false;
        }
        for (String name : files.keySet()) {
            check(running);
            SpeechFileStamp stamp = stamp(child(directory, name));
            boolean partial = child(directory, name + ".part").exists();
            if (!receipt.reusable(
                identity,
                files.keySet(),
                name,
                stamp,
                partial
            )) {
                return false;
            }
        }
        check(running);
        return true;
    }

    /**
     * Records the receipt after a successful run. Every file must have an entry in stamps, be a
     * regular file of the declared size, and have no ".part" beside it. If a stamp was taken
     * earlier, it must still equal the current one, so a file changed after verification fails the
     * run.
     */
    private static void remember(
        File directory,
        String identity,
        Map<String, JSONObject> files,
        Map<String, SpeechFileStamp> stamps,
        BooleanSupplier running
    ) throws Exception {
        LinkedHashMap<String, SpeechFileStamp> receiptStamps =
            new LinkedHashMap<>();
        for (String name : files.keySet()) {
            check(running);
            File file = child(directory, name);
            SpeechFileStamp current = stamp(file);
            SpeechFileStamp known = stamps.get(name);
            if (
                !stamps.containsKey(name) || !file.isFile()
                || file.length() !=
                files.get(name).getLong("bytes")
                || child(directory, name + ".part").exists()
            ) {
                throw new IOException("SPEECH_PACK_INVALID");
            }
            if (known != null && !known.equals(current)) {
                throw new IOException("SPEECH_PACK_INVALID");
            }
            // A file with no usable stamp is stored as null, so the receipt records that this file
            // could not be stamped.
            receiptStamps.put(name, known == null ? null : current);
        }
        check(running);
        // Keep at most two receipts, dropping the oldest first.
        while (
            verifiedBundles.size() >= 2
            && !verifiedBundles.containsKey(directory.getPath())
        ) {
            String oldest = verifiedBundles.keySet().iterator().next();
            verifiedBundles.remove(oldest);
        }
        verifiedBundles.put(
            directory.getPath(),
            new SpeechBundleReceipt(identity, receiptStamps)
        );
    }

    /**
     * Drops any receipt for the model directory so that the following ensure hashes every file
     * again.
     */
    static synchronized Result ensureFresh(
        Context context,
        String pack,
        BooleanSupplier running,
        Progress progress
    ) throws Exception {
        check(running);
        File directory = new File(
            context.getNoBackupFilesDir(),
            "supersound-tts-" + SpeechPackPolicy.modelId(pack)
        );
        verifiedBundles.remove(directory.getCanonicalPath());
        return ensure(context, pack, running, progress);
    }

    /**
     * Copies missing files from the packaged assets and discards the download progress callback.
     */
    static synchronized Result ensure(
        Context context,
        String pack,
        BooleanSupplier running,
        Progress progress
    ) throws Exception {
        return ensure(
            context, pack, running, progress, false,
            (done, total) -> { }
        );
    }

    /**
     * Fetches missing files over the network. Byte progress goes only to the caller's callback,
     * and verification progress is discarded.
     */
    static synchronized Result prepareDownload(
        Context context,
        String pack,
        BooleanSupplier running,
        Progress progress
    ) throws Exception {
        return ensure(
            context, pack, running, (done, total) -> { }, true, progress
        );
    }

    /**
     * Not synchronized itself; every caller shown holds the class lock.
     */
    private static Result ensure(
        Context context,
        String pack,
        BooleanSupplier running,
        Progress progress,
        boolean download,
        Progress downloadProgress
    ) throws Exception {
        check(running);
        JSONObject manifest = manifest(context, pack);
        String modelId = manifest.getString("modelId");
        String assetRoot = root(pack);
        LinkedHashMap<String, JSONObject> files =
            entries(manifest, SpeechPackPolicy.mandarin(pack));
        File directory = new File(
            context.getNoBackupFilesDir().getCanonicalFile(),
            "supersound-tts-" + modelId
        );
        // The directory must not resolve elsewhere through a link, and it must already exist or be
        // creatable.
        if (
            !directory.getCanonicalFile().equals(directory.getAbsoluteFile())
            || !directory.isDirectory() && !directory.mkdirs()
        ) {
            throw new IOException("SPEECH_PACK_STORAGE");
        }
        // Hashes the serialized manifest, so any change to its content produces an identity that
        // older receipts do not cover.
        String identity = hex(
            MessageDigest.getInstance("SHA-256")
                .digest(manifest.toString().getBytes("UTF-8"))
        );
        long total = manifest.getLong("totalModelBytes");
        LinkedHashMap<String, SpeechFileStamp> receiptStamps =
            new LinkedHashMap<>();
        HashSet<String> ready = new HashSet<>();
        long done = 0L;
        progress.update(done, total);
        SpeechBundleReceipt existing = verifiedBundles.get(
            directory.getPath()
        );
        if (
            existing != null && match(
                directory, existing, identity, files, running
            )
        ) {
            verificationCacheHits++;
            verificationFileCacheHits += files.size();
            progress.update(total, total);
            return new Result(
                directory, modelId, identity, true, total
            );
        }
        // The receipt is removed before any file is touched, so a failure later in this run leaves
        // no stale receipt behind.
        verifiedBundles.remove(directory.getPath());
        completeVerifications++;
        for (Map.Entry<String, JSONObject> item : files.entrySet()) {
            check(running);
            File part = child(directory, item.getKey() + ".part");
            boolean partial = part.exists();
            // A leftover ".part" is deleted up front, and its earlier presence is passed to
            // reusable as partial.
            if (partial && !part.delete()) {
                throw new IOException("SPEECH_PACK_STORAGE");
            }
            File file = child(directory, item.getKey());
            SpeechFileStamp before = stamp(file);
            if (
                existing != null && existing.reusable(
                    identity, files.keySet(), item.getKey(),
                    before, partial
                )
            ) {
                verificationFileCacheHits++;
                receiptStamps.put(item.getKey(), before);
                ready.add(item.getKey());
                done += item.getValue().getLong("bytes");
                progress.update(done, total);
                continue;
            }
            fileVerifications++;
            // The file counts as ready only if its stamp did not change while it was being hashed,
            // or if no stamp could be taken before or after.
            if (SuperSoundPackStore.verified(file, item.getValue(), running)) {
                SpeechFileStamp after = stamp(file);
                if (
                    before == null || after == null
                    || before.equals(after)
                ) {
                    // A stamp is stored only when the before and after stamps both exist and are
                    // equal; for example, a before of null and an after of X stores null.
                    receiptStamps.put(
                        item.getKey(),
                        before == null || !before.equals(after)
                            ? null
                            : after
                    );
                    ready.add(item.getKey());
                    done += item.getValue().getLong("bytes");
                    progress.update(done, total);
                }
            }
        }
        // Every file was reused or verified in place, so nothing needs writing and the result is
        // marked cached.
        if (ready.size() == files.size()) {
            remember(directory, identity, files, receiptStamps, running);
            return new Result(directory, modelId, identity, true, total);
        }
        // Requires the remaining bytes plus 16 MiB of headroom; with a total of 100 MB and 40 MB
        // done, 60 MB plus 16 MiB must be free.
        if (directory.getUsableSpace() < total - done + 16L * 1024L * 1024L) {
            throw new IOException("SPEECH_PACK_STORAGE");
        }
        // Download progress starts from the bytes already present on disk.
        if (download) {
            downloadProgress.update(done, total);
        }
        for (Map.Entry<String, JSONObject> item : files.entrySet()) {
            if (ready.contains(item.getKey())) {
                continue;
            }
            check(running);
            long expected = item.getValue().getLong("bytes");
            File target = child(directory, item.getKey());
            File part = child(directory, item.getKey() + ".part");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpURLConnection connection = null;
            try {
                InputStream input;
                if (download) {
                    URL url = new URL(
                        "https://cdn.example/downloads/voice-packs/"
                            + modelId
                            + "/"
                            + item.getKey()
                    );
                    connection = (HttpURLConnection) url.openConnection();
                    // Redirects are not followed, so a 3xx response fails the status check.
                    // Identity encoding keeps the reported length equal to the file's byte count.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(20_000);
                    connection.setRequestProperty(
                        "Accept-Encoding", "identity"
                    );
                    if (connection.getResponseCode() != 200) {
                        throw new IOException("SPEECH_PACK_DOWNLOAD_FAILED");
                    }
                    // A reported length must equal the expected size; an unknown length of -1 is
                    // allowed because the read loop enforces the limit.
                    long length = connection.getContentLengthLong();
                    if (length != -1L && length != expected) {
                        throw new IOException("SPEECH_PACK_INVALID");
                    }
                    input = connection.getInputStream();
                } else {
                    input = context.getAssets().open(
                        assetRoot + "/" + item.getKey()
                    );
                }
                long written = 0L;
                try (
                    InputStream source = input;
                    OutputStream output = new FileOutputStream(part)
                ) {
                    byte[] buffer = new byte[65536];
                    int value;
                    while ((value = source.read(buffer)) != -1) {
                        check(running);
                        // The running count is checked before writing, so an oversized stream
                        // throws before the extra bytes reach the ".part" file.
                        written += value;
                        if (written > expected) {
                            throw new IOException("SPEECH_PACK_INVALID");
                        }
                        output.write(buffer, 0, value);
                        digest.update(buffer, 0, value);
                        if (download) {
                            downloadProgress.update(done + written, total);
                        } else {
                            progress.update(done + written, total);
                        }
                    }
                }
                check(running);
                // After the streams close, both the exact length and the SHA-256 digest must match
                // the manifest entry.
                if (
                    written != expected ||
                    !item.getValue().getString("sha256").equals(
                        hex(digest.digest())
                    )
                ) {
                    throw new IOException("SPEECH_PACK_INVALID");
                }
                // The target is replaced only if it is absent or can be deleted; the rename then
                // moves the verified bytes into place.
                if (!target.exists() || target.delete()) {
                    if (!part.renameTo(target)) {
                        throw new IOException("SPEECH_PACK_STORAGE");
                    }
                    // The stamp is taken after the rename, so the receipt describes the final file
                    // rather than the temporary one.
                    receiptStamps.put(item.getKey(), stamp(target));
                } else {
                    throw new IOException("SPEECH_PACK_STORAGE");
                }
                done += expected;
            } catch (FileNotFoundException missing) {
                throw new IOException("SPEECH_PACK_INVALID", missing);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (part.exists()) {
                    part.delete();
                }
            }
        }
        // By this point every file has an entry in receiptStamps, whether it was reused, verified
        // or written, which remember requires.
        check(running);
        remember(directory, identity, files, receiptStamps, running);
        return new Result(directory, modelId, identity, false, total);
    }
}
