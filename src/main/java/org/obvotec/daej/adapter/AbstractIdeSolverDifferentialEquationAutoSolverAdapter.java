/*
 * Solves an implicit system over one interval: the system is wrapped with type "IDE", the subclass
 * builds the solver, and a comma-separated exporter collects results that are then stored on this
 * object. solveAuto and solve run identical steps: reset the stopper, build the interval, set the
 * tolerances and initial step size, solve, then close the exporter and read it.
 */
package org.obvotec.daej.adapter;

import org.obvotec.nfc.matrix.DoubleMatrix;
import org.obvotec.nfc.matrix.Matrix;
import org.obvotec.nfc.ode.ImplicitDifferentialSystem;

abstract public class AbstractIdeSolverDifferentialEquationAutoSolverAdapter extends AbstractSolverDifferentialEquationAutoSolverAdapter {

    /**
     * Replaces the empty base version, which would otherwise ignore implicit systems.
     */
    @Override
    public void solveAuto(ImplicitDifferentialSystem system, double startTime, double endTime, Matrix initialState) {
        resetStopper();

        DoubleMatrix tspan = new DoubleMatrix(1, 2);
        tspan.setElement(1, 1, startTime);
        tspan.setElement(1, 2, endTime);

        SolutionExporter exporter = new SolutionExporter(system);
        exporter.setDataSeparator(",");

        solver = this.createDifferentialAlgebraicEquationSolver(new ImplicitDifferentialSystemIdeAdapter(system));
        solver.setSolutionExporter(exporter);
        solver.setAbsoluteTolerance(getAbsoluteTolerance());
        solver.setRelativeTolerance(getRelativeTolerance());
        solver.setInitialStepSize(getInitialStepSize());
        solver.solve(tspan);

        exporter.close();
        this.setTimeSeries(exporter.getTimeSeries());
        this.setDifferentialSolution(exporter.getSolution());
    }

    /**
     * Without this override solve would also do nothing, because its base body is empty.
     */
    @Override
    public void solve(ImplicitDifferentialSystem system, double startTime, double endTime, Matrix initialState) {
        resetStopper();

        // Column 1 holds the start time and column 2 the end time, both 1-based.
        DoubleMatrix tspan = new DoubleMatrix(1, 2);
        tspan.setElement(1, 1, startTime);
        tspan.setElement(1, 2, endTime);

        SolutionExporter exporter = new SolutionExporter(system);
        exporter.setDataSeparator(",");

        this.solver = this.createDifferentialAlgebraicEquationSolver(new ImplicitDifferentialSystemIdeAdapter(system));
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
