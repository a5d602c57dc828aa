package org.obvotec.daej.doublePrecision;

import org.obvotec.nfc.matrix.DoubleMatrix;

/**
 * DAE 微分代数方程式が実装すべきインターフェースです。
 */
public interface DoubleDaejDifferentialAlgebraicEquation {

  /**
   * 初期値を設定します。
   *
   * @param neqn
   * @param t
   * @param Y
   * @param Dy
   * @param consis
   */
  public void init(int neqn, double t, DoubleMatrix Y, DoubleMatrix Dy, boolean[] consis);



  /**
   * 評価メソッド
   *
   * @param n
   * @param t
   * @param Y
   * @param Yp
   * @param F
   * @param ierr
   * @param RPAR
   * @param ipar
   */
  public void feval(int n, double t, DoubleMatrix Y, DoubleMatrix Yp,
      DoubleMatrix F, int[] ierr, DoubleMatrix RPAR, int[] ipar);

  /**
   * 評価メソッド
   *
   * @param ldfy
   * @param n
   * @param x
   * @param Y
   * @param Yp
   * @param DFY
   * @param ierr
   * @param RPAR
   * @param ipar
   */
  public void jeval(int ldfy, int n, double x, DoubleMatrix Y, DoubleMatrix Yp,
      DoubleMatrix DFY, int[] ierr, DoubleMatrix RPAR, int[] ipar);

  /**
   * 評価メソッド
   *
   * @param lmas
   * @param n
   * @param x
   * @param Y
   * @param Yp
   * @param AM
   * @param ierr
   * @param RPAR
   * @param ipar
   */
  public void meval(int lmas, int n, double x, DoubleMatrix Y, DoubleMatrix Yp,
      DoubleMatrix AM, int[] ierr, DoubleMatrix RPAR, int[] ipar);

  /**
   * 許容誤差を設定します。
   * 
   * @param neqn
   * @param rtol
   * @param atol
   * @param tolflag
   */
  public void setTolerances(int neqn, double[] rtol, double[] atol, boolean[] tolflag);

  /**
   * predefined problem data
   */
  public int getPidate();
  public String getFullnm();
  public String getProblm();
  /**
   * DoubleBimdd accepts "ODE" or "DAE"; "IDE" and any other value throw.
   */
  public String getType();
  /**
   * DoubleBimdd sizes its state arrays by this number and can pass at most 400 through ipar.
   */
  public int getNumberOfEquation();
  /**
   * In DoubleBimdd, true selects ijac = 0 and false selects ijac = 1.
   */
  public boolean isNumjac();
  public boolean isNummas();
  /**
   * One entry per equation, each from 0 to 3, in nondecreasing order.
   */
  public int[] getInd();
  /**
   * Passed to bimd unchanged.
   */
  public int getMljac();
  public int getMujac();  
  public int getMlmas();
  public int getMumas();
  /**
   * DoubleBimdd integrates ndisc + 1 intervals, so the time points must number at least ndisc + 2.
   */
  public int getNdisc();

}
