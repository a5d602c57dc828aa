package org.obvotec.daej.ivps;

/**
 * IworkForDassl.
 * 
 * <h3>MEMO</h3> Java can not pass argument by reference. In order to pass integer argument by
 * reference, arrayed value is wrapped by the entity.
 * 
 */
public class IworkForDassl {

  /**
   * ml
   */
  public int[] ml;

  /**
   * mu
   */
  public int[] mu;

  /**
   * mxord
   */
  public int[] mxord;

  /**
   * mtype
   */
  public int[] mtype;

  /**
   * jcalc
   */
  public int[] jcalc;

  /**
   * phase
   */
  public int[] phase;

  /**
   * k
   */
  public int[] k;

  /**
   * kold
   */
  public int[] kold;

  /**
   * ns
   */
  public int[] ns;

  /**
   * nstl
   */
  public int[] nstl;

  /**
   * nst
   */
  public int[] nst;

  /**
   * nre
   */
  public int[] nre;

  /**
   * nje
   */
  public int[] nje;

  /**
   * etf
   */
  public int[] etf;

  /**
   * ctf
   */
  public int[] ctf;

  /**
   * npd
   */
  public int[] npd;

  /**
   * pivot
   */
  public int[] ipvt;

  /**
   * Creates the instance with neqn.
   * 
   * @param neqn is the number of equation.
   */
  public IworkForDassl(int neqn) {
    // Every counter and setting starts at 0. The one-element arrays let ddassl write values back
    // that this driver reads after each call.
    this.ml = new int[1];
    this.mu = new int[1];
    this.mxord = new int[1];
    this.mtype = new int[1];
    this.jcalc = new int[1];
    this.phase = new int[1];
    this.k = new int[1];
    this.kold = new int[1];
    this.ns = new int[1];
    this.nstl = new int[1];
    this.nst = new int[1];
    this.nre = new int[1];
    this.nje = new int[1];
    this.etf = new int[1];
    this.ctf = new int[1];
    // npd holds five entries, unlike the single-entry fields.
    this.npd = new int[5];
    // One pivot index per equation, so this array's length tracks neqn.
    this.ipvt = new int[neqn];
  }
}
