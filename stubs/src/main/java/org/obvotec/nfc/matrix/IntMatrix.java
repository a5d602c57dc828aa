package org.obvotec.nfc.matrix;

/**
 * Stand-in for the simulation framework's integer vector: only the members this library and its
 * callers use. Indices are 1-based.
 */
public class IntMatrix {

  private final int[] elements;

  public IntMatrix(int[] elements) {
    this.elements = elements;
  }

  /**
   * @throws ArrayIndexOutOfBoundsException if index is out of range
   */
  public int getIntElement(int index) {
    return this.elements[index - 1];
  }
}
