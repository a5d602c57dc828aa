package org.obvotec.tool.control.system;

import org.obvotec.nfc.matrix.Matrix;

/**
 * Stand-in for the control-system library's dynamic system: the caller's system implements it.
 */
public interface DynamicSystem {

  /**
   * @return the initial state as a column
   */
  Matrix getInitialState();
}
