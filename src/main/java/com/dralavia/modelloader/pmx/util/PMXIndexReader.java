package com.dralavia.modelloader.pmx.util;

import com.dralavia.modelloader.pmx.exception.PMXLoadException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an index whose width (1, 2 or 4 bytes) the header gives.
 */
public class PMXIndexReader {

  /**
   * Signed, so that -1 (no reference) stays -1 at every width.
   */
  public static int readIndex(byte size, InputStream inputStream) throws IOException, PMXLoadException {
    switch (size) {
      case 1:
        return PMXTypeReader.readFlag(inputStream);
      case 2:
        return PMXTypeReader.readShort(inputStream);
      case 4:
        return PMXTypeReader.readInt(inputStream);
      default:
        throw new PMXLoadException("不可识别的索引大小:" + size);
    }
  }

  /**
   * Vertex indices of width 1 and 2 are unsigned (0xFFFF gives 65535); width 4 is a signed int.
   */
  public static int readVertexIndex(byte size, InputStream inputStream) throws IOException, PMXLoadException {
    switch (size) {
      case 1:
        return Byte.toUnsignedInt(PMXTypeReader.readFlag(inputStream));
      case 2:
        return Short.toUnsignedInt(PMXTypeReader.readShort(inputStream));
      default:
        return readIndex(size, inputStream);
    }
  }
}
