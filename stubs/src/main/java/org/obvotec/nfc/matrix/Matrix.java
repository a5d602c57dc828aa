package org.obvotec.nfc.matrix;

/**
 * Stand-in for the simulation framework's matrix type: only the members this library calls.
 * Indices are 1-based.
 */
public interface Matrix {

  /**
   * @return the number of rows
   */
  int getRowSize();

  /**
   * @return the number of elements
   */
  int length();

  /**
   * @param from first element (1-based) of this vector
   * @param to last element
   * @return the elements from..to as a vector of this vector's orientation
   */
  Matrix getSubVector(int from, int to);
}
