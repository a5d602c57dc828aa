package org.obvotec.nfc.ode;

import org.obvotec.nfc.matrix.Matrix;

/**
 * Stand-in for the simulation framework's adaptive solver base: the tolerances and initial step
 * the adapters read, and the results they set for the caller.
 */
public abstract class DifferentialEquationAutoSolver {

  private double absoluteTolerance = 1.0E-6;
  private double relativeTolerance = 1.0E-6;
  private double initialStepSize = 1.0E-6;
  private Matrix timeSeries;
  private Matrix differentialSolution;

  /**
   * This stand-in has no stop request to clear.
   */
  public void resetStopper() {
  }

  public double getAbsoluteTolerance() {
    return this.absoluteTolerance;
  }

  public void setAbsoluteTolerance(double absoluteTolerance) {
    this.absoluteTolerance = absoluteTolerance;
  }

  public double getRelativeTolerance() {
    return this.relativeTolerance;
  }

  public void setRelativeTolerance(double relativeTolerance) {
    this.relativeTolerance = relativeTolerance;
  }

  public double getInitialStepSize() {
    return this.initialStepSize;
  }

  public void setInitialStepSize(double initialStepSize) {
    this.initialStepSize = initialStepSize;
  }

  public Matrix getTimeSeries() {
    return this.timeSeries;
  }

  public void setTimeSeries(Matrix timeSeries) {
    this.timeSeries = timeSeries;
  }

  public Matrix getDifferentialSolution() {
    return this.differentialSolution;
  }

  public void setDifferentialSolution(Matrix differentialSolution) {
    this.differentialSolution = differentialSolution;
  }
}
