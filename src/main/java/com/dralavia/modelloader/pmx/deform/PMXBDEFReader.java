/*
 * Decodes one vertex's weight deform from the stream. The type byte selects a PMXDeformType by
 * ordinal, and that type's fields are then read in file order, with index widths taken from the
 * caller's boneIndexSize. Indices are read signed, so -1 stays -1.
 */
package com.dralavia.modelloader.pmx.deform;

import com.dralavia.modelloader.pmx.exception.PMXLoadException;
import com.dralavia.modelloader.pmx.util.PMXIndexReader;
import com.dralavia.modelloader.pmx.util.PMXTypeReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a vertex's weight deform: the type byte, then that type's bone indices and weights.
 */
public class PMXBDEFReader {

  public static PMXBoneDeform read(byte boneIndexSize, InputStream inputStream) throws IOException, PMXLoadException {
    // End of stream gives -1 and bytes from 128 up turn negative; both fall outside values().
    byte typeByte = (byte) inputStream.read();
    PMXDeformType type;
    try {
      // The byte doubles as an array index into values(): 3 selects SDEF, while 5 or any negative
      // value throws and becomes a PMXLoadException.
      type = PMXDeformType.values()[typeByte];
    } catch (IndexOutOfBoundsException e) {
      throw new PMXLoadException("不可识别的PMXDeformType:" + typeByte);
    }
    // Java evaluates constructor arguments left to right, so each call's argument order is also
    // the byte order in the file; reordering them would misread the record.
    return switch (type) {
      case BDEF1 -> new BDEF1(PMXIndexReader.readIndex(boneIndexSize, inputStream));
      case BDEF2 -> new BDEF2(PMXIndexReader.readIndex(boneIndexSize, inputStream),
            PMXIndexReader.readIndex(boneIndexSize, inputStream),
            PMXTypeReader.readFloat(inputStream));
      case BDEF4 -> new BDEF4(readFourIndices(boneIndexSize, inputStream), readFourWeights(inputStream));
      case SDEF -> new SDEF(PMXIndexReader.readIndex(boneIndexSize, inputStream),
            PMXIndexReader.readIndex(boneIndexSize, inputStream),
            PMXTypeReader.readFloat(inputStream),
            PMXTypeReader.readVec3(inputStream),
            PMXTypeReader.readVec3(inputStream),
            PMXTypeReader.readVec3(inputStream));
      case QDEF -> new QDEF(readFourIndices(boneIndexSize, inputStream), readFourWeights(inputStream));
    };
  }

  /**
   * BDEF4 and QDEF share this layout: all four indices come before any of the four weights.
   */
  private static int[] readFourIndices(byte boneIndexSize, InputStream inputStream) throws IOException, PMXLoadException {
    int[] index = new int[4];
    for (int i = 0; i < index.length; i++) {
      index[i] = PMXIndexReader.readIndex(boneIndexSize, inputStream);
    }
    return index;
  }

  private static float[] readFourWeights(InputStream inputStream) throws IOException {
    float[] boneWeights = new float[4];
    for (int i = 0; i < boneWeights.length; i++) {
      boneWeights[i] = PMXTypeReader.readFloat(inputStream);
    }
    return boneWeights;
  }
}
