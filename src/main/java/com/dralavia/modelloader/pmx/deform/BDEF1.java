/*
 * Single-bone weight deform holding one bone index, which PMXBDEFReader reads for type byte 0.
 */
package com.dralavia.modelloader.pmx.deform;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class BDEF1 implements PMXBoneDeform {

  @Override
  public PMXDeformType getType() {
    return PMXDeformType.BDEF1;
  }

  /**
   * The one bone, with weight 1.0.
   */
  public final int index;
}
