package org.obvotec.daej.doublePrecision;

import java.io.IOException;

import org.obvotec.daej.adapter.SolutionExporter;
import org.obvotec.nfc.matrix.DoubleMatrix;

/**
 * DAE 微分代数方程式のソルバが実装すべきインターフェースです。
 */
public interface DoubleDaejDifferentialAlgebraicEquationSolver {

  /**
   * {@link #solve(DoubleMatrix)} を用いて解を計算します。
   * 
   * @param timeSpan 数値計算領域
   * @throws IOException 問題データ生成または出力に失敗した場合
   */
  void run(DoubleMatrix timeSpan) throws IOException;

  /**
   * 解を計算します。
   * 
   * @param t 数値計算領域
   */
  void solve(DoubleMatrix t);

  /**
   * 絶対許容誤差をセットします。
   * 
   * @param atol 絶対許容誤差
   */
  void setAbsoluteTolerance(DoubleMatrix atol);

  /**
   * 相対許容誤差をセットします。
   * 
   * @param rtol 相対許容誤差
   */
  void setRelativeTolerance(DoubleMatrix rtol);

  /**
   * デフォルト絶対許容誤差をセットします。
   * 
   * @param atol 絶対許容誤差
   */
  void setAbsoluteTolerance(double atol);

  /**
   * デフォルト相対許容誤差をセットします。
   * 
   * @param rtol 相対許容誤差
   */
  void setRelativeTolerance(double rtol);

  /**
   * 初期刻み幅を設定します。
   * 
   * @param h0 初期刻み幅
   */
  void setInitialStepSize(double h0);
  
  /**
   * 解の最大値を設定します。
   * 
   * @param solmax 解の最大値
   */
  void setSolutionMax(double solmax);
  
  /**
   * {@link #solve(DoubleMatrix)} による解を返します。
   * 
   * {@link #solve(DoubleMatrix)} が事前に呼び出されていなければ返り値は無効になります。
   * 
   * @return 解
   */
  DoubleMatrix getSolution();

  /**
   * {@link #solve(DoubleMatrix)} でかかった時間を返します。
   * 
   * @return 所要時間
   */
  double getCPUtime();
  
  /**
   * {@link #solve(DoubleMatrix)} による解が領域指定されたときに続いて呼ばれるメソッドをセットします。
   * 
   * @param exporter メソッド
   */
  void setSolutionExporter(SolutionExporter exporter);
}
