/*
 * Shared base of the solvers: it stores the problem, the tolerances, the step settings and the
 * result matrix, and turns the matrix-typed public calls into the array form that a subclass's
 * protected solve works on. solve(DoubleMatrix) takes the time points, sizes ty and hands over;
 * run only forwards to solve. The tolvec flag records whether atol and rtol hold full vectors or
 * only a scalar in entry 0, and each setter keeps that state consistent.
 */
package org.obvotec.daej.doublePrecision;

import java.util.Arrays;

import org.obvotec.daej.adapter.SolutionExporter;
import org.obvotec.daej.ivps.Report;
import org.obvotec.nfc.matrix.DoubleMatrix;
import org.obvotec.nfc.matrix.DoubleMatrixAdapter;

/**
 * DAE 微分代数方程式ソルバが継承する抽象クラスです。
 */
public abstract class AbstractDoubleDaejDifferentialAlgebraicEquationSolver implements DoubleDaejDifferentialAlgebraicEquationSolver {
  protected DoubleDaejDifferentialAlgebraicEquation problem;
  protected SolutionExporter exporter;
  protected Report reporter = new Report();
  protected double[] time;
  protected double[] atol;
  protected double[] rtol;
  /**
   * Rows are 1-based: row 1 holds the times and rows 2 to neqn + 1 the solution, one column per
   * time point; it stays null until the first solve.
   */
  protected DoubleMatrix ty;

  /**
   * False means only entry 0 of atol and rtol counts; true means each entry applies to its own
   * component.
   */
  protected boolean tolvec = false;
  protected double h0 = 0.0;
  protected double solmax = 0.0;
  protected double cpuTime = 0.0;

  protected String solver;
  protected String driver;

  /**
   * {@inheritDoc}
   */
  @Override
  public void run(DoubleMatrix timeSpan) {
    solve(timeSpan);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void solve(DoubleMatrix t) {
    // Only the first row is read; with time points [0, 1, 2], ty becomes (neqn + 1) by 3.
    final double[] timeValues = DoubleMatrixAdapter.getElements(t)[0];

    final int neqn = this.problem.getNumberOfEquation();

    this.time = timeValues;
    this.ty = new DoubleMatrix(neqn + 1, timeValues.length);

    solve(this.time, false, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setAbsoluteTolerance(DoubleMatrix AbsoluteTolerance) {
    // Replaces the whole array with the first row of the matrix. DoubleBimdd reads entries up to
    // neqn - 1. A scalar relative tolerance set before is first spread over every component.
    final double[] absoluteTolerance = DoubleMatrixAdapter.getElements(AbsoluteTolerance)[0];

    if (!this.tolvec) {
      Arrays.fill(this.rtol, this.rtol[0]);
    }
    this.atol = absoluteTolerance;
    this.tolvec = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRelativeTolerance(DoubleMatrix RelativeTolerance) {
    final double[] relativeTolerance = DoubleMatrixAdapter.getElements(RelativeTolerance)[0];

    // The same rule applies as for absolute tolerance: a scalar atol in entry 0 is first copied
    // into every entry, so both arrays become full vectors.
    if (!this.tolvec) {
      Arrays.fill(this.atol, this.atol[0]);
    }
    this.rtol = relativeTolerance;
    this.tolvec = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setAbsoluteTolerance(double absoluteTolerance) {
    // Only entry 0 changes; the other entries keep stale values until a vector setter spreads this
    // one.
    this.atol[0] = absoluteTolerance;
    this.tolvec = false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRelativeTolerance(double relativeTolerance) {
    this.rtol[0] = relativeTolerance;
    this.tolvec = false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setInitialStepSize(double initialStepSize) {
    this.h0 = initialStepSize;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setSolutionMax(double solutionMax) {
    this.solmax = solutionMax;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DoubleMatrix getSolution() {
    return this.ty;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getCPUtime() {
    return this.cpuTime;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSolutionExporter(SolutionExporter exporter) {
    this.exporter = exporter;
  }

  /**
   * Gets the array stored in time and fills ty; solve(DoubleMatrix) always passes false for both
   * flags.
   */
  protected abstract void solve(double[] t, boolean isReadingTolerance, boolean isPrintingSolution);
}
