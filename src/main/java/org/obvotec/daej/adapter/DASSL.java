/*
 * Plugs a DoubleDassld solver into the explicit DAE path, so explicit systems are wrapped with
 * type "DAE" and integrated by it.
 */
package org.obvotec.daej.adapter;

import org.obvotec.daej.doublePrecision.DoubleDaejDifferentialAlgebraicEquation;
import org.obvotec.daej.doublePrecision.DoubleDaejDifferentialAlgebraicEquationSolver;
import org.obvotec.daej.doublePrecision.DoubleDassld;

public class DASSL extends AbstractDaeSolverDifferentialEquationAutoSolverAdapter {

    /**
     * Called on each solveAuto run with the freshly wrapped system.
     */
    @Override
    public DoubleDaejDifferentialAlgebraicEquationSolver createDifferentialAlgebraicEquationSolver(DoubleDaejDifferentialAlgebraicEquation differentialAlgebraicEquation) {
        return new DoubleDassld(differentialAlgebraicEquation);
    }

}
