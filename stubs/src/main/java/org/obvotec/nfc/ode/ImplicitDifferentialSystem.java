package org.obvotec.nfc.ode;

import org.obvotec.nfc.matrix.Matrix;

/**
 * Stand-in for the simulation framework's implicit system F(t, x, x', u) = 0: the caller's system
 * implements it.
 */
public interface ImplicitDifferentialSystem extends DifferentialSystem {

  /**
   * @return the residual F(t, x, dx, u)
   */
  Matrix differentialEquation(double t, Matrix x, Matrix dx, Matrix u) throws SolverStopException;
}
