package org.obvotec.daej.adapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.obvotec.nfc.matrix.DoubleMatrix;
import org.obvotec.nfc.ode.DifferentialSystem;
import org.obvotec.nfc.ode.EquationSolver;
import org.obvotec.nfc.ode.SolverStopException;

/**
 * Collects each exported point [t, x1, ..., xn] and turns the points into the columns of a matrix
 * on close().
 */
public class SolutionExporter {

  private DifferentialSystem system;
  private String dataSeparator = " ";
  private List<double[]>txs = new ArrayList<double[]>();
  private DoubleMatrix solution;

  public SolutionExporter(DifferentialSystem system) {
    this.system = system;
    // Trial mode stays on between exports. It is switched off only around each inputOutputEquation
    // call, and close() leaves it off.
    EquationSolver.setTrial(true);
  }
  
  public void setDataSeparator(String dataSeparator) {
    this.dataSeparator = dataSeparator;
  }

  public void export(double[] tx) {
    try {
      // The caller's array is stored itself, so later changes to it show up in the collected rows.
      txs.add(tx);
      
      double t = tx[0];
      // Element 0 is the time and the rest is the state. For example, {0.5, 1, 2} gives t = 0.5
      // and x built from {1, 2}.
      DoubleMatrix x = new DoubleMatrix(Arrays.copyOfRange(tx, 1, tx.length)).transpose();
      EquationSolver.setTrial(false);
      system.inputOutputEquation(t, x);
      EquationSolver.setTrial(true);
    } catch (SolverStopException e) {
      throw new RuntimeException(e);
    }
  }

  public void close() {
    // Each point becomes a column [t, x1, ..., xn] of the width of the first point, so row 1
    // holds the times. With no points, the result is a 0 by 0 matrix.
    final int dataSize = this.txs.size() == 0 ? 0 : this.txs.get(0).length;
    final double[][] matrixData = new double[dataSize][this.txs.size()];
    
    for (int i = 0; i < this.txs.size(); i++) {
      for (int j = 0; j < dataSize; j++) {
        matrixData[j][i] = this.txs.get(i)[j];
      }
    }
    
    this.solution = new DoubleMatrix(matrixData);
    
    EquationSolver.setTrial(false);
  }
  
  /**
   * 求解結果の時刻ベクトルを返します。
   * 
   * @return 時刻ベクトル
   */
  public DoubleMatrix getTimeSeries() {
    return (DoubleMatrix) this.solution.getRowVector(1);
  }
  
  /**
   * 求解結果のソリューションを返します。
   * 
   * @return ソリューション
   */
  public DoubleMatrix getSolution() {
    return (DoubleMatrix) this.solution.getRowVectors(2, this.solution.getRowSize());
  }

  public String getDataString() {
    String result = "";

    for (double[] tx : txs) {
      // Each value is left-aligned and padded to 23 characters; each point ends its own line.
      result += String.format("%-23s", tx[0]);
      for (int i = 1; i < tx.length; i++) {
        result = String.format(result + this.dataSeparator + "%-23s", tx[i]);
      }
      result += "\n";
    }

    return result;
  }
}
