/*
 * Holds the description of one test problem, which solver drivers read through the getters: type,
 * size, Jacobian and mass-matrix band widths, index vector and number of intervals. Subclasses
 * fill the protected fields, and each getter returns its field unchanged. getInd returns the
 * stored array itself, not a copy.
 */
package org.obvotec.daej.ivps;

/**
 * DAEの問題を定義する抽象クラスです．
 */
public abstract class AbstractIvpsDifferentialAlgebraicEquation implements IvpsDaejDifferentialAlgebraicEquation{

  /**
   * The same fixed value for every problem; drivers pass it twice to chkdat.
   */
  private int pidate = 19970704;

  protected String fullnm;

  protected String problm;

  protected String type;

  protected int numberOfEquation;

  protected boolean numjac;

  protected int mljac;

  protected int mujac;

  protected boolean nummas;

  protected int mlmas;

  protected int mumas;

  /**
   * One entry per equation; the drivers accept only 0 to 3, in nondecreasing order, for DAE
   * problems.
   */
  protected int[] ind;

  /**
   * Drivers integrate ndisc+1 intervals, so the time array must hold ndisc+2 points.
   */
  protected int ndisc;

  @Override
  public int getPidate() {
    return this.pidate;
  }

  @Override
  public String getFullnm() {
    return this.fullnm;
  }

  @Override
  public String getProblm() {
    return this.problm;
  }

  @Override
  public String getType() {
    return this.type;
  }

  @Override
  public int getNumberOfEquation() {
    return this.numberOfEquation;
  }

  @Override
  public boolean isNumjac() {
    return this.numjac;
  }

  @Override
  public boolean isNummas() {
    return this.nummas;
  }

  @Override
  public int getMlmas() {
    return this.mlmas;
  }

  @Override
  public int getMumas() {
    return this.mumas;
  }

  @Override
  public int[] getInd() {
    return this.ind;
  }

  @Override
  public int getMljac() {
    return this.mljac;
  }

  @Override
  public int getMujac() {
    return this.mujac;
  }

  @Override
  public int getNdisc() {
    return this.ndisc;
  }

}
