/*
 * Reads PMX primitives from a stream. Every value goes through readBytes, which demands the full
 * byte count, and multi-byte numbers are then decoded little-endian through a ByteBuffer. Vectors
 * and strings are built from these primitives.
 */
package com.dralavia.modelloader.pmx.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Reads the PMX base types. PMX is little-endian throughout.
 */
public class PMXTypeReader {

  public static int readInt(InputStream inputStream) throws IOException {
    // For example, bytes 2A 00 00 00 decode to 42.
    return readLittleEndian(4, inputStream).getInt();
  }

  public static short readShort(InputStream inputStream) throws IOException {
    return readLittleEndian(2, inputStream).getShort();
  }

  public static float readFloat(InputStream inputStream) throws IOException {
    return readLittleEndian(4, inputStream).getFloat();
  }

  public static byte readFlag(InputStream inputStream) throws IOException {
    // The byte comes back signed; callers that want 0 to 255 apply Byte.toUnsignedInt.
    return readBytes(1, inputStream)[0];
  }

  public static Vector2f readVec2(InputStream inputStream) throws IOException {
    return new Vector2f(readFloat(inputStream), readFloat(inputStream));
  }

  public static Vector3f readVec3(InputStream inputStream) throws IOException {
    // Arguments evaluate left to right, so x, y and z are read in file order.
    return new Vector3f(readFloat(inputStream), readFloat(inputStream), readFloat(inputStream));
  }

  public static Vector4f readVec4(InputStream inputStream) throws IOException {
    return new Vector4f(readFloat(inputStream), readFloat(inputStream), readFloat(inputStream), readFloat(inputStream));
  }

  /**
   * An int byte length, then that many bytes in the header's text encoding.
   */
  public static String readString(Charset charset, InputStream inputStream) throws IOException {
    // The length counts bytes, not characters: "model" takes 10 bytes in UTF-16LE and 5 in UTF-8,
    // and a length of 0 gives an empty string.
    int length = readInt(inputStream);
    return new String(readBytes(length, inputStream), charset);
  }

  private static ByteBuffer readLittleEndian(int length, InputStream inputStream) throws IOException {
    return ByteBuffer.wrap(readBytes(length, inputStream)).order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Reads whole values only: a stream that ends before length bytes throws EOFException.
   */
  private static byte[] readBytes(int length, InputStream inputStream) throws IOException {
    // readNBytes keeps reading until it has length bytes or the stream ends, so streams that hand
    // over one byte per read still yield whole values.
    byte[] bytes = inputStream.readNBytes(length);
    if (bytes.length < length) {
      throw new EOFException("Unexpected end of stream: " + bytes.length + " of " + length + " bytes");
    }
    return bytes;
  }
}
