package org.obvotec.daej.ivps;

/**
 * RworkForDassl: the real work of DASSL, in the style of {@link IworkForDassl}.
 */
public class RworkForDassl {

  /**
   * tstop
   */
  public double[] tstop;

  /**
   * tn
   */
  public double[] tn;

  /**
   * Creates the instance with neqn and maxord.
   * 
   * @param neqn is the number of equation.
   * @param maxord is the maximum order.
   */
  public RworkForDassl(int neqn, int maxord) {
    this.tstop = new double[1];
    this.tn = new double[1];
  }
}
