/*
 * Common type for bone deform records; each one reports its PMXDeformType.
 */
package com.dralavia.modelloader.pmx.deform;

/**
 * 骨骼装形
 */
public interface PMXBoneDeform {
  PMXDeformType getType();
}
