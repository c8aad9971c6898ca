/*
 * Wraps java.util.zip Deflater and Inflater to turn bytes, or strings encoded as UTF-8, into zlib
 * data and back. compress and decompress work independently, and decompressToString decodes the
 * inflated bytes as UTF-8.
 */
package com.config.utilities;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Compressor {
    public byte[]compress(byte[] data) {
        // Deflates in chunks of up to 32767 bytes until the stream is finished, so output of any
        // size is kept whole.
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        byte[] buf = new byte[32767];
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        while (!d.finished())
            result.write(buf, 0, d.deflate(buf));
        return result.toByteArray();
    }

    public byte[] compress(String string) {
        return compress(string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inflates until the inflater reports that it needs more input, meaning all given bytes are
     * consumed, and collects output in chunks no larger than the input length. Malformed data
     * stops the loop and returns null.
     */
    public byte[] decompress(byte[] data) {
        Inflater d = new Inflater();
        d.setInput(data, 0, data.length);
        List<Byte> bytes = new ArrayList<>();
        byte[] result = null;
        while (true) {
            try {
                if (!d.needsInput()) {
                    byte[] buf = new byte[data.length];
                    int realSize = d.inflate(buf);
                    for (int i = 0; i < realSize; i++) bytes.add(buf[i]);
                } else {
                    result = new byte[bytes.size()];
                    for (int i = 0; i < result.length; i++) result[i] = bytes.get(i);
                    break;
                }
            } catch (DataFormatException e) {
                e.printStackTrace();
                break;
            }
        }
        // Frees the inflater's native resources on both the success and the error exit.
        d.end();
        return result;
    }

    public String decompressToString(byte[] data) {
        byte[] bytes = decompress(data);
        // Decodes the inflated bytes as UTF-8; data that does not inflate gives null.
        return bytes != null ? new String(bytes, 0, bytes.length, StandardCharsets.UTF_8) : null;

    }
}
