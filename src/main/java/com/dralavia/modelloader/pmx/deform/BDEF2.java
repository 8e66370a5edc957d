/*
 * Two-bone weight deform, read by PMXBDEFReader as the first index, the second index, then bone
 * 1's weight.
 */
package com.dralavia.modelloader.pmx.deform;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class BDEF2 implements PMXBoneDeform {

  @Override
  public PMXDeformType getType() {
    return PMXDeformType.BDEF2;
  }

  public final int index1;
  public final int index2;
  /**
   * Bone 2's weight is 1 - bone1Wight.
   */
  public final float bone1Wight;
}
