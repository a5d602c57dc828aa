package org.obvotec.tool.control.system;

/**
 * Stand-in for the control-system library's operator type: the caller's system implements it.
 */
public interface SystemOperator {

  /**
   * @return the number of inputs, the leading entries of the input-output vector
   */
  int getInputSize();
}
