/*
 * Holds the fixed data of a test problem in protected fields that a subclass fills in, and returns
 * them through the interface's getters. The getters only read, so each value is whatever the
 * subclass wrote, or zero, false or null if it wrote nothing. DoubleBimdd reads the type, index
 * array, band widths and discontinuity count from here before it integrates.
 */
package org.obvotec.daej.doublePrecision;

/**
 * DAE 微分代数方程式が継承する抽象クラスです。
 */
public abstract class AbstractDoubleDaejDifferentialAlgebraicEquation implements DoubleDaejDifferentialAlgebraicEquation {

  /**
   * Private and without a setter, so getPidate returns this same value for every subclass.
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
   * One index per equation; for a DAE, DoubleBimdd accepts only 0 to 3, in non-decreasing order.
   */
  protected int[] ind;
  /**
   * DoubleBimdd integrates ndisc + 1 intervals, so its time array needs at least ndisc + 2 points.
   */
  protected int ndisc;
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getPidate() {
    return this.pidate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFullnm() {
    return this.fullnm;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getProblm() {
    return this.problm;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType() {
    return this.type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getNumberOfEquation() {
    return this.numberOfEquation;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isNumjac() {
    return this.numjac;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isNummas() {
    return this.nummas;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMlmas() {
    return this.mlmas;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMumas() {
    return this.mumas;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int[] getInd() {
    // Returns the field's own array, so a caller's changes show in this object.
    return this.ind;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMljac() {
    return this.mljac;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMujac() {
    return this.mujac;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getNdisc() {
    return this.ndisc;
  }
}
