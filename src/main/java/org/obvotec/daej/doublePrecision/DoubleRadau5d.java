/*
 * Solves one test problem with the RADAU5 integrator, one interval at a time between consecutive
 * entries of t. solve checks the problem's type and index vector, sets up tolerances and band
 * widths, and gets the initial state from problem.init. It then calls DoubleRadau5.radau5 once for
 * each interval from t[i] to t[i+1], passing this object as the callback receiver, and stores each
 * end state in ty. odef, odejac, daef, daejac and daemas wrap the raw arrays in DoubleMatrix,
 * forward them to the problem's feval, jeval or meval, and turn a nonzero ierr into a
 * RuntimeException. At the end, the counters in infoForRadau5 hold totals for all intervals.
 */
package org.obvotec.daej.doublePrecision;

import org.obvotec.daej.ivps.IworkForRadau5;
import org.obvotec.daej.ivps.RworkForRadau5;
import org.obvotec.nfc.matrix.DoubleMatrix;

/**
 * RADAU5を呼び出すtest_daeのドライバです．
 */
public class DoubleRadau5d extends AbstractDoubleDaejDifferentialAlgebraicEquationSolver{
  /**
   * Integer information area shared with radau5 across every interval of one solve; a new one is
   * created at the start of each solve.
   */
  private IworkForRadau5 infoForRadau5;

  /**
   * {@link DoubleRadau5d}を構築します．
   * @param problem １つの問題
   */
  public DoubleRadau5d(DoubleDaejDifferentialAlgebraicEquation problem) {
    this.problem = problem;
    final int neqn = problem.getNumberOfEquation();
    this.rtol = new double[neqn];
    this.atol = new double[neqn];
    // Only slot 0 is set: while tolvec is false the scalar tolerance lives in element 0, and the
    // base class's array setters spread it over all components when switching to vector form.
    this.rtol[0] = 1.0e-6;
    this.atol[0] = 1.0e-6;
    this.h0 = 1.0e-6;
    this.solver = "RADAU5";
    this.driver = "radau5d";
  }
  
  /**
   * 問題を解きます．
   */
  @Override
  protected final void solve(double[] t, boolean rflag, boolean solflag) {

    final int neqn = this.problem.getNumberOfEquation();
    final String type = this.problem.getType();
    final boolean numjac = this.problem.isNumjac();
    final int[] ind = this.problem.getInd();
    final int[] mljac = new int[1];
    final int[] mujac = new int[1];
    final int[] mumas = new int[1];
    mljac[0] = this.problem.getMljac();
    mujac[0] = this.problem.getMujac();
    mumas[0] = this.problem.getMumas();
    final int mlmas = this.problem.getMlmas();
    final int ndisc = this.problem.getNdisc();

    /* Radau5のパラメータの設定 */
    final int md = 400;
    // With md = 400 these give lwork = 4*160000 + 4800 + 20 = 644820 and liwork = 3*400 + 20 =
    // 1220, independent of neqn.
    final int lwork = 4 * md * md + 12 * md + 20;
    final int liwork = 3 * md + 20;

    /* その他 */
    final double[] y = new double[neqn];
    final DoubleMatrix Y = new DoubleMatrix(y);
    final double[] dy = new double[neqn];
    final DoubleMatrix Dy = new DoubleMatrix(dy);
    // Slot 0 holds neqn and slots 1..neqn hold the indices 1..neqn.
    final int[] ipar = new int[neqn + 1];
    final double[] rpar = new double[1];

    int iout;

    this.infoForRadau5 = new IworkForRadau5(neqn);

    final RworkForRadau5 work = new RworkForRadau5(neqn);

    /* 問題の設定とパラメータ設定 */
    this.infoForRadau5.iw2[0] = 1000000;

    iout = 1;

    /* 入力チェック */
    this.reporter.chkdat(this.driver, this.solver, this.problem.getPidate(), this.problem.getPidate());

    int imas;
    // The problem type picks imas: 0 for ODE and 1 for DAE; IDE and any unknown type throw before
    // any solver state is built.
    if (type.equals("IDE")) {

      throw new RuntimeException("RADAU5D: ERROR: RADAU5 can not solve IDEs");

    } else if (type.equals("ODE")) {

      imas = 0;

    } else if (type.equals("DAE")) {

      imas = 1;
      // Counts variables by index into iw5 (index 0 or 1), iw6 (index 2) and iw7 (index 3); for
      // ind = {1,1,2,3} this gives 2, 1 and 1. Any other index value throws.
      for (int i = 1; i <= neqn; i++) {
        if ((ind[i - 1] == 0) || (ind[i - 1] == 1)) {
          this.infoForRadau5.iw5[0] = this.infoForRadau5.iw5[0] + 1;
        } else if (ind[i - 1] == 2) {
          this.infoForRadau5.iw6[0] = this.infoForRadau5.iw6[0] + 1;
        } else if (ind[i - 1] == 3) {
          this.infoForRadau5.iw7[0] = this.infoForRadau5.iw7[0] + 1;
        } else {

          throw new RuntimeException("RADAU5D: ERROR: RADAU5 requires the index 1, 2, 3 variables");
        }
      }

      // ind must be nondecreasing; for ind = {1,2,1} the check at i = 3 finds 1 < 2 and throws.
      for (int i = 2; i <= neqn; i++) {
        if (ind[i - 1] < ind[i - 2]) {

          throw new RuntimeException("RADAU5D: ERROR: RADAU5 requires the index 1, 2, 3 variables to appear in this order");
        }
      }

    } else {

      throw new RuntimeException("RADAU5D: ERROR: unknown Test Set problem type " + type);
    }

    /* 問題の初期化 */
    int ijac;
    // ijac is 0 when the problem asks for a numerical Jacobian and 1 when jeval supplies it.
    if (numjac) {

      /* 数値ヤコビアン */
      ijac = 0;
    } else {

      /* 解析的ヤコビアン */
      ijac = 1;
    }

    final boolean[] consistency = new boolean[1];

    this.problem.init(neqn, t[0], Y, Dy, consistency);

    /* 状態変数の値を保存 */
    this.ty.setElement(1, 1, t[0]);
    // Column 1 of ty holds the initial point: the time in row 1 and y[i] in row i+2.
    for (int i = 0; i < y.length; i++) {

      this.ty.setElement(i + 2, 1, y[i]);
    }
    
    /* 許容誤差 */
    boolean[] tolvecTemp = new boolean[1];
    // The flag travels in a one-element array so setTolerances can change it; the possibly changed
    // value is copied back into tolvec.
    tolvecTemp[0] = tolvec;

    this.problem.setTolerances(neqn, rtol, atol, tolvecTemp);
    tolvec = tolvecTemp[0];

    int itol;
    // itol tells radau5 whether rtol and atol are read per component (1) or from element 0 only
    // (0).
    if (tolvec) {

      itol = 1;
      
    } else {

      itol = 0;
      
    }
    
    iout = 1;
    ipar[0] = neqn;
    for (int i = 1; i <= neqn; i++) {

      ipar[i] = i;
    }
    final int[] icount = new int[20];
    // j runs from 14 to 20, so slots 13..19 are cleared; these are the only slots summed below.
    // Java already zero-fills new arrays.
    for (int j = 14; j <= 20; j++) {

      icount[j - 1] = 0;
    }

    /* Solution Reporting */
    this.InitSolout(t, y, neqn);

    // One solver instance is reused for every interval.
    DoubleRadau5 radau5 = new DoubleRadau5();
    
    radau5.setSolutionExporter(this.exporter);
    
    /* solver */    
    double t1;
    
    // The time measured from here to stop covers only the interval loop, not the setup above.
    long start = System.nanoTime();
    
    // Runs ndisc+1 intervals, so t needs at least ndisc+2 entries; with ndisc = 0 there is a
    // single call from t[0] to t[1]. h and tt are rebuilt each pass, so every interval restarts
    // from h0 and t[i].
    for (int i = 0; i <= ndisc; i++) {
  
      double[] h = {h0};
      double[] tt = {t[i]};
      final int[] idid = new int[1];
      
      t1 = t[i + 1];

      // y is not reset between calls, so each interval starts from the state the previous call
      // left in it.
      radau5.radau5(neqn, this, tt, y, t1, h, 
                         rtol, atol, itol, 
                         this, 
                         ijac, mljac, mujac, 
                         this, 
                         imas, mlmas, mumas, 
                         iout, 
                         work, lwork, this.infoForRadau5, liwork, 
                         rpar, ipar, 
                         idid);

      // Only idid = 1 counts as success; any other value aborts the whole run.
      if (idid[0] != 1) {

        throw new RuntimeException("RADAU5D: ERROR: RADAU5 returned IDID = " + idid[0]);
      }
      // Adds this call's counters into icount slots 13..19 so that no interval's counts are lost.
      icount[13] += this.infoForRadau5.nfcn[0];
      icount[14] += this.infoForRadau5.njac[0];
      icount[15] += this.infoForRadau5.nstep[0];
      icount[16] += this.infoForRadau5.naccpt[0];
      icount[17] += this.infoForRadau5.nrejct[0];
      icount[18] += this.infoForRadau5.ndec[0];
      icount[19] += this.infoForRadau5.nsol[0];

      // 状態変数の値を保存
      this.ty.setElement(1, i + 2, t[i + 1]);
      // Column i+2 of ty receives the state reached at t[i+1].
      for (int j = 0; j < y.length; j++) {
        this.ty.setElement(j + 2, i + 2, y[j]);
      }
      
    }
    
    long stop = System.nanoTime();
    this.cpuTime = (stop-start)*1.0e-9;
    
    // Writes the summed totals back, so infoForRadau5 reports the whole run rather than the last
    // interval.
    this.infoForRadau5.nfcn[0] = icount[13];
    this.infoForRadau5.njac[0] = icount[14];
    this.infoForRadau5.nstep[0] = icount[15];
    this.infoForRadau5.naccpt[0] = icount[16];
    this.infoForRadau5.nrejct[0] = icount[17];
    this.infoForRadau5.ndec[0] = icount[18];
    this.infoForRadau5.nsol[0] = icount[19];
  }

  /* ODEの右辺を評価します */
  void odef(int n, double x, double[] y, double[] f,
                 final double[] rpar, final int[] ipar) {

    // Y is passed both as the state and as the derivative argument of feval.
    final DoubleMatrix Y = new DoubleMatrix(y);
    final DoubleMatrix F = new DoubleMatrix(f);
    final DoubleMatrix Rpar = new DoubleMatrix(rpar);
    int[] ierr = new int[1];
    
    this.problem.feval(n, x, Y, Y, F, ierr, Rpar, ipar);

    if (ierr[0] != 0) {
    
      throw new RuntimeException("RADAU5D: ERROR: RADAU5 can not handle FEVAL IERR");
    }
  }

  /* ODEのヤコビアンを評価します */
  void odejac(int n, double x, double[] y, double[][] dfy, int ldfy,
                   final double[] rpar, final int[] ipar) {

    final DoubleMatrix Y = new DoubleMatrix(y);
    final DoubleMatrix Dfy = new DoubleMatrix(dfy);
    final DoubleMatrix Rpar = new DoubleMatrix(rpar);
    int[] ierr = new int[1];
    // jeval receives a fresh zero array as its derivative argument.
    final double[] dy = new double[n];
    final DoubleMatrix Dy = new DoubleMatrix(dy);

    this.problem.jeval(ldfy, n, x, Y, Dy, Dfy, ierr, Rpar, ipar);
    if (ierr[0] != 0) {
      throw new RuntimeException("RADAU5D: ERROR: RADAU5 can not handle JEVAL IERR");
    }
  }

  /* ODEの質量行列（何もしません） */
  void odemas(int n, double[][] am, int lmas,
                   final double[] rpar, final int[] ipar) {
  }

  /* DAEの右辺を評価します */
  void daef(int n, double x, double[] y, double[] f,
                 final double[] rpar, final int[] ipar) {

    final DoubleMatrix Y = new DoubleMatrix(y);
    final DoubleMatrix F = new DoubleMatrix(f);
    final DoubleMatrix Rpar = new DoubleMatrix(rpar);
    int[] ierr = new int[1];

    this.problem.feval(n, x, Y, Y, F, ierr, Rpar, ipar);
    if (ierr[0] != 0) {

      throw new RuntimeException("RADAU5D: ERROR: RADAU5 can not handle FEVAL IERR");
    }
  }

  /* DAEのヤコビアンを評価します */
  void daejac(int n, double x, double[] y, double[][] dfy, int ldfy,
                     final double[] rpar, final int[] ipar) {

    final DoubleMatrix Y = new DoubleMatrix(y);
    final DoubleMatrix Dfy = new DoubleMatrix(dfy);
    final DoubleMatrix Rpar = new DoubleMatrix(rpar);
    int[] ierr = new int[1];
    final double[] dy = new double[n];
    final DoubleMatrix Dy = new DoubleMatrix(dy);

    this.problem.jeval(ldfy, n, x, Y, Dy, Dfy, ierr, Rpar, ipar);
    if (ierr[0] != 0) {

      throw new RuntimeException("RADAU5D: ERROR: RADAU5 can not handle JEVAL IERR");
    }
  }

  /* DAEの質量行列を評価します */
  void daemas(int n, double[][] am, int lmas,
                   final double[] rpar, final int[] ipar) {

    final DoubleMatrix Am=new DoubleMatrix(am);
    final DoubleMatrix Rpar=new DoubleMatrix(rpar);
    int [] ierr=new int[1];
    // The mass matrix is evaluated at x = 0 with zero y and dy arrays, not at the current state.
    final double x = 0.0;
    final double[] y = new double[n];
    final DoubleMatrix Y = new DoubleMatrix(y);
    final double[] dy = new double[n];
    final DoubleMatrix Dy = new DoubleMatrix(dy);

    this.problem.meval(lmas, n, x, Y, Dy, Am, ierr, Rpar, ipar);
    if (ierr[0] != 0) {
      throw new RuntimeException("RADAU5D: ERROR: RADAU5 can not handle MEVAL IERR");
    }
  }

  /* 初期時刻と初期値を出力します */
  void InitSolout(double[] t, double[] y, int neqn) {
    
    // Without an exporter, nothing is written; otherwise one row [t0, y1, ..., yn] is exported.
    if (exporter == null) {
      return;
    }
    
    double[] data = new double[1+neqn];
    data[0] = t[0];
    for (int i = 1; i <= neqn; i++) {
      
      data[i] = y[i-1];
    }
    
    exporter.export(data);
    
  }
}
