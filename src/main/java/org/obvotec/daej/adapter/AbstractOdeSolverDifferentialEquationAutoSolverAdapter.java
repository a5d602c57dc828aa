/*
 * Runs an explicit system over one interval the same way as the DAE variant, but wraps it with
 * type "ODE" before the subclass builds the solver, then stores the exported time series and
 * solution.
 */
package org.obvotec.daej.adapter;

import org.obvotec.nfc.matrix.DoubleMatrix;
import org.obvotec.nfc.matrix.Matrix;
import org.obvotec.nfc.ode.ExplicitDifferentialSystem;

abstract public class AbstractOdeSolverDifferentialEquationAutoSolverAdapter extends AbstractSolverDifferentialEquationAutoSolverAdapter {

    public void solveAuto(ExplicitDifferentialSystem system, double startTime, double endTime, Matrix initialState) {
        resetStopper();

        // The interval matrix uses 1-based indices: (1,1) is the start time and (1,2) the end
        // time.
        DoubleMatrix tspan = new DoubleMatrix(1, 2);
        tspan.setElement(1, 1, startTime);
        tspan.setElement(1, 2, endTime);

        SolutionExporter exporter = new SolutionExporter(system);
        exporter.setDataSeparator(",");

        // A new solver is built on every call and replaces the one held in the inherited field.
        solver = this.createDifferentialAlgebraicEquationSolver(new ExplicitDifferentialSystemOdeAdapter(system));
        solver.setSolutionExporter(exporter);
        solver.setAbsoluteTolerance(getAbsoluteTolerance());
        solver.setRelativeTolerance(getRelativeTolerance());
        solver.setInitialStepSize(getInitialStepSize());
        solver.solve(tspan);

        exporter.close();
        this.setTimeSeries(exporter.getTimeSeries());
        this.setDifferentialSolution(exporter.getSolution());
    }

}
