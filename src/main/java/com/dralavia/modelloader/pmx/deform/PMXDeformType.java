package com.dralavia.modelloader.pmx.deform;

/**
 * The ordinal is the weight deform byte stored in the file (0 to 4), so the constant order must
 * stay fixed.
 */
public enum PMXDeformType {
  BDEF1, BDEF2, BDEF4, SDEF, QDEF
}
