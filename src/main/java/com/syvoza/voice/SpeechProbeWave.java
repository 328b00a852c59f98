/*
 * Decides whether a small WAV file holds enough non-silent audio. audible checks the file size,
 * then walks the RIFF chunks with the little-endian readers and tag. A "fmt " chunk sets format
 * fields that a later "data" chunk depends on, so a data chunk seen before a valid fmt chunk
 * rejects the file. Scanning returns true as soon as enough active samples are counted.
 */
package com.syvoza.voice;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class SpeechProbeWave {
    private SpeechProbeWave() {
    }

    /**
     * Reads two bytes, low byte first, giving a value from 0 to 65535.
     */
    private static int readUnsignedShortLE(RandomAccessFile wave) throws IOException {
        int low = wave.readUnsignedByte();
        int high = wave.readUnsignedByte();
        return low | (high << 8);
    }

    /**
     * Joins two little-endian shorts, low half first, into an unsigned 32-bit value kept in a long
     * so it never turns negative.
     */
    private static long readUnsignedIntLE(RandomAccessFile wave) throws IOException {
        return (long) readUnsignedShortLE(wave) | ((long) readUnsignedShortLE(wave) << 16);
    }

    /**
     * Stops at the first mismatching byte, so on false the pointer may have advanced fewer than
     * four bytes.
     */
    private static boolean tag(RandomAccessFile wave, String value) throws IOException {
        for (int i = 0; i < 4; i += 1) {
            if (wave.readUnsignedByte() != value.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static boolean audible(File file) throws IOException {
        if (!file.isFile() || file.length() < 44 || file.length() > (2 * 1024 * 1024)) {
            return false;
        }

        try (RandomAccessFile wave = new RandomAccessFile(file, "r")) {
            if (!tag(wave, "RIFF")) {
                return false;
            }
            long riffSize = readUnsignedIntLE(wave);
            // The RIFF size excludes the tag and the size field, so adding 8 gives the full
            // length, which must fit in the file.
            if (riffSize + 8L > wave.length() || !tag(wave, "WAVE")) {
                return false;
            }

            int format = 0;
            int channels = 0;
            long sampleRate = 0L;
            int bits = 0;
            boolean fmtValid = false;

            while (wave.getFilePointer() + 8L <= wave.length()) {
                byte[] rawName = new byte[4];
                wave.readFully(rawName);
                String name = new String(rawName, "US-ASCII");
                long size = readUnsignedIntLE(wave);
                long dataStart = wave.getFilePointer();
                long dataEnd = dataStart + size;
                // A chunk that claims to run past the end of the file rejects it.
                if (dataEnd > wave.length() || dataEnd < dataStart) {
                    return false;
                }

                if ("fmt ".equals(name)) {
                    // A fmt body under 16 bytes cannot hold the fields read below.
                    if (size < 16) {
                        return false;
                    }
                    format = readUnsignedShortLE(wave);
                    channels = readUnsignedShortLE(wave);
                    sampleRate = readUnsignedIntLE(wave);
                    // Byte rate and block align are read only to skip past them.
                    readUnsignedIntLE(wave);
                    readUnsignedShortLE(wave);
                    bits = readUnsignedShortLE(wave);
                    // An unsupported format is not rejected here; it only makes a later data chunk
                    // fail.
                    fmtValid = ((format == 1 && (bits == 8 || bits == 16))
                            || (format == 3 && bits == 32))
                            && channels >= 1
                            && channels <= 2
                            && sampleRate >= 8_000
                            && sampleRate <= 48_000;
                } else if ("data".equals(name)) {
                    // Require at least 1/20 second of audio, in whole samples.
                    long minSamples = sampleRate * channels / 20L;
                    long dataBytes = size;
                    // For example, 16 kHz stereo 16-bit needs 16000*2/20 = 1600 samples, so at
                    // least 3200 bytes, and the byte count must be a whole number of samples.
                    if (!fmtValid || dataBytes / (bits / 8) < minSamples || dataBytes % (bits / 8) != 0) {
                        return false;
                    }
                    long nonSilent = 0;
                    // The target is 1/100 second of samples, with a floor of 32; at 16 kHz stereo
                    // that is 320.
                    long needed = Math.max(32L, (sampleRate * channels) / 100L);
                    while (wave.getFilePointer() < dataEnd) {
                        boolean active;
                        if (bits == 8) {
                            // 8-bit samples are unsigned and centred on 128, so only a distance
                            // over 1 from 128 counts as active.
                            active = Math.abs(wave.readUnsignedByte() - 128) > 1;
                        } else if (bits == 16) {
                            active = Math.abs((short) readUnsignedShortLE(wave)) > 3;
                        } else {
                            // A NaN or infinite sample rejects the whole file.
                            float sample = Float.intBitsToFloat((int) readUnsignedIntLE(wave));
                            if (!Float.isFinite(sample)) {
                                return false;
                            }
                            active = Math.abs(sample) > 1.0e-4f;
                        }
                        if (active) {
                            nonSilent += 1;
                            if (nonSilent >= needed) {
                                return true;
                            }
                        }
                    }
                    return false;
                }

                // Chunk bodies are padded to an even length.
                long next = dataEnd + (size & 1L);
                // The seek skips any unread chunk body, including fmt bytes beyond the first 16.
                wave.seek(next);
            }
            return false;
        }
    }
}
