/*
 * Runs an explicit system over one time interval with a solver chosen by the subclass, wrapping it
 * as type "DAE", then stores the exporter's time series and solution on this object.
 */
package org.obvotec.daej.adapter;

import org.obvotec.nfc.matrix.DoubleMatrix;
import org.obvotec.nfc.matrix.Matrix;
import org.obvotec.nfc.ode.ExplicitDifferentialSystem;

abstract public class AbstractDaeSolverDifferentialEquationAutoSolverAdapter extends AbstractSolverDifferentialEquationAutoSolverAdapter {

    public void solveAuto(ExplicitDifferentialSystem system, double startTime, double endTime, Matrix initialState) {
        resetStopper();

        // The solver takes the interval as a 1-by-2 matrix with 1-based indices: column 1 holds
        // the start time, column 2 the end time.
        DoubleMatrix tspan = new DoubleMatrix(1, 2);
        tspan.setElement(1, 1, startTime);
        tspan.setElement(1, 2, endTime);

        SolutionExporter exporter = new SolutionExporter(system);
        exporter.setDataSeparator(",");

        solver = createDifferentialAlgebraicEquationSolver(new ExplicitDifferentialSystemDaeAdapter(system));
        solver.setSolutionExporter(exporter);
        solver.setAbsoluteTolerance(getAbsoluteTolerance());
        solver.setRelativeTolerance(getRelativeTolerance());
        solver.setInitialStepSize(getInitialStepSize());
        solver.solve(tspan);

        // The exporter is closed before its time series and solution are read back.
        exporter.close();
        this.setTimeSeries(exporter.getTimeSeries());
        this.setDifferentialSolution(exporter.getSolution());
    }

}
