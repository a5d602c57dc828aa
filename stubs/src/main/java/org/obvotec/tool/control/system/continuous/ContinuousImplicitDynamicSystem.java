package org.obvotec.tool.control.system.continuous;

import org.obvotec.nfc.matrix.Matrix;
import org.obvotec.nfc.ode.ImplicitDifferentialSystem;
import org.obvotec.tool.control.system.DynamicSystem;

/**
 * Stand-in for the control-system library's continuous implicit system F(t, x, x', u) = 0: the
 * caller's system implements it.
 */
public interface ContinuousImplicitDynamicSystem extends DynamicSystem, ImplicitDifferentialSystem {

  Matrix getInitialStateDerivative();
}
