/*
 * A checked exception that reports a failed PMX load through a reason string.
 */
package com.dralavia.modelloader.pmx.exception;

import lombok.Getter;
import lombok.ToString;

@ToString
public class PMXLoadException extends Exception {

  @Getter
  private final String reason;

  /**
   * No message is passed to Exception, so getMessage() returns null; read getReason() instead.
   */
  public PMXLoadException(String reason) {
    this.reason = reason;
  }
}
