/*
 * Solves Robertson's three-species reaction with a solver adapter whose class is chosen by name on
 * the command line, then prints each exported point as one line: the time followed by the state.
 * Robertson supplies the right-hand side, the residual, the Jacobian and the mass matrix. solve
 * turns the adapter name's suffix into both the problem form and the interface handed to the
 * adapter. main parses the arguments and prints the adapter's time series against its solution.
 */
package examples;

import java.util.Arrays;

import org.obvotec.daej.adapter.AbstractDaeSolverDifferentialEquationAutoSolverAdapter;
import org.obvotec.daej.adapter.AbstractOdeSolverDifferentialEquationAutoSolverAdapter;
import org.obvotec.daej.adapter.AbstractSolverDifferentialEquationAutoSolverAdapter;
import org.obvotec.nfc.matrix.DoubleMatrix;
import org.obvotec.nfc.matrix.IntMatrix;
import org.obvotec.nfc.matrix.Matrix;
import org.obvotec.tool.control.system.continuous.ContinuousExplicitDynamicSystem;
import org.obvotec.tool.control.system.continuous.ContinuousImplicitDynamicSystem;

/**
 * Solves Robertson's reaction with the adapter named in the arguments and prints the exported
 * points, e.g. {@code java -cp target/classes examples/Example.java DASSLforIde 40 1 0 0}.
 */
public class Example {

  /**
   * Robertson's reaction as the framework's caller writes it: an explicit ODE, or with dae the
   * DAE M x' = f with the third equation 0 = x1 + x2 + x3 - 1 and M = diag(1, 1, 0), which is
   * also the implicit system F = M x' - f.
   */
  public static class Robertson implements ContinuousExplicitDynamicSystem, ContinuousImplicitDynamicSystem {

    /**
     * When true, the third equation becomes the algebraic constraint x1 + x2 + x3 = 1. The last
     * diagonal entry of M is then 0, and the Jacobian's last row is the constraint's gradient.
     */
    private final boolean dae;
    /**
     * Kept as passed in; getInitialState hands out a clone, so no caller can change the stored
     * start.
     */
    private final double[] x0;

    public Robertson(boolean dae, double... x0) {
      this.dae = dae;
      this.x0 = x0;
    }

    /**
     * Reads the entries (i, 1), 1-based, into an array of x.length() values; x must be a
     * DoubleMatrix laid out as a column.
     */
    private static double[] column(Matrix x) {
      final double[] y = new double[x.length()];
      for (int i = 0; i < y.length; i++) {
        y[i] = ((DoubleMatrix) x).getDoubleElement(i + 1, 1);
      }
      return y;
    }

    private double[] f(Matrix x) {
      final double[] y = column(x);
      // r is the net rate shared by the first two equations. At (1, 0, 0), r = 0.04, so f =
      // (-0.04, 0.04, 0) in ODE form. In DAE form the third entry is 1 + 0 + 0 - 1 = 0.
      final double r = 0.04 * y[0] - 1.0e4 * y[1] * y[2];
      return new double[] {-r, r - 3.0e7 * y[1] * y[1], this.dae ? y[0] + y[1] + y[2] - 1.0 : 3.0e7 * y[1] * y[1]};
    }

    @Override
    public Matrix differentialEquation(double t, Matrix x, Matrix u) {
      // Transposed so the result has the column layout that column() reads back.
      return new DoubleMatrix(f(x)).transpose();
    }

    @Override
    public Matrix differentialEquation(double t, Matrix x, Matrix dx, Matrix u) {
      final double[] g = f(x);
      final double[] d = column(dx);
      for (int i = 0; i < 3; i++) {
        // Residual F = M x' - f: rows 1 and 2 always use x'. Row 3 uses x' only in ODE form; in
        // DAE form its zero mass entry leaves -(x1 + x2 + x3 - 1).
        g[i] = (i < 2 || !this.dae ? d[i] : 0.0) - g[i];
      }
      return new DoubleMatrix(g).transpose();
    }

    @Override
    public Matrix getJacobianMatrix(double t, Matrix x, Matrix u) {
      final double[] y = column(x);
      // Last row of df/dx: (1, 1, 1) is the gradient of the constraint, and (0, 6e7 y2, 0) is the
      // derivative of 3e7 y2^2.
      final double[] last = this.dae ? new double[] {1, 1, 1} : new double[] {0, 6.0e7 * y[1], 0};
      return new DoubleMatrix(new double[][] {{-0.04, 1.0e4 * y[2], 1.0e4 * y[1]},
          {0.04, -1.0e4 * y[2] - 6.0e7 * y[1], -1.0e4 * y[1]}, last});
    }

    @Override
    public Matrix getMatrixM() {
      return new DoubleMatrix(new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, this.dae ? 0 : 1}});
    }

    @Override
    public Matrix getInitialState() {
      return new DoubleMatrix(this.x0.clone()).transpose();
    }

    @Override
    public Matrix getInitialStateDerivative() {
      // In DAE form f gives no derivative for x3, so it is set to -(dx1 + dx2) to keep the sum
      // constant. At (1, 0, 0) both forms give (-0.04, 0.04, 0).
      final double[] dx = f(getInitialState());
      if (this.dae) {
        dx[2] = -dx[0] - dx[1];
      }
      return new DoubleMatrix(dx).transpose();
    }

    @Override
    public Matrix inputOutputEquation(double t, Matrix x) {
      return x;
    }

    @Override
    public IntMatrix getIndex() {
      // Every component is reported as index 1.
      return new IntMatrix(new int[] {1, 1, 1});
    }

    @Override
    public int getInputSize() {
      return 0;
    }

    @Override
    public boolean hasJacobianMatrix() {
      return true;
    }

    @Override
    public boolean hasConsistentInitialValue() {
      // Claims consistency outright, so in DAE form the given x0 must sum to 1, as 1 0 0 does.
      return true;
    }

    @Override
    public boolean isDifferentialAlgebraicSystem() {
      return this.dae;
    }
  }

  /**
   * Runs the named adapter from 0 to tEnd and returns its time series and solution.
   */
  public static DoubleMatrix[] solve(String solver, double tEnd, double... x0) throws ReflectiveOperationException {
    // The adapter class is looked up in the adapter package by the given name and needs a
    // no-argument constructor. A wrong name throws ReflectiveOperationException, and a class of
    // another type fails the cast.
    final AbstractSolverDifferentialEquationAutoSolverAdapter adapter = (AbstractSolverDifferentialEquationAutoSolverAdapter) Class
        .forName("org.obvotec.daej.adapter." + solver).getDeclaredConstructor().newInstance();
    // Only names ending in forOde get the ODE form; every other name, forIde included, gets the
    // DAE form.
    final Robertson system = new Robertson(!solver.endsWith("forOde"), x0);
    final Matrix initialState = system.getInitialState();
    // forIde adapters take the implicit system F; forOde adapters take the explicit ODE. Any other
    // name is cast to the DAE adapter, which takes the explicit system together with its mass
    // matrix.
    if (solver.endsWith("forIde")) {
      adapter.solveAuto((ContinuousImplicitDynamicSystem) system, 0.0, tEnd, initialState);
    } else if (solver.endsWith("forOde")) {
      ((AbstractOdeSolverDifferentialEquationAutoSolverAdapter) adapter).solveAuto((ContinuousExplicitDynamicSystem) system, 0.0, tEnd, initialState);
    } else {
      ((AbstractDaeSolverDifferentialEquationAutoSolverAdapter) adapter).solveAuto((ContinuousExplicitDynamicSystem) system, 0.0, tEnd, initialState);
    }
    // Both results are cast to DoubleMatrix. main reads the time series from row 1 and the
    // solution with one row per component and one column per point.
    return new DoubleMatrix[] {(DoubleMatrix) adapter.getTimeSeries(), (DoubleMatrix) adapter.getDifferentialSolution()};
  }

  public static void main(String[] args) throws ReflectiveOperationException {
    // The arguments are the solver name, tEnd, then the initial state; "DASSLforIde 40 1 0 0"
    // gives x0 = {1, 0, 0}.
    final double[] x0 = Arrays.stream(args, 2, args.length).mapToDouble(Double::parseDouble).toArray();
    final DoubleMatrix[] result = solve(args[0], Double.parseDouble(args[1]), x0);
    // Column k is one output point: its time, then components 1..n of the solution at that point.
    for (int k = 1; k <= result[0].getColumnSize(); k++) {
      final StringBuilder line = new StringBuilder(String.valueOf(result[0].getDoubleElement(1, k)));
      for (int i = 1; i <= result[1].getRowSize(); i++) {
        line.append(' ').append(result[1].getDoubleElement(i, k));
      }
      System.out.println(line);
    }
  }
}
