package org.obvotec.nfc.ode;

/**
 * Stand-in for the simulation framework's marker of solvers of implicit systems.
 */
public interface ImplicitDifferentialEquationSolver {
}
