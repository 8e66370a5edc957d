/*
 * Test helper that appends PMX-encoded values to an in-memory buffer through chained calls and
 * turns the result into an input stream. Multi-byte values are written little-endian, and strings
 * use the chosen charset, UTF-16LE by default.
 */
package com.dralavia.modelloader.pmx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Builds little-endian PMX bytes for the tests.
 */
class PMXBytes {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Charset charset;

    PMXBytes() {
        this(StandardCharsets.UTF_16LE);
    }

    PMXBytes(Charset charset) {
        this.charset = charset;
    }

    PMXBytes bytes(int... values) {
        for (int value : values) {
            // write keeps only the low eight bits, so 'P' gives 0x50 and -1 gives 0xFF.
            out.write(value);
        }
        return this;
    }

    PMXBytes shorts(int... values) {
        for (int value : values) {
            // The short cast keeps the low 16 bits, so 0xFFFF is written as FF FF.
            out.writeBytes(buffer(2).putShort((short) value).array());
        }
        return this;
    }

    PMXBytes ints(int... values) {
        for (int value : values) {
            out.writeBytes(buffer(4).putInt(value).array());
        }
        return this;
    }

    PMXBytes floats(float... values) {
        for (float value : values) {
            out.writeBytes(buffer(4).putFloat(value).array());
        }
        return this;
    }

    PMXBytes text(String... values) {
        for (String value : values) {
            byte[] encoded = value.getBytes(charset);
            ints(encoded.length);
            out.writeBytes(encoded);
        }
        return this;
    }

    InputStream stream() {
        // Each call starts a new stream at the first byte, from a copy of everything written so
        // far.
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
