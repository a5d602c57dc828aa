/*
 * Plugs a DoubleRadau5d solver into the explicit ODE path, so explicit systems are wrapped with
 * type "ODE" and integrated by it.
 */
package org.obvotec.daej.adapter;

import org.obvotec.daej.doublePrecision.DoubleDaejDifferentialAlgebraicEquation;
import org.obvotec.daej.doublePrecision.DoubleDaejDifferentialAlgebraicEquationSolver;
import org.obvotec.daej.doublePrecision.DoubleRadau5d;

public class RADAU5forOde extends AbstractOdeSolverDifferentialEquationAutoSolverAdapter {

    /**
     * Called on each solveAuto run with the freshly wrapped explicit system.
     */
    @Override
    public DoubleDaejDifferentialAlgebraicEquationSolver createDifferentialAlgebraicEquationSolver(DoubleDaejDifferentialAlgebraicEquation differentialAlgebraicEquation) {
        return new DoubleRadau5d(differentialAlgebraicEquation);
    }

}
