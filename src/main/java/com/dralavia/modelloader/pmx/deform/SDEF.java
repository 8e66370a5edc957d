/*
 * Holds an SDEF deform over two bones, with its c, r0 and r1 vectors, and always reports its type
 * as SDEF.
 */
package com.dralavia.modelloader.pmx.deform;

import lombok.Value;
import lombok.experimental.NonFinal;
import org.joml.Vector3f;

@Value
@NonFinal
public class SDEF implements PMXBoneDeform {

  @Override
  public PMXDeformType getType() {
    return PMXDeformType.SDEF;
  }

  public final int index1;
  public final int index2;
  public final float bone1Wight;
  public final Vector3f c;
  public final Vector3f r0;
  public final Vector3f r1;

  /**
   * Only the first weight is stored, and the second is derived as its complement; for example, 0.3
   * gives 0.7.
   */
  public float getBone2Wight() {
    return 1 - bone1Wight;
  }
}
