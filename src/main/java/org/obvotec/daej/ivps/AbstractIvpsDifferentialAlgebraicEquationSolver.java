package org.obvotec.daej.ivps;

import java.io.IOException;
import java.util.Arrays;

/**
 * 時系列シミュレーションの抽象クラスです．
 */
public abstract class AbstractIvpsDifferentialAlgebraicEquationSolver implements IvpsDaejDifferentialAlgebraicEquationSolver {

  protected IvpsDaejDifferentialAlgebraicEquation problem;
  protected Report reporter = new Report();
  protected double[] time;
  protected double[] atol;
  protected double[] rtol;
  protected double[][] ty;
  protected boolean tolvec = false;
  protected double h0 = 0.;
  protected double solmax = 0.;
  protected double cpuTime = 0.0;
  protected String solver;
  protected String driver;

  /**
   * 問題を計算します．
   * 
   * @param t 時間の配列
   * @throws IOException IOが上手くいかなかったとき
   */
  @Override
  public void run(double[] t) throws IOException {

    this.solve(t);
  }

  /**
   * 問題を計算します．
   * 
   * @param t 経過時間の値の配列
   */
  @Override
  public void solve(double[] t) {

    final int neqn = this.problem.getNumberOfEquation();

    this.time = t;
    // Row 0 holds time and rows 1..neqn the state, with one column per entry of t.
    this.ty = new double[neqn + 1][t.length];

    long startTime = System.nanoTime();

    // Both flags are always false when the solve runs through this path.
    this.solve(this.time, false, false);

    long stopTime = System.nanoTime();

    // Overwrites any cpuTime set inside the three-argument solve with the total elapsed time.
    this.cpuTime = (stopTime - startTime) * 1.0E-9;
  }

  /**
   * 問題を計算します．
   * 
   * @param t 時間
   * @param isReadingTolerance トレランスを読み込む場合
   * @param isPrintingSolution ソリューションを出力する場合
   */
  protected abstract void solve(final double[] t, boolean isReadingTolerance, boolean isPrintingSolution);

  @Override
  public void setAbsoluteTolerance(double[] absoluteTolerance) {

    // The array setters store the given array without copying it and switch to per-component
    // tolerances; a scalar tolerance of the other kind is first spread over every component.
    if (!this.tolvec) {
      Arrays.fill(this.rtol, this.rtol[0]);
    }
    this.atol = absoluteTolerance;
    this.tolvec = true;
  }

  @Override
  public void setRelativeTolerance(double[] relativeTolerance) {

    if (!this.tolvec) {
      Arrays.fill(this.atol, this.atol[0]);
    }
    this.rtol = relativeTolerance;
    this.tolvec = true;
  }

  @Override
  public void setAbsoluteTolerance(double absoluteTolerance) {

    // The scalar setters write element 0 of the existing array, which must already be allocated,
    // and switch back to scalar mode.
    this.atol[0] = absoluteTolerance;
    this.tolvec = false;
  }

  @Override
  public void setRelativeTolerance(double relativeTolerance) {

    this.rtol[0] = relativeTolerance;
    this.tolvec = false;
  }

  @Override
  public void setInitialStepSize(double initialStepSize) {

    this.h0 = initialStepSize;
  }

  @Override
  public void setSolutionMax(double solutionMax) {

    this.solmax = solutionMax;
  }

  @Override
  public double[][] getSolution() {

    // Returns the internal array; it is null before the first solve.
    return this.ty;
  }

  @Override
  public double getCPUtime() {

    return this.cpuTime;
  }

}
