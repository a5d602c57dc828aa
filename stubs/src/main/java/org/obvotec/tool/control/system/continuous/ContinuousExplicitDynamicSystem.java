package org.obvotec.tool.control.system.continuous;

import org.obvotec.nfc.matrix.Matrix;
import org.obvotec.nfc.ode.ExplicitDifferentialSystem;
import org.obvotec.tool.control.system.DynamicSystem;
import org.obvotec.tool.control.system.SystemOperator;

/**
 * Stand-in for the control-system library's continuous explicit system M x' = f(t, x, u): the
 * caller's system implements it.
 */
public interface ContinuousExplicitDynamicSystem extends DynamicSystem, SystemOperator, ExplicitDifferentialSystem {

  Matrix getInitialStateDerivative();

  /**
   * @return df/dx at (t, x, u)
   */
  Matrix getJacobianMatrix(double t, Matrix x, Matrix u);

  /**
   * @return the constant matrix M
   */
  Matrix getMatrixM();
}
