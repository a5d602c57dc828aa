package org.obvotec.daej.ivps;

import java.io.IOException;

/**
 * DAE 微分代数方程式のソルバが実装すべきインターフェースです（double 配列版）。
 */
public interface IvpsDaejDifferentialAlgebraicEquationSolver {

  void run(double[] t) throws IOException;

  void solve(double[] t);

  void setAbsoluteTolerance(double[] atol);

  void setRelativeTolerance(double[] rtol);

  void setAbsoluteTolerance(double atol);

  void setRelativeTolerance(double rtol);

  void setInitialStepSize(double h0);

  void setSolutionMax(double solmax);

  /**
   * @return row 0 the times, rows 1..neqn the state, a column per time point
   */
  double[][] getSolution();

  double getCPUtime();
}
