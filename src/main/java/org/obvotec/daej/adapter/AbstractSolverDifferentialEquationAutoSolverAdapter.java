/*
 * Bridges the auto-solver framework to the double-precision DAE solvers. Subclasses build the
 * solver through createDifferentialAlgebraicEquationSolver, and the shown subclasses' solve entry
 * points keep it in the protected solver field. Every stepping method here returns null, and all
 * but the implicit step are final. The implicit solveAuto and solve do nothing until a subclass
 * overrides them, so results come only from whole-interval solving in subclasses.
 */
package org.obvotec.daej.adapter;

import org.obvotec.daej.doublePrecision.DoubleDaejDifferentialAlgebraicEquation;
import org.obvotec.daej.doublePrecision.DoubleDaejDifferentialAlgebraicEquationSolver;
import org.obvotec.nfc.matrix.Matrix;
import org.obvotec.nfc.ode.DifferentialDifferenceEquation;
import org.obvotec.nfc.ode.DifferentialDifferenceSystem;
import org.obvotec.nfc.ode.DifferentialEquationAutoSolver;
import org.obvotec.nfc.ode.ExplicitDifferentialEquation;
import org.obvotec.nfc.ode.ExplicitDifferentialSystem;
import org.obvotec.nfc.ode.ImplicitDifferentialEquationSolver;
import org.obvotec.nfc.ode.ImplicitDifferentialSystem;
import org.obvotec.nfc.ode.SolverStopException;

public abstract class AbstractSolverDifferentialEquationAutoSolverAdapter extends DifferentialEquationAutoSolver implements ImplicitDifferentialEquationSolver {

    /**
     * Holds the solver from the latest solve call; each shown subclass call replaces it.
     */
    protected DoubleDaejDifferentialAlgebraicEquationSolver solver;

    /**
     * Called once per solve with the system already wrapped as a DAE equation; each concrete class
     * returns a different solver over that equation.
     */
    public abstract DoubleDaejDifferentialAlgebraicEquationSolver createDifferentialAlgebraicEquationSolver(DoubleDaejDifferentialAlgebraicEquation differentialAlgebraicEquation);

    /**
     * Empty here; only the implicit-path subclass overrides it, so the explicit-path subclasses
     * ignore implicit systems.
     */
    public void solveAuto(ImplicitDifferentialSystem system, double startTime, double endTime, Matrix initialState) {}

    public void solve(ImplicitDifferentialSystem system, double startTime, double endTime, Matrix initialState) {}

    public Matrix step(ImplicitDifferentialSystem system, double t, Matrix x, double timeStep) throws SolverStopException {
        return null;
    }

    /**
     * Being final and returning null, these step methods let no subclass offer single or adaptive
     * steps; integration happens only through the whole-interval solve methods.
     */
    public final Matrix stepAuto(ExplicitDifferentialEquation equation, double t0, Matrix x0, double trialTimeStep, double minTimeStep, double maxTimeStep, double tolerance, double[] actualStepNextTrialStep) {
        return null;
    }

    public final Matrix stepAuto(DifferentialDifferenceEquation equation, double t0, Matrix xc0, Matrix xd0,
            double trialTimeStep, double minTimeStep, double maxTimeStep, double tolerance, double[] actualStepNextTrialStep) {
        return null;
    }

    public final Matrix stepAuto(ExplicitDifferentialSystem system, double t0, Matrix x0, double trialTimeStep, double minTimeStep, double maxTimeStep, double tolerance, double[] actualStepNextTrialStep) {
        return null;
    }

    public final Matrix stepAuto(DifferentialDifferenceSystem system, double t0, Matrix xc0, Matrix xd0,
            double trialTimeStep, double minTimeStep, double maxTimeStep, double tolerance, double[] actualStepNextTrialStep) {
        return null;
    }

    public final Matrix step(ExplicitDifferentialSystem system, double t, Matrix x, double timeStep) {
        return null;
    }

    public final Matrix step(DifferentialDifferenceSystem system, double t, Matrix xc, Matrix xd, double timeStep) {
        return null;
    }

    public final Matrix step(ExplicitDifferentialEquation equation, double t, Matrix x, double timeStep) {
        return null;
    }

    public final Matrix step(DifferentialDifferenceEquation equation, double t, Matrix xc, Matrix xd, double timeStep) {
        return null;
    }

}
