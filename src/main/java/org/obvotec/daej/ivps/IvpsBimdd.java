/*
 * Solves one test problem with the BiMD integrator, calling IvpsBimd.bimd once for each interval
 * from t[i] to t[i+1] and carrying y from one call to the next. solve checks the type and index
 * vector, counts variables by index into iwork, and rejects relative tolerances that vary by
 * component. After each call it stores the time in row 0 and the state in rows 1..neqn of column
 * i+1 of ty, and adds the counters iwork[11..29] into icount. odef, odejac, daef, daejac and
 * daemas pass arrays straight to the problem and leave ierr for BiMD to read instead of throwing.
 */
package org.obvotec.daej.ivps;

/**
 * BiMDのドライバです．
 */
public class IvpsBimdd extends AbstractIvpsDifferentialAlgebraicEquationSolver {

  /**
   * BiMD's integer work area; after a solve, iwork[11..29] hold the counters of all intervals.
   */
  int[] iwork;

  /**
   * IvpsBimddを構築します．
   * 
   * @param problem １つの問題
   */
  public IvpsBimdd(IvpsDaejDifferentialAlgebraicEquation problem) {

    this.problem = problem;
    final int neqn = problem.getNumberOfEquation();
    this.rtol = new double[neqn];
    this.atol = new double[neqn];
    // Scalar tolerances of 1e-4 sit in slot 0; h0 keeps the base class default of 0.
    this.rtol[0] = 1.0e-4;
    this.atol[0] = 1.0e-4;
    this.solver = "BIMD";
    this.driver = "bimdd";
  }

  /*
   * 問題を解きます．
   */
  @Override
  protected void solve(final double[] t, boolean rflag, boolean solflag) {

    final int neqn = this.problem.getNumberOfEquation();
    final String type = this.problem.getType();
    final boolean numjac = this.problem.isNumjac();
    final int[] ind = this.problem.getInd();
    final int mljac = this.problem.getMljac();
    final int mujac = this.problem.getMujac();
    final int mumas = this.problem.getMumas();
    final int mlmas = this.problem.getMlmas();
    final int ndisc = this.problem.getNdisc();

    final int md = 400;
    // With md = 400 these give lwork = 24 + 400*1270 = 508024 and liwork = 440.
    final int lwork = 24 + md * (70 + 3 * md);
    final int liwork = 40 + md;

    // Slot 0 holds neqn and slots 1..neqn the indices 1..neqn.
    final int[] ipar = new int[neqn + 1];
    final double[] rpar = new double[1];
    final double[] y = new double[neqn];
    final double[] dy = new double[neqn];

    int iout;
    iout = 0;

    final double[] work = new double[lwork];
    this.iwork = new int[liwork];

    /* Input check */
    this.reporter.chkdat(this.driver, this.solver, this.problem.getPidate(), this.problem.getPidate());

    int imas;
    if (type.equals("IDE")) {

      throw new RuntimeException("BiMDd: ERROR: BiMD can not solve IDEs");
    } else if (type.equals("ODE")) {

      imas = 0;
    } else if (type.equals("DAE")) {

      imas = 1;
      // Variables of index 0 or 1 are counted in iwork[8], index 2 in iwork[9] and index 3 in
      // iwork[10]; for ind = {1,2,2} this gives 1, 2 and 0. Any other index value throws.
      for (int i = 0; i < neqn; i++) {

        if ((ind[i] == 0) || (ind[i] == 1)) {

          iwork[8]++;
        } else if (ind[i] == 2) {

          iwork[9]++;
        } else if (ind[i] == 3) {

          iwork[10]++;
        } else {

          throw new RuntimeException("BiMDd: ERROR: BiMD can not solve index ind[" + i + "] problems");
        }
      }

      for (int i = 1; i < neqn; i++) {

        if (ind[i] < ind[i - 1]) {

          throw new RuntimeException("BiMDd: ERROR: BiMD requires the index 1,2,3 variables to appear in this order");
        }
      }
    } else {

      throw new RuntimeException("BiMDd: ERROR: unknown Test Set problem type" + type);
    }

    int ijac;

    if (numjac) {

      ijac = 0;
    } else {

      ijac = 1;
    }

    final boolean[] consis = new boolean[1];

    this.problem.init(neqn, t[0], y, dy, consis);

    /* 状態変数の値を保存 */
    this.ty[0][0] = t[0];
    // Column 0 of ty holds the initial time and the state returned by init.
    for (int i = 0; i < y.length; i++) {
      this.ty[i + 1][0] = y[i];
    }

    /* tolerances */
    boolean[] tolvecTemp = new boolean[1];
    tolvecTemp[0] = this.tolvec;

    this.problem.setTolerances(neqn, this.rtol, this.atol, tolvecTemp);

    this.tolvec = tolvecTemp[0];

    /* IFTOL check to BiMD form */
    int itol;
    // Vector tolerances are accepted only if every rtol equals rtol[0]; rtol = {1e-4, 1e-4, 1e-5}
    // throws, while atol may differ by component.
    if (this.tolvec) {

      /* Check IFRTOL for rtol variations */
      boolean rtolvec = false;

      for (int i = 1; i < neqn; i++) {

        rtolvec = rtolvec || (this.rtol[i] != this.rtol[0]);
      }

      if (rtolvec) {

        throw new RuntimeException("BiMDd: ERROR: BiMD does not handle vector-valued relative error tolerance");
      }
      itol = 1;
    } else {

      itol = 0;
    }

    /* iout */
    iout = 0;
    ipar[0] = neqn;
    for (int i = 1; i <= neqn; i++) {

      ipar[i] = i;
    }
    // Only slots 11..29 are used, matching the counter range of iwork.
    final int[] icount = new int[30];

    for (int j = 11; j < 30; j++) {
      icount[j] = 0;
    }

    IvpsBimd bimd = new IvpsBimd();

    for (int i = 0; i <= ndisc; i++) {

      double[] h = {this.h0};
      double[] tt = {t[i]}; 
      final int[] idid = new int[1];

      bimd.bimd(neqn, this, tt, t[i + 1], y, h, this.rtol, this.atol, itol, this, ijac, mljac, mujac, this, imas, mlmas,
          mumas, this, iout, work, lwork, iwork, liwork, rpar, ipar, idid);

      // BiMD signals success with idid = 0; any other value aborts the run.
      if (idid[0] != 0) {

        throw new RuntimeException("BiMDd: ERROR: BiMD returned IDID = " + idid[0]);
      }

      // Each call's counters are added to icount so that totals cover all intervals.
      for (int j = 11; j < 30; j++) {
        icount[j] += iwork[j];
      }

      // 状態変数の値を保存
      this.ty[0][i + 1] = t[i + 1];
      for (int j = 0; j < y.length; j++) {
        this.ty[j + 1][i + 1] = y[j];
      }
    }

    // Writes the totals back into iwork, so it reports the whole run rather than the last
    // interval.
    for (int j = 11; j < 30; j++) {

      iwork[j] = icount[j];
    }
  }

  /* BIMD Output Function Handler */
  void solout(final int m, final int k, final int ord, final double t0, final double[] t, final double[][] y,
      final double[][] v, final double[][] f, final double[] rpar, final int[] ipar, final int[] irtrn) {
    // Setting irtrn to 0 lets integration continue; the step data passed in are not used.
    irtrn[0] = 0;
  }

  /* BIMD ODE Interface Handlers */
  void odef(final int n, final double t, final double[] y, final double[] f, int[] ierr, final double[] rpar,
      final int[] ipar) {

    ierr[0] = 0;

    // y is passed both as the state and as the derivative argument of feval.
    this.problem.feval(n, t, y, y, f, ierr, rpar, ipar);
  }

  void odejac(final int n, final double x, final double[] y, final double[][] dfy, final int ldfy, int[] ierr,
      final double[] rpar, final int[] ipar) {

    ierr[0] = 0;

    this.problem.jeval(ldfy, n, x, y, y, dfy, ierr, rpar, ipar);
  }

  void odemas(int n, double[][] am, int lmas, int[] ierr, final double[] rpar, final int[] ipar) {

  }

  /* BIMD DAE Interface Handlers */
  void daef(final int n, final double t, final double[] y, final double[] f, int[] ierr, final double[] rpar,
      final int[] ipar) {

    // Any error code set by feval is returned to BiMD through ierr.
    this.problem.feval(n, t, y, y, f, ierr, rpar, ipar);
  }

  void daejac(int n, double x, double[] y, double[][] dfy, int ldfy, int[] ierr, final double[] rpar, final int[] ipar) {

    ierr[0] = 0;

    this.problem.jeval(ldfy, n, x, y, y, dfy, ierr, rpar, ipar);
  }

  void daemas(int n, double[][] am, int lmas, int[] ierr, final double[] rpar, final int[] ipar) {

    final double x = 0.0;
    final double[] y = new double[1];

    ierr[0] = 0;
    // The mass matrix is evaluated at x = 0 with a one-element zero array standing for both y and
    // dy.
    this.problem.meval(lmas, n, x, y, y, am, ierr, rpar, ipar);
  }
}
