/*
 * Declares what a problem supplies to the solvers: initial y, dy and a boolean array, the residual
 * or right-hand side, the Jacobian, the mass matrix and tolerances, plus getters that describe the
 * problem and its structure. The five methods before the getters are void, so their results can
 * only come back through their array parameters.
 */
package org.obvotec.daej.ivps;

/**
 * DAE 微分代数方程式が実装すべきインターフェースです（double 配列版）。
 */
public interface IvpsDaejDifferentialAlgebraicEquation {

  /**
   * 初期値を設定します。
   */
  public void init(int neqn, double t, double[] y, double[] dy, boolean[] consis);

  /**
   * 右辺または残差を評価します。
   */
  public void feval(int n, double t, double[] y, double[] yp, double[] f, int[] ierr, double[] rpar, int[] ipar);

  /**
   * ヤコビアンを評価します。
   */
  public void jeval(int ldfy, int n, double x, double[] y, double[] yp, double[][] dfy, int[] ierr, double[] rpar, int[] ipar);

  /**
   * 質量行列を評価します。
   */
  public void meval(int lmas, int n, double x, double[] y, double[] yp, double[][] am, int[] ierr, double[] rpar, int[] ipar);

  /**
   * 許容誤差を設定します。
   */
  public void setTolerances(int neqn, double[] rtol, double[] atol, boolean[] tolflag);

  public int getPidate();
  public String getFullnm();
  public String getProblm();
  public String getType();
  public int getNumberOfEquation();
  public boolean isNumjac();
  public boolean isNummas();
  public int[] getInd();
  public int getMljac();
  public int getMujac();
  public int getMlmas();
  public int getMumas();
  public int getNdisc();

}
