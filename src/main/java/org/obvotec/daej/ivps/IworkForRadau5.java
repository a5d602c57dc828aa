/*
 * Holds solver settings and counters as one-element int arrays, so that values written by one
 * method are visible to every holder of the same object, since Java passes ints only by value. The
 * RADAU5 driver sets iw2, counts variables by index class into iw5 to iw7, and after each interval
 * reads nfcn to nsol and finally overwrites them with the totals.
 */
package org.obvotec.daej.ivps;

/**
 * IworkForRadau5
 * 
 */
public class IworkForRadau5 {

  /**
   * iw1
   */
  public int[] iw1;

  /**
   * iw2
   */
  public int[] iw2;

  /**
   * iw3
   */
  public int[] iw3;

  /**
   * iw4
   */
  public int[] iw4;

  /**
   * iw5
   */
  public int[] iw5;

  /**
   * iw6
   */
  public int[] iw6;

  /**
   * iw7
   */
  public int[] iw7;

  /**
   * iw8
   */
  public int[] iw8;

  /**
   * iw9
   */
  public int[] iw9;

  /**
   * iw10
   */
  public int[] iw10;

  /**
   * iw11
   */
  public int[] iw11;

  /**
   * iw12
   */
  public int[] iw12;

  /**
   * iw13
   */
  public int[] iw13;

  /**
   * nfcn
   */
  public int[] nfcn;

  /**
   * njac
   */
  public int[] njac;

  /**
   * nstep
   */
  public int[] nstep;

  /**
   * naccpt
   */
  public int[] naccpt;

  /**
   * nrejct
   */
  public int[] nrejct;

  /**
   * ndec
   */
  public int[] ndec;

  /**
   * nsol
   */
  public int[] nsol;

  /**
   * ieip1
   */
  public int[] ieip1;

  /**
   * ieip2
   */
  public int[] ieip2;

  /**
   * ieiph
   */
  public int[] ieiph;

  /**
   * Create the instance with n.
   * 
   * @param n
   */
  public IworkForRadau5(int n) {
    // Each one-element array starts at zero, so the driver can increment iw5 to iw7 without
    // resetting them first.
    this.iw1 = new int[1];
    this.iw2 = new int[1];
    this.iw3 = new int[1];
    this.iw4 = new int[1];
    this.iw5 = new int[1];
    this.iw6 = new int[1];
    this.iw7 = new int[1];
    this.iw8 = new int[1];
    this.iw9 = new int[1];
    this.iw10 = new int[1];
    this.iw11 = new int[1];
    this.iw12 = new int[1];
    this.iw13 = new int[1];
    this.nfcn = new int[1];
    this.njac = new int[1];
    this.nstep = new int[1];
    this.naccpt = new int[1];
    this.nrejct = new int[1];
    this.ndec = new int[1];
    this.nsol = new int[1];
    // iw9[0] is still zero here, so each of these three arrays has length n.
    this.ieip1 = new int[n - this.iw9[0]];
    this.ieip2 = new int[n - this.iw9[0]];
    this.ieiph = new int[n - this.iw9[0]];
  }
}
