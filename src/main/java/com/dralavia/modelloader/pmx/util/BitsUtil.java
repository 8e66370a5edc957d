/*
 * Tests single bits of a flag byte, counting from the least significant bit.
 */
package com.dralavia.modelloader.pmx.util;

public class BitsUtil {
  public static boolean bitCheck(byte flag, int bit) {
    // For example, flag 0b0100 and bit 2 shift to 0b1, so the result is true.
    return ((flag >> bit) & 1) == 1;
  }
}
