package org.obvotec.nfc.matrix;

/**
 * Stand-in for the simulation framework's real matrix: only the members this library calls.
 * Indices are 1-based. The array constructors share the given storage, so the drivers and the
 * problems see each other's writes.
 */
public class DoubleMatrix implements Matrix {

  final double[][] elements;

  public DoubleMatrix(int rowSize, int columnSize) {
    this.elements = new double[rowSize][columnSize];
  }

  /**
   * A 1 x n row that shares the array.
   */
  public DoubleMatrix(double[] elements) {
    this.elements = new double[][] {elements};
  }

  /**
   * A matrix that shares the rows.
   */
  public DoubleMatrix(double[][] elements) {
    this.elements = elements;
  }

  public void setElement(int row, int column, double value) {
    this.elements[row - 1][column - 1] = value;
  }

  public double getDoubleElement(int row, int column) {
    return this.elements[row - 1][column - 1];
  }

  @Override
  public int getRowSize() {
    return this.elements.length;
  }

  public int getColumnSize() {
    return this.elements.length == 0 ? 0 : this.elements[0].length;
  }

  @Override
  public int length() {
    return getRowSize() * getColumnSize();
  }

  public DoubleMatrix transpose() {
    final DoubleMatrix ans = new DoubleMatrix(getColumnSize(), getRowSize());
    for (int i = 0; i < getRowSize(); i++) {
      for (int j = 0; j < getColumnSize(); j++) {
        ans.elements[j][i] = this.elements[i][j];
      }
    }
    return ans;
  }

  public Matrix getRowVector(int row) {
    return getRowVectors(row, row);
  }

  /**
   * @return a copy of the rows from..to
   */
  public Matrix getRowVectors(int from, int to) {
    final double[][] rows = new double[Math.max(0, to - from + 1)][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = this.elements[from - 1 + i].clone();
    }
    return new DoubleMatrix(rows);
  }

  @Override
  public Matrix getSubVector(int from, int to) {
    final int count = Math.max(0, to - from + 1);
    final boolean row = getRowSize() == 1;
    final DoubleMatrix ans = row ? new DoubleMatrix(1, count) : new DoubleMatrix(count, 1);
    for (int k = 0; k < count; k++) {
      ans.elements[row ? 0 : k][row ? k : 0] = row ? this.elements[0][from - 1 + k] : this.elements[from - 1 + k][0];
    }
    return ans;
  }

  /**
   * Writes the elements of a matrix of the same size into this matrix's own storage.
   */
  public void copy(Matrix source) {
    final double[][] from = ((DoubleMatrix) source).elements;
    for (int i = 0; i < from.length; i++) {
      System.arraycopy(from[i], 0, this.elements[i], 0, from[i].length);
    }
  }
}
