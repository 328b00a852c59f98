/*
 * Parses a JSON wake-word profile into an immutable object, validating the app id, profile name,
 * threshold, score and keyword text, and derives a hex SHA-256 key from those settings plus a
 * revision number. file then takes the keywords (inline, or keywords.txt when empty), checks every
 * token against tokens.txt, rewrites each line as "tokens @boost" and writes keywords-<key>.txt,
 * reusing an identical existing file. One legacy "HI"-only profile gets score 1.5 at parse time
 * and is expanded to SUPER_SOUND_KEYWORDS when written.
 */
package com.syvoza.voice;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Validated wake-word keyword profile parsed from JSON. */
public final class VoiceWakeProfile {
  /**
   * Replacement keyword set for the legacy profile; file still checks each non-@ token against
   * tokens.txt before writing it.
   */
  public static final String SUPER_SOUND_KEYWORDS =
      "HH AY1 S AW1 N D @HI_Sound\n"
          + "HH AY0 S AW1 N D @HI_Sound\n"
          + "HH AY1 S AW0 N D @HI_Sound\n"
          + "HH AH0 L OW1 S AW1 N D @Hello_Sound\n"
          + "HH EH0 L OW1 S AW1 N D @Hello_Sound\n"
          + "HH EY1 S AW1 N D @Hey_Sound\n";

  /**
   * 64 lowercase hex characters naming the keyword file, so any change in app, revision, profile,
   * threshold, score or keywords yields a different file.
   */
  public final String key;
  public final String keywords;
  public final String profile;
  private final String app;
  public final float threshold;
  public final float score;

  private VoiceWakeProfile(String key, String keywords, String profile, String app, float threshold, float score) {
    this.key = key;
    this.keywords = keywords;
    this.profile = profile;
    this.app = app;
    this.threshold = threshold;
    this.score = score;
  }

  public static VoiceWakeProfile parse(String json) {
    try {
      JSONObject wake = new JSONObject(json);
      String app = wake.optString("appId", "syvoza");
      String profile = wake.optString("profile", "syvoza-v1");
      String keywords = wake.optString("keywords", "");
      double threshold = wake.optDouble("threshold", 0.22);
      double score = wake.optDouble("score", 2.0);
      // App must start with a lowercase letter (at most 64 chars). Keywords are capped at 8000
      // chars and 40 lines; split drops trailing empty lines, so a final newline does not count.
      if (!app.matches("[a-z][a-z0-9_-]{0,63}")
          || !profile.matches("[a-zA-Z0-9_-]{1,64}")
          || Double.isNaN(threshold)
          || Double.isInfinite(threshold)
          || threshold < 0.05
          || threshold > 0.95
          || Double.isNaN(score)
          || Double.isInfinite(score)
          || score < 0.1
          || score > 5
          || keywords.length() > 8000
          || keywords.indexOf('\0') >= 0
          || keywords.split("\n").length > 40) {
        throw new IllegalArgumentException();
      }
      // Empty keywords are allowed only for the default profile; file then reads keywords.txt
      // instead.
      if (!profile.equals("syvoza-v1") && keywords.isEmpty()) throw new IllegalArgumentException();

      // Legacy profiles listing only the "HI" phrases with default settings get a lower score.
      if (app.equals("supersound") && profile.equals("supersound-v1")
          && threshold == 0.22 && score == 2.0 && legacyHiOnly(normalizeLegacy(keywords))) {
        // The exact comparisons hold when the JSON omits both values or gives exactly 0.22 and
        // 2.0; the lowered score goes into the hash below.
        score = 1.5;
      }
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      // With all defaults and no keywords the hashed text is "syvoza:1:syvoza-v1:0.22:2.0:", since
      // doubles print as "0.22" and "2.0".
      byte[] hash = sha.digest((app + ":" + wake.optInt("revision", 1) + ":" + profile + ":" + threshold + ":" + score + ":" + keywords).getBytes(StandardCharsets.UTF_8));
      StringBuilder key = new StringBuilder();
      for (byte b : hash) key.append(String.format(Locale.ROOT, "%02x", b));
      return new VoiceWakeProfile(key.toString(), keywords, profile, app, (float) threshold, (float) score);
    } catch (Exception error) {
      // Malformed JSON, wrong value types and failed checks all surface as this one message.
      throw new IllegalArgumentException("INVALID_WAKE_PROFILE");
    }
  }

  /** Writes the validated keyword file, named by the profile key, after checking every token against tokens.txt. */
  public File file(File directory) throws IOException {
    // A fallback file is capped at 32000 bytes by read, then held to the same 8000-char and
    // 40-line limits.
    String source = keywords.isEmpty() ? read(new File(directory, "keywords.txt")) : keywords;
    if (source.length() > 8000 || source.indexOf('\0') >= 0 || source.split("\n").length > 40) {
      throw new IOException("INVALID_WAKE_KEYWORDS");
    }

    Set<String> tokens = new HashSet<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(
        new File(directory, "tokens.txt")), StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null; ) {
        String token = line.trim();
        // Only the first whitespace-separated field of each tokens.txt line counts as a token.
        if (!token.isEmpty()) tokens.add(token.split("\\s+")[0]);
      }
    }

    StringBuilder checked = new StringBuilder();
    for (String line : source.split("\n")) {
      String keyword = line.trim();
      if (keyword.isEmpty()) continue;
      // Splits at the first whitespace run before "@": "HH AY1 S AW1 N D @HI Sound" gives "HH AY1
      // S AW1 N D" and "HI Sound", and the boost becomes "HI_Sound".
      String[] parts = keyword.split("\\s+@", 2);
      if (parts.length != 2 || parts[0].trim().isEmpty()) {
        throw new IOException("INVALID_WAKE_KEYWORDS");
      }
      String boost = parts[1].trim().replaceAll("\\s+", "_");
      if (!boost.matches("[\\p{L}\\p{M}\\p{N}_-]{1,128}")) {
        throw new IOException("INVALID_WAKE_KEYWORDS");
      }
      for (String token : parts[0].trim().split("\\s+")) {
        if (!tokens.contains(token)) throw new IOException("INVALID_WAKE_TOKEN");
        // Adds a space only between tokens on the same output line, never after a newline.
        if (checked.length() > 0 && checked.charAt(checked.length() - 1) != '\n') {
          checked.append(' ');
        }
        checked.append(token);
      }
      checked.append(" @").append(boost).append('\n');
    }
    // Rejects source that holds only blank lines.
    if (checked.length() == 0) throw new IOException("INVALID_WAKE_KEYWORDS");
    String normalized = checked.toString();

    // Legacy "HI"-only profiles are expanded to the full keyword set.
    if (app.equals("supersound") && profile.equals("supersound-v1") && legacyHiOnly(normalized)) {
      normalized = SUPER_SOUND_KEYWORDS;
      for (String line : normalized.split("\n")) {
        for (String token : line.split(" ")) {
          if (!token.startsWith("@") && !tokens.contains(token)) {
            throw new IOException("INVALID_WAKE_TOKEN");
          }
        }
      }
    }

    File target = new File(directory, "keywords-" + key + ".txt");
    // Leaves an existing file untouched when its content already matches.
    if (target.exists() && read(target).equals(normalized)) return target;
    try (OutputStream out = new FileOutputStream(target)) {
      out.write(normalized.getBytes(StandardCharsets.UTF_8));
    }
    return target;
  }

  private static boolean legacyHiOnly(String source) {
    Set<String> legacy = new HashSet<>(Arrays.asList(
        "HH AY1 S AW1 N D @HI_Sound",
        "HH AY0 S AW1 N D @HI_Sound",
        "HH AY1 S AW0 N D @HI_Sound"));
    // Set equality: exactly these three distinct lines in any order, with duplicates ignored; any
    // extra line fails.
    return new HashSet<>(Arrays.asList(source.trim().split("\n"))).equals(legacy);
  }

  private static String normalizeLegacy(String source) {
    StringBuilder normalized = new StringBuilder();
    for (String line : source.split("\n")) {
      // Needed at parse time because tokens are not yet normalized; "@HI  Sound" collapses to "@HI
      // Sound" and then becomes "@HI_Sound".
      line = line.trim().replaceAll("\\s+", " ").replace("@HI Sound", "@HI_Sound");
      if (!line.isEmpty()) normalized.append(line).append('\n');
    }
    return normalized.toString();
  }

  private static String read(File file) throws IOException {
    try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[1024];
      for (int read; (read = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, read);
        // Checked after each chunk, so larger files fail without being read in full.
        if (out.size() > 32000) throw new IOException("INVALID_WAKE_KEYWORDS");
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
