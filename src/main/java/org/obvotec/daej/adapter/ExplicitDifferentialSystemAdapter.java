/*
 * Translates an explicit system into the callbacks of the double-precision DAE solvers. init loads
 * y and yp from the system's initial values, feval returns the state derivative built from the
 * system's input-output and differential equations, jeval fills the Jacobian and meval the matrix
 * M, each in full or banded layout. init, jeval and meval cast the system to
 * ContinuousExplicitDynamicSystem, so the wrapped object must be of that type for those calls.
 */
package org.obvotec.daej.adapter;

import org.obvotec.nfc.matrix.DoubleMatrix;
import org.obvotec.nfc.matrix.DoubleMatrixAdapter;
import org.obvotec.nfc.matrix.Matrix;
import org.obvotec.nfc.ode.ExplicitDifferentialSystem;
import org.obvotec.nfc.ode.SolverStopException;
import org.obvotec.tool.control.system.SystemOperator;
import org.obvotec.tool.control.system.continuous.ContinuousExplicitDynamicSystem;

public class ExplicitDifferentialSystemAdapter extends DifferentialSystemAdapter {

    public ExplicitDifferentialSystemAdapter(ExplicitDifferentialSystem system, String type) {
        super(system, type);

        this.nummas = false;
        // All bandwidths are set to the full equation count, so with these values jeval and meval
        // take their full-matrix branch.
        this.mlmas = this.numberOfEquation;
        this.mumas = this.numberOfEquation;

        // numjac is true exactly when the system reports that it has no Jacobian matrix.
        this.numjac = !system.hasJacobianMatrix();
        this.mljac = this.numberOfEquation;
        this.mujac = this.numberOfEquation;
    }

    public void init(int neq, double x, DoubleMatrix y, DoubleMatrix yp, boolean[] info) {
        DoubleMatrix initialState = (DoubleMatrix) ((ContinuousExplicitDynamicSystem) this.system).getInitialState();
        // The initial state column is transposed into y, the row layout that feval and jeval
        // transpose back; info[0] carries the system's consistent-initial-value flag.
        y.copy(initialState.transpose());
        info[0] = ((ExplicitDifferentialSystem) this.system).hasConsistentInitialValue();

        if (((ExplicitDifferentialSystem) this.system).isDifferentialAlgebraicSystem()) {
            DoubleMatrix initialStateDerivative = (DoubleMatrix) ((ContinuousExplicitDynamicSystem) this.system).getInitialStateDerivative();
            yp.copy(initialStateDerivative.transpose());

        } else {
            // the initial derivative is computed from the differential equation into yp
            int[] ierr = new int[1];
            int[] ipar = new int[1];
            DoubleMatrix rpar = new DoubleMatrix(1, 1);
            // y also fills the cj slot, and ierr, rpar and ipar are throwaway buffers, because
            // feval reads none of those arguments.
            this.feval(neq, x, y, y, yp, ierr, rpar, ipar);
        }
    }

    public void feval(int neq, double t, DoubleMatrix y, DoubleMatrix cj, DoubleMatrix delta, int[] ires, DoubleMatrix rpar, int[] ipar) {
        try {
            // The derivative entries are written into the first row array obtained for delta; for
            // example, with neq = 2 and a derivative (3, -1), that row starts 3, -1.
            double[] arrayOfDelta = DoubleMatrixAdapter.getElements(delta)[0];

            // y is transposed and its first neq rows are taken as the state column passed to both
            // system equations.
            DoubleMatrix stateVector = (DoubleMatrix) y.transpose().getRowVectors(1, neq);
            Matrix inputOutputVector = this.system.inputOutputEquation(t, stateVector);
            Matrix differentialStateVector = ((ExplicitDifferentialSystem) this.system).differentialEquation(t, stateVector, inputOutputVector);

            for (int i = 0; i < differentialStateVector.length(); i++) {
                arrayOfDelta[i] = ((DoubleMatrix) differentialStateVector).getDoubleElement(i + 1, 1);
            }

        } catch (SolverStopException e) {
            // A stop request from the system is rethrown unchecked, since this callback declares
            // no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    public void jeval(int ldim, int neq, double t, DoubleMatrix y, DoubleMatrix cj, DoubleMatrix dfdy, int[] ires, DoubleMatrix rpar, int[] ipar) {
        try {
            DoubleMatrix stateVector = (DoubleMatrix) y.transpose().getRowVectors(1, neq);
            Matrix inputOutputVector = this.system.inputOutputEquation(t, stateVector);
            // The input vector is the first getInputSize() entries of the input-output vector; the
            // Jacobian is evaluated at it and the current state.
            Matrix inputVector = inputOutputVector.getSubVector(1, ((SystemOperator)this.system).getInputSize());

            DoubleMatrix jacobian = (DoubleMatrix) ((ContinuousExplicitDynamicSystem) this.system).getJacobianMatrix(t, stateVector, inputVector);

            double[][] arrayOfDfDy = DoubleMatrixAdapter.getElements(dfdy);

            // Full storage copies the Jacobian entry by entry; it is used whenever mljac equals
            // the equation count, as the constructor leaves it.
            if (this.mljac == this.numberOfEquation) {
                for (int i = 0; i < this.numberOfEquation; i++) {
                    for (int j = 0; j < this.numberOfEquation; j++)
                        arrayOfDfDy[i][j] = jacobian.getDoubleElement(i + 1, j + 1);
                }

            } else {
                // banded storage: row k holds the diagonal offset i - j
                for (int i = 0; i < this.numberOfEquation; i++) {
                    for (int j = 0; j < this.numberOfEquation; j++) {
                        // For example, with mujac = 1 and mljac = 1, 0-based i = 2, j = 1 gives k
                        // = 2 and is stored, while i = 0, j = 2 gives k = -1 and is dropped as
                        // outside the band.
                        int k = i - j + this.mujac;

                        if ((k >= 0) && (this.mljac + this.mujac >= k)) arrayOfDfDy[k][j] = jacobian.getDoubleElement(i + 1, j + 1);
                    }
                }
            }

        } catch (SolverStopException e) {
            throw new RuntimeException(e);
        }
    }

    public void meval(int ldim, int neq, double t, DoubleMatrix y, DoubleMatrix ydot, DoubleMatrix pd, int[] ires, DoubleMatrix rpar, int[] ipar) {
        // Matrix M is copied with the same full or banded rule as in jeval, using mlmas and mumas;
        // y, ydot and the other arguments are not read.
        DoubleMatrix mass = (DoubleMatrix) ((ContinuousExplicitDynamicSystem) this.system).getMatrixM();

        double[][] arrayOfPd = DoubleMatrixAdapter.getElements(pd);

        if (this.mlmas == this.numberOfEquation) {
            for (int i = 0; i < this.numberOfEquation; i++)
                for (int j = 0; j < this.numberOfEquation; j++)
                    arrayOfPd[i][j] = mass.getDoubleElement(i + 1, j + 1);
        } else {
            // banded storage: row k holds the diagonal offset i - j
            for (int i = 0; i < this.numberOfEquation; i++) {
                for (int j = 0; j < this.numberOfEquation; j++) {
                    int k = i - j + this.mumas;

                    if ((k >= 0) && (this.mlmas + this.mumas >= k)) arrayOfPd[k][j] = mass.getDoubleElement(i + 1, j + 1);
                }
            }
        }
    }

    /**
     * Does nothing; the solve paths shown set the tolerances on the solver directly instead.
     */
    @Override
    public void setTolerances(int neq, double[] RTOL, double[] ATOL, boolean[] tol) {
    }
}
