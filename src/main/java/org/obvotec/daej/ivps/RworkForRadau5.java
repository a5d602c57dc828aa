package org.obvotec.daej.ivps;

/**
 * RworkForRadau5: the real work of RADAU5, in the style of {@link IworkForRadau5}. work1..work9
 * are WORK(1..9) (0 selects the default): uround, safe, thet, fnewt, quot1, quot2, hmax and the
 * lower and upper bounds of hnew/hold.
 */
public class RworkForRadau5 {

  public double[] work1 = new double[1], work2 = new double[1], work3 = new double[1], work4 = new double[1], work5 = new double[1],
      work6 = new double[1], work7 = new double[1], work8 = new double[1], work9 = new double[1];

  /**
   * Stage increments z1..z3, transformed stages f1..f3, y0 = f(x, y), scal and the dense-output
   * coefficients cont (4n).
   */
  public double[] z1, z2, z3, f1, f2, f3, y0, scal, cont;

  /**
   * Create the instance with n.
   * 
   * @param n
   */
  public RworkForRadau5(int n) {
    this.z1 = new double[n];
    this.z2 = new double[n];
    this.z3 = new double[n];
    this.f1 = new double[n];
    this.f2 = new double[n];
    this.f3 = new double[n];
    this.y0 = new double[n];
    this.scal = new double[n];
    this.cont = new double[4 * n];
  }
}
