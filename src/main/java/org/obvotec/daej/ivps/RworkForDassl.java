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
   * step size for the next step
   */
  public double[] h;

  /**
   * cj, cjold: leading coefficient now and at the last iteration matrix
   */
  public double[] cj;

  public double[] cjold;

  /**
   * step size of the last successful step
   */
  public double[] hold;

  /**
   * convergence factor of the corrector
   */
  public double[] s;

  /**
   * alpha, beta, gamma, psi, sigma: step coefficients (maxord + 1 each)
   */
  public double[] alpha;

  public double[] beta;

  public double[] gamma;

  public double[] psi;

  public double[] sigma;

  /**
   * delta, e, wt: residual, accumulated correction and error weights
   */
  public double[] delta;

  public double[] e;

  public double[] wt;

  /**
   * phi[j]: the j-th modified divided difference
   */
  public double[][] phi;

  /**
   * factored iteration matrix
   */
  public double[][] wm;

  /**
   * Creates the instance with neqn and maxord.
   * 
   * @param neqn is the number of equation.
   * @param maxord is the maximum order.
   */
  public RworkForDassl(int neqn, int maxord) {
    this.tstop = new double[1];
    this.tn = new double[1];
    this.h = new double[1];
    this.cj = new double[1];
    this.cjold = new double[1];
    this.hold = new double[1];
    this.s = new double[1];
    this.alpha = new double[maxord + 1];
    this.beta = new double[maxord + 1];
    this.gamma = new double[maxord + 1];
    this.psi = new double[maxord + 1];
    this.sigma = new double[maxord + 1];
    this.delta = new double[neqn];
    this.e = new double[neqn];
    this.wt = new double[neqn];
    this.phi = new double[maxord + 1][neqn];
  }
}
