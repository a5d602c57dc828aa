package org.obvotec.nfc.matrix;

/**
 * Stand-in for the simulation framework's matrix adapter: only the member this library calls.
 */
public class DoubleMatrixAdapter {

  /**
   * @return the backing array itself, not a copy
   */
  public static double[][] getElements(DoubleMatrix matrix) {
    return matrix.elements;
  }
}
