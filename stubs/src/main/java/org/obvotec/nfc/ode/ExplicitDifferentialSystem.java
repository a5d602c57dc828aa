package org.obvotec.nfc.ode;

import org.obvotec.nfc.matrix.Matrix;

/**
 * Stand-in for the simulation framework's explicit system M x' = f(t, x, u): the caller's system
 * implements it.
 */
public interface ExplicitDifferentialSystem extends DifferentialSystem {

  /**
   * @return f(t, x, u)
   */
  Matrix differentialEquation(double t, Matrix x, Matrix u) throws SolverStopException;

  boolean hasJacobianMatrix();

  boolean hasConsistentInitialValue();

  boolean isDifferentialAlgebraicSystem();
}
