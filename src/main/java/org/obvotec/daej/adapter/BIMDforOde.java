/*
 * Plugs a DoubleBimdd solver into the explicit ODE path, so explicit systems are wrapped with type
 * "ODE" and integrated by it.
 */
package org.obvotec.daej.adapter;

import org.obvotec.daej.doublePrecision.DoubleBimdd;
import org.obvotec.daej.doublePrecision.DoubleDaejDifferentialAlgebraicEquation;
import org.obvotec.daej.doublePrecision.DoubleDaejDifferentialAlgebraicEquationSolver;

public class BIMDforOde extends AbstractOdeSolverDifferentialEquationAutoSolverAdapter {

    /**
     * Called on each solveAuto run with the freshly wrapped system.
     */
    @Override
    public DoubleDaejDifferentialAlgebraicEquationSolver createDifferentialAlgebraicEquationSolver(DoubleDaejDifferentialAlgebraicEquation differentialAlgebraicEquation) {
        return new DoubleBimdd(differentialAlgebraicEquation);
    }

}
