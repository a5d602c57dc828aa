package org.obvotec.daej.ivps;

/**
 * IvpsRadau5d
 * 
 */
public class IvpsRadau5d extends AbstractIvpsDifferentialAlgebraicEquationSolver {

  /**
   * @uml.property name="infoForRadau5"
   * @uml.associationEnd multiplicity="(1 1)"
   */
  IworkForRadau5 infoForRadau5;

  /**
   * Creates the instance with the problem.
   * 
   * @param problem is the target.
   */
  public IvpsRadau5d(IvpsDaejDifferentialAlgebraicEquation problem) {
    this.problem = problem;
    int neqn = this.problem.getNumberOfEquation();

    this.rtol = new double[neqn];
    this.atol = new double[neqn];

    /* default values: tolerance and initial step size */
    this.rtol[0] = 1.0e-6d;
    this.atol[0] = 1.0e-6d;
    this.h0 = 1.0e-8d;

    this.solver = "RADAU5";
    this.driver = "radau5d";
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.obvotec.daej.ivps.AbstractIvpsDifferentialAlgebraicEquationSolver#solve(double[], boolean, boolean)
   */
  @Override
  protected final void solve(double[] t, boolean isReadingTolerance, boolean isPrintingSolution) {

    int neqn = this.problem.getNumberOfEquation();

    String type = this.problem.getType();
    boolean numjac = this.problem.isNumjac();
    int[] ind = this.problem.getInd();
    int[] mljac = new int[1], mujac = new int[1];
    mljac[0] = this.problem.getMljac();
    mujac[0] = this.problem.getMujac();
    int[] mumas = new int[1];
    mumas[0] = this.problem.getMumas();
    int mlmas = this.problem.getMlmas();
    int ndisc = this.problem.getNdisc();

    // Work sizes are fixed by md, not by neqn: lwork = 644820 and liwork = 1220.
    int md = 400;

    // allocate work spaces
    int[] ipar = new int[neqn + 1];
    double[] rpar = new double[1];
    double[] y = new double[neqn];
    double[] dy = new double[neqn];

    int lwork = 4 * md * md + 12 * md + 20;
    int liwork = 3 * md + 20;

    this.infoForRadau5 = new IworkForRadau5(neqn);

    RworkForRadau5 realWork = new RworkForRadau5(neqn);

    // RADAU5's IWORK(2), the step limit, is set to one million.
    this.infoForRadau5.iw2[0] = 1000000;
    int iout = 0;

    reporter.chkdat(this.driver, this.solver, this.problem.getPidate(), this.problem.getPidate());

    int imas;
    if (type.equals("IDE")) {
      throw new RuntimeException("RADAU5D: ERROR: RADAU5 can not solve IDEs");

    } else if (type.equals("ODE")) {
      imas = 0;
    } else if (type.equals("DAE")) {
      imas = 1;

      // Counts the variables of index 0 or 1, index 2 and index 3 into iw5, iw6 and iw7. These
      // start at 0 because the work object was just created.
      for (int i = 1; i <= neqn; i++) {
        if (ind[i - 1] == 0 || ind[i - 1] == 1) {
          this.infoForRadau5.iw5[0] = this.infoForRadau5.iw5[0] + 1;
        } else if (ind[i - 1] == 2) {
          this.infoForRadau5.iw6[0] = this.infoForRadau5.iw6[0] + 1;
        } else if (ind[i - 1] == 3) {
          this.infoForRadau5.iw7[0] = this.infoForRadau5.iw7[0] + 1;
        } else {
          throw new RuntimeException("RADAU5D: ERROR: RADAU5 requires the index 1, 2, 3 variables");
        }
      }
      // Indices must not decrease along the vector: {1,1,2,3} passes, {1,2,1} is rejected.
      for (int i = 2; i <= neqn; i++) {
        if (ind[i - 1] < ind[i - 2]) {
          throw new RuntimeException("RADAU5D: ERROR: RADAU5 requires the index 1, 2, 3 variables to appear in this order");
        }
      }
    } else {
      throw new RuntimeException("RADAU5D: ERROR: unknown Test Set problem type " + type);
    }

    int ijac;
    if (numjac) {
      ijac = 0;
    } else {
      ijac = 1;
    }

    boolean[] consis = new boolean[1];
    // consis is filled but not read afterwards in this solver.
    problem.init(neqn, t[0], y, dy, consis);

    // copy t0 and y0
    ty[0][0] = t[0];
    for (int i = 0; i < y.length; i++) {
      ty[i + 1][0] = y[i];
    }

    boolean[] tolflag = {this.tolvec};
    problem.setTolerances(neqn, this.rtol, this.atol, tolflag);
    this.tolvec = tolflag[0];

    int itol;
    if (this.tolvec) {
      itol = 1;
    } else {
      itol = 0;
    }

    iout = 1;
    // ipar[0] holds neqn and ipar[i] holds i.
    ipar[0] = neqn;
    for (int i = 1; i <= neqn; i++) {
      ipar[i] = i;
    }

    // Only entries 13 to 19 are used as accumulators.
    int[] icount = new int[20];
    for (int j = 14; j <= 20; j++) {
      icount[j - 1] = 0;
    }

    IvpsRadau5 radau5 = new IvpsRadau5();

    for (int i = 0; i <= ndisc; i++) {

      // Each interval restarts from the initial step size h0. tt is not copied back, so t[i] keeps
      // its value.
      double[] h = {this.h0};
      double[] tt = {t[i]};
      /* indicator idid */
      int[] idid = new int[1];
      radau5.radau5(neqn, this, tt, y, t[i + 1], h, this.rtol, this.atol, itol, this, ijac, mljac, mujac, this, imas, mlmas, mumas, iout, realWork, lwork,
          this.infoForRadau5, liwork, rpar, ipar, idid);
      // Any idid other than 1 aborts the whole solve. Columns already written to ty stay filled.
      if (idid[0] != 1) {
        throw new RuntimeException("RADAU5D: ERROR: RADAU5 returned IDID = " + idid[0]);
      }
      // Counts from each interval are summed and written back after the loop.
      icount[13] += this.infoForRadau5.nfcn[0];
      icount[14] += this.infoForRadau5.njac[0];
      icount[15] += this.infoForRadau5.nstep[0];
      icount[16] += this.infoForRadau5.naccpt[0];
      icount[17] += this.infoForRadau5.nrejct[0];
      icount[18] += this.infoForRadau5.ndec[0];
      icount[19] += this.infoForRadau5.nsol[0];

      // copy t and y
      ty[0][i + 1] = t[i + 1];
      for (int j = 0; j < y.length; j++) {
        ty[j + 1][i + 1] = y[j];
      }
    }

    this.infoForRadau5.nfcn[0] = icount[13];
    this.infoForRadau5.njac[0] = icount[14];
    this.infoForRadau5.nstep[0] = icount[15];
    this.infoForRadau5.naccpt[0] = icount[16];
    this.infoForRadau5.nrejct[0] = icount[17];
    this.infoForRadau5.ndec[0] = icount[18];
    this.infoForRadau5.nsol[0] = icount[19];
  }

  /**
   * odef
   * 
   * @param N
   * @param X
   * @param Y
   * @param F
   * @param RPAR
   * @param IPAR
   */
  void odef(int N, double X, double[] Y, double[] F, double[] RPAR, int[] IPAR) {
    /* --- DEFINITION OF RHS --- */
    int[] ierr = new int[1];
    // Y is passed in the derivative slot as well, since RADAU5 supplies no derivative.
    problem.feval(N, X, Y, Y, F, ierr, RPAR, IPAR);

    if (ierr[0] != 0) {
      throw new RuntimeException("RADAU5D: ERROR: RADAU5 can not handle FEVAL IERR");
    }

  }

  /**
   * odejac
   * 
   * @param N
   * @param X
   * @param Y
   * @param DFY
   * @param LDFY
   * @param RPAR
   * @param IPAR
   */
  void odejac(int N, double X, double[] Y, double[][] DFY, int LDFY, double[] RPAR, int[] IPAR) {
    /* --- COMPUTATION OF JACOBIAN --- */
    int[] ierr = new int[1];
    // A zero derivative vector is passed to jeval.
    double[] dy = new double[N];
    problem.jeval(LDFY, N, X, Y, dy, DFY, ierr, RPAR, IPAR);

    if (ierr[0] != 0) {
      throw new RuntimeException("RADAU5D: ERROR: RADAU5 can not handle JEVAL IERR");
    }

  }

  /**
   * odemas
   * 
   * @param N
   * @param AM
   * @param LMAS
   * @param RPAR
   * @param IPAR
   */
  void odemas(int N, double[][] AM, int LMAS, double[] RPAR, int[] IPAR) {
    /* ODEs have no mass matrix to compute */
  }

  /**
   * daef
   * 
   * @param N
   * @param X
   * @param Y
   * @param F
   * @param RPAR
   * @param IPAR
   */
  void daef(int N, double X, double[] Y, double[] F, double[] RPAR, int[] IPAR) {
    /* --- DEFINITION OF RHS --- */
    int[] ierr = new int[1];
    problem.feval(N, X, Y, Y, F, ierr, RPAR, IPAR);

    if (ierr[0] != 0) {
      throw new RuntimeException("RADAU5D: ERROR: RADAU5 can not handle FEVAL IERR");
    }

  }

  /**
   * daejac
   * 
   * @param N
   * @param X
   * @param Y
   * @param DFY
   * @param LDFY
   * @param RPAR
   * @param IPAR
   */
  void daejac(int N, double X, double[] Y, double[][] DFY, int LDFY, double[] RPAR, int[] IPAR) {
    /* --- COMPUTATION OF JACOBIAN --- */
    int[] ierr = new int[1];
    double[] dy = new double[N];
    problem.jeval(LDFY, N, X, Y, dy, DFY, ierr, RPAR, IPAR);

    if (ierr[0] != 0) {
      throw new RuntimeException("RADAU5D: ERROR: RADAU5 can not handle JEVAL IERR");
    }

  }

  /**
   * daemas
   * 
   * @param N
   * @param AM
   * @param LMAS
   * @param RPAR
   * @param IPAR
   */
  void daemas(int N, double[][] AM, int LMAS, double[] RPAR, int[] IPAR) {
    /* --- COMPUTATION OF MASS MATRIX --- */
    int[] ierr = new int[1];
    // The mass matrix is evaluated at time 0 with zero y and dy, so it must not depend on time or
    // state.
    double x = 0;
    double[] y = new double[N];
    double[] dy = new double[N];
    problem.meval(LMAS, N, x, y, dy, AM, ierr, RPAR, IPAR);

    if (ierr[0] != 0) {
      throw new RuntimeException("RADAU5D: ERROR: RADAU5 can not handle MEVAL IERR");
    }

  }

}
