package org.obvotec.daej.ivps;

/**
 * This class represents common data by 'radcom.i'.
 * 
 */
public class RadauCommon {

  /**
   * All fields are public and mutable. Code holding the same instance shares every value, and a
   * new instance starts from zeros.
   */
  public int mle;

  /**
   * @uml.property name="mue"
   */
  public int mue;

  /**
   * @uml.property name="mbjac"
   */
  public int mbjac;

  /**
   * @uml.property name="mbb"
   */
  public int mbb;

  /**
   * @uml.property name="mdiag"
   */
  public int mdiag;

  /**
   * @uml.property name="mdiff"
   */
  public int mdiff;

  /**
   * @uml.property name="mbdiag"
   */
  public int mbdiag;

  /**
   * @uml.property name="nN"
   */
  public int nn;

  /**
   * @uml.property name="nN2"
   */
  public int nn2;

  /**
   * @uml.property name="nN3"
   */
  public int nn3;

  /**
   * @uml.property name="nN4"
   */
  public int nn4;

  /**
   * @uml.property name="xsol"
   */
  public double xsol;

  /**
   * @uml.property name="hsol"
   */
  public double hsol;

  /**
   * @uml.property name="c2m1"
   */
  public double c2m1;

  /**
   * @uml.property name="c1m1"
   */
  public double c1m1;

  /**
   * Creates radau common.
   */
  public RadauCommon() {
    // These assignments repeat Java's default values. Creating a new instance is the only reset
    // provided.
    this.mle = 0;
    this.mue = 0;
    this.mbjac = 0;
    this.mbb = 0;
    this.mdiag = 0;
    this.mdiff = 0;
    this.mbdiag = 0;
    this.nn = 0;
    this.nn2 = 0;
    this.nn3 = 0;
    this.nn4 = 0;
    this.xsol = 0;
    this.hsol = 0;
    this.c2m1 = 0;
    this.c1m1 = 0;
  }
}
