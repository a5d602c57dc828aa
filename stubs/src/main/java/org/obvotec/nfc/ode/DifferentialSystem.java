package org.obvotec.nfc.ode;

import org.obvotec.nfc.matrix.IntMatrix;
import org.obvotec.nfc.matrix.Matrix;

/**
 * Stand-in for the simulation framework's system type: the caller's system implements it.
 */
public interface DifferentialSystem {

  /**
   * @return the input-output vector at time t and state x
   */
  Matrix inputOutputEquation(double t, Matrix x) throws SolverStopException;

  /**
   * @return the index of each variable
   */
  IntMatrix getIndex();
}
