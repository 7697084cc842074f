/*
 * Each constant pairs a numeric code with flags for file-level or frame-level compression and a
 * default file extension. Callers look a constant up by its code and then call compress or
 * decompress on byte arrays. NONE passes bytes through unchanged, and both gzip constants run the
 * same GZIP stream code, so they differ only in their flags and extension.
 */
package com.alnolix.ntpt3.session;

import com.alnolix.ntpt3.exception.NTPT3Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public enum FileCompressionType {
    NONE(0, false, false, ""),
    GZIP_FILE(1, true, false, ".gz"),
    GZIP_FRAME(2, false, true, null),
    ;

    private int code = 0;
    private boolean isFileLevelCompression = false;
    private boolean isFrameLevelCompression = false;
    private String defaultExtension = "";

    FileCompressionType(int code, boolean isFileLevelCompression, boolean isFrameLevelCompression, String defaultExtension) {
        this.code = code;
        this.isFileLevelCompression = isFileLevelCompression;
        this.isFrameLevelCompression = isFrameLevelCompression;
        this.defaultExtension = defaultExtension;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Linear scan over the constants. An unknown code such as 3 returns null rather than NONE, so
     * callers must check the result.
     */
    public static FileCompressionType getFileCompressionTypeByCode(int code) {
        for (FileCompressionType val : FileCompressionType.values()) {
            if (val.getCode() == code) {
                return val;
            }
        }

        return null;
    }

    public boolean isFileLevelCompression() {
        return this.isFileLevelCompression;
    }

    public boolean isFrameLevelCompression() {
        return this.isFrameLevelCompression;
    }

    /**
     * Null input gives null for every constant, and NONE hands back the same array instance rather
     * than a copy.
     */
    public byte[] compress(byte[] input) throws NTPT3Exception {
        if (input == null) {
            return null;
        }

        switch (this) {
        case NONE:
            return input;

        case GZIP_FILE:
        case GZIP_FRAME:
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream gzipOut = new GZIPOutputStream(out);
                gzipOut.write(input);
                // Closing the GZIP stream writes its trailer, so the bytes must be read from out
                // only after this call or the stream would be incomplete.
                gzipOut.close();

                byte[] result = out.toByteArray();
                return result;

            } catch (IOException e) {
                throw new NTPT3Exception("GZIP compression failed.", e);
            }

        // Reached only if a constant is added without a matching case above.
        default:
            throw new NTPT3Exception("Unsupported compression scheme.");
        }
    }

    public byte[] decompress(byte[] input) throws NTPT3Exception {
        if (input == null) {
            return null;
        }

        switch (this) {
        case NONE:
            return input;

        case GZIP_FILE:
        case GZIP_FRAME:

            // GZIPInputStream reads the header in its constructor, so a malformed header surfaces
            // as an IOException here and is wrapped in NTPT3Exception.
            ByteArrayInputStream in = new ByteArrayInputStream(input);
            try (GZIPInputStream gzipIn = new GZIPInputStream(in)) {

                ByteArrayOutputStream out = new ByteArrayOutputStream();

                int len = -1;
                byte[] buffer = new byte[4096];

                // Copies the inflated data in 4096-byte chunks until read returns -1 at the end of
                // the stream.
                while ((len = gzipIn.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }

                byte[] result = out.toByteArray();
                out.close();

                return result;

            } catch (IOException e) {
                throw new NTPT3Exception("GZIP decompression failed.", e);
            }

        default:
            throw new NTPT3Exception("Unsupported decompression scheme.");
        }
    }

    /**
     * Gives an empty string for NONE, ".gz" for GZIP_FILE and null for GZIP_FRAME.
     */
    protected String getDefaultExtension() {
        return this.defaultExtension;
    }
}
