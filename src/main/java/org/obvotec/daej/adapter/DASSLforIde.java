/*
 * Plugs a DoubleDassld solver into the implicit path, so implicit systems are wrapped with type
 * "IDE" and integrated by it.
 */
package org.obvotec.daej.adapter;

import org.obvotec.daej.doublePrecision.DoubleDaejDifferentialAlgebraicEquation;
import org.obvotec.daej.doublePrecision.DoubleDaejDifferentialAlgebraicEquationSolver;
import org.obvotec.daej.doublePrecision.DoubleDassld;

public class DASSLforIde extends AbstractIdeSolverDifferentialEquationAutoSolverAdapter {

    /**
     * Called by both solve and solveAuto with the freshly wrapped system.
     */
    @Override
    public DoubleDaejDifferentialAlgebraicEquationSolver createDifferentialAlgebraicEquationSolver(DoubleDaejDifferentialAlgebraicEquation differentialAlgebraicEquation) {
        return new DoubleDassld(differentialAlgebraicEquation);
    }
}
