/*
 * Translates an implicit system, whose equation takes both the state and its derivative, into the
 * DAE solver callbacks. init loads y and yp from the system's initial values, and feval evaluates
 * the implicit equation at the solver's current state and derivative. jeval and meval leave their
 * matrices untouched, so the constructor sets both numjac and nummas to true.
 */
package org.obvotec.daej.adapter;

import org.obvotec.nfc.matrix.DoubleMatrix;
import org.obvotec.nfc.matrix.DoubleMatrixAdapter;
import org.obvotec.nfc.matrix.Matrix;
import org.obvotec.nfc.ode.ImplicitDifferentialSystem;
import org.obvotec.nfc.ode.SolverStopException;
import org.obvotec.tool.control.system.continuous.ContinuousImplicitDynamicSystem;

public class ImplicitDifferentialSystemAdapter extends DifferentialSystemAdapter {

    public ImplicitDifferentialSystemAdapter(ImplicitDifferentialSystem system, String type) {
        super(system, type);

        // Because this adapter supplies neither a Jacobian nor a mass matrix, both flags are true
        // and all bandwidths are the full equation count.
        this.numjac = true;
        this.mljac = this.numberOfEquation;
        this.mujac = this.numberOfEquation;

        this.nummas = true;
        this.mlmas = this.numberOfEquation;
        this.mumas = this.numberOfEquation;
    }

    /**
     * Unlike the explicit adapter, the initial derivative is always read from the system, and info
     * is left unchanged.
     */
    public void init(int neq, double x, DoubleMatrix y, DoubleMatrix yp, boolean[] info) {
        DoubleMatrix initialState = (DoubleMatrix) ((ContinuousImplicitDynamicSystem) this.system).getInitialState();
        y.copy(initialState.transpose());
   
        DoubleMatrix initialStateDerivative = (DoubleMatrix) ((ContinuousImplicitDynamicSystem) this.system).getInitialStateDerivative();
        yp.copy(initialStateDerivative.transpose());
    }

    public void feval(int neq, double t, DoubleMatrix y, DoubleMatrix cj, DoubleMatrix delta, int[] ires, DoubleMatrix rpar, int[] ipar) {
        try {
            double[] arrayOfDelta = DoubleMatrixAdapter.getElements(delta)[0];

            DoubleMatrix stateVector = (DoubleMatrix) y.transpose().getRowVectors(1, neq);
            // cj is read as the state derivative here, with the same transpose-and-take-neq-rows
            // layout as y; the explicit adapter ignores this argument.
            DoubleMatrix dotStateVector = (DoubleMatrix) cj.transpose().getRowVectors(1, neq);

            Matrix inputOutputVector = this.system.inputOutputEquation(t, stateVector);
            Matrix differentialStateVector = ((ImplicitDifferentialSystem) this.system).differentialEquation(t, stateVector, dotStateVector, inputOutputVector);

            for (int i = 0; i < differentialStateVector.length(); i++) {
                arrayOfDelta[i] = ((DoubleMatrix) differentialStateVector).getDoubleElement(i + 1, 1);
            }

        } catch (SolverStopException e) {
            // A stop request is rethrown unchecked, because this callback declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    public void jeval(int ldim, int neq, double t, DoubleMatrix y, DoubleMatrix cj, DoubleMatrix dfdy, int[] ires, DoubleMatrix rpar, int[] ipar) {

    }

    public void meval(int ldim, int neq, double t, DoubleMatrix y, DoubleMatrix cj, DoubleMatrix pd, int[] ires, DoubleMatrix rpar, int[] ipar) {

    }

    /**
     * Does nothing; the tolerances are set on the solver by the solve methods instead.
     */
    @Override
    public void setTolerances(int neq, double[] RTOL, double[] ATOL, boolean[] tol) {
    }

}
