/*
 * Lombok value class holding the bone index and weight arrays of a BDEF4 vertex deform; @NonFinal
 * leaves the class open for subclassing.
 */
package com.dralavia.modelloader.pmx.deform;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class BDEF4 implements PMXBoneDeform {

  @Override
  public PMXDeformType getType() {
    // The ordinal of BDEF4 is 2, which is the deform byte used in the file.
    return PMXDeformType.BDEF4;
  }

  public final int[] index;
  public final float[] boneWeights;
}
