package org.obvotec.daej.ivps;

/**
 * IVPS driver of DASSLD (Solver of initial value problems for differential/algebraic equation).
 * 
 */
public class IvpsDassld extends AbstractIvpsDifferentialAlgebraicEquationSolver {

  /**
   * leading dimension of the Jacobian array
   */
  private int ldjac;

  /**
   * leading dimension of the mass matrix array
   */
  private int ldmas;

  /**
   * the mass matrix array
   */
  private double[][] mas;

  /**
   * Replaced on every solve call, so counters from an earlier run do not carry over.
   */
  private IworkForDassl information;
  
  /**
   * Creates the instance with problem.
   * 
   * @param problem
   */
  public IvpsDassld(IvpsDaejDifferentialAlgebraicEquation problem) {
    this.problem = problem;
    int neqn = problem.getNumberOfEquation();

    // set the default values
    this.rtol = new double[neqn];
    this.atol = new double[neqn];
    // Only entry 0 is set. The other tolerance entries stay zero unless setTolerances or a vector
    // tolerance setter fills them, so entry 0 is the one used for scalar tolerances.
    this.rtol[0] = 1d / 1000d;
    this.atol[0] = 1d / 1000d;
    this.h0 = 0d;
    this.solver = "DASSL";
    this.driver = "dassld";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final void solve(double[] t, boolean isReadingTolerance, boolean isPrintingSolution) {

    int neqn = this.problem.getNumberOfEquation();

    String type = this.problem.getType();
    boolean numjac = this.problem.isNumjac();
    int[] ind = this.problem.getInd();
    int mljac = this.problem.getMljac();
    int mujac = this.problem.getMujac();
    int mlmas = this.problem.getMlmas();
    int mumas = this.problem.getMumas();
    boolean nummas = this.problem.isNummas();
    int ndisc = this.problem.getNdisc();

    int maxord = 5;
    // Real work length for maxord 5. For neqn = 3: 40 + 9 * 3 + 9 = 76.
    int lrw = 40 + (maxord + 4) * neqn + neqn * neqn;
    // Integer work length, e.g. 23 for neqn = 3.
    int liw = 20 + neqn;

    int[] ipar = new int[2];
    double[] rpar = new double[1];

    double[] y = new double[neqn];
    double[] yprime = new double[neqn];

    this.information = new IworkForDassl(neqn);

    // Zero-based, so info[k] is DASSL's INFO(k+1). info[2] asks for a return after every step,
    // which the idid == 1 loop below relies on. info[3] makes the solver honour realWork.tstop.
    int[] info = new int[15];
    info[2] = 1;
    info[3] = 1;

    reporter.chkdat(this.driver, this.solver, this.problem.getPidate(), this.problem.getPidate());

    // DASSL handles index 0 and 1 only, so any higher entry in ind aborts before work starts.
    if (type.equals("IDE")) {
      for (int i = 1; i <= neqn; i++) {
        if (ind[i - 1] > 1) {
          throw new RuntimeException("DASSLD: ERROR: DASSL can not solve higher index problems");
        }

      }
    } else if (type.equals("ODE")) {
      // ODEs have no mass matrix. Setting mlmas to 0 keeps the banded test further down from being
      // blocked by the mass bandwidth.
      nummas = false;
      mlmas = 0;
      mumas = 0;
    } else if (type.equals("DAE")) {
      nummas = false;
      for (int i = 1; i <= neqn; i++) {
        if (ind[i - 1] > 1) {
          throw new RuntimeException("DASSLD: ERROR: DASSL can not solve higher index problems");
        }

      }

      // Banded mass storage needs mlmas + mumas + 1 rows, e.g. 3 rows for mlmas = mumas = 1.
      // Otherwise it is full neqn by neqn.
      if (mlmas < neqn) {
        ldmas = mlmas + mumas + 1;
      } else {
        ldmas = neqn;
      }

      // mas exists only for DAE problems. daeres and daejac read it, so they are valid only for
      // that type.
      mas = new double[ldmas][neqn];

      int[] ierr = new int[1];

      // The mass matrix is evaluated once, at t0, before init fills y and yprime. Every later
      // residual and Jacobian reuses it, so it is treated as constant.
      problem.meval(ldmas, neqn, t[0], y, yprime, mas, ierr, rpar, ipar);

    } else {
      throw new RuntimeException("DASSLD: ERROR: unknown Test Set problem type " + type);
    }

    if (!numjac) {
      info[4] = 1;
    }
    // Banded mode is chosen only when both the Jacobian and the mass matrix are banded, because PD
    // must hold the sum of both.
    if ((mljac < neqn) && (mlmas < neqn)) {
      info[5] = 1;
      this.information.ml[0] = mljac;
      this.information.mu[0] = mujac;
    }

    if (info[5] == 1) {
      // Band storage keeps mljac extra rows for LU fill-in above the 2-sided band. For mljac =
      // mujac = 1 this gives 4 rows per column. In full mode PD has neqn rows.
      this.ldjac = 2 * mljac + mujac + 1;
    } else {
      this.ldjac = neqn;
    }

    boolean[] consis = new boolean[1];
    // init fills y and yprime and reports in consis whether they already agree.
    problem.init(neqn, t[0], y, yprime, consis);

    // copy t0 and y0
    ty[0][0] = t[0];
    for (int i = 0; i < y.length; i++) {
      ty[i + 1][0] = y[i];
    }

    if (type.equals("ODE")) {
      int[] ierr = new int[1];
      ierr[0] = 0;
      // yprime is both input and output, so it leaves holding f(t0, y0). That makes the ODE start
      // consistent by construction.
      problem.feval(neqn, t[0], y, yprime, yprime, ierr, rpar, ipar);

      if (ierr[0] != 0) {
        throw new RuntimeException("DASSLD: ERROR: DASSLD could not evaluate f(t(0))");
      }
      consis[0] = true;
    }

    // consistency of initial values yprime(i)
    if (!consis[0]) {
      // Asks DASSL to compute a consistent initial yprime before the first step.
      info[10] = 1;
    }

    // One-element array so setTolerances can change tolvec by reference.
    boolean[] tolflag = {this.tolvec};
    problem.setTolerances(neqn, this.rtol, this.atol, tolflag);
    this.tolvec = tolflag[0];

    if (this.tolvec) {
      // Vector tolerances: rtol and atol are read per component.
      info[1] = 1;
    }

    int[] icount = new int[15];
    for (int i = 11; i <= 15; i++) {
      icount[i - 1] = 0;
    }
    information.nst[0] = 0;
    information.nre[0] = 0;
    information.nje[0] = 0;
    information.etf[0] = 0;
    information.ctf[0] = 0;

    IvpsDdassl ddassl = new IvpsDdassl();

    RworkForDassl realWork = new RworkForDassl(neqn, maxord);
    // One pass per interval between breakpoints. t needs ndisc + 2 entries, and tstop keeps steps
    // from crossing t[i+1].
    for (int i = 0; i <= ndisc; i++) {
      realWork.tstop[0] = t[i + 1];
      int[] idid;
      // tt carries the current time in and out, so the next call in this interval resumes from the
      // reached time while t keeps the caller's time points.
      double[] tt = new double[1];
      tt[0] = t[i];
      while (true) {
        /* idid can be set by ddassl method */
        idid = new int[1];
        ddassl.ddassl(this, neqn, tt, y, yprime, t[i + 1], info, this.rtol, this.atol, idid, realWork, lrw, information, liw, rpar, ipar, this);
        // idid == 1 means one step was taken short of tout. Setting info[0] marks the next call as
        // a continuation; any other idid ends the loop.
        if (idid[0] == 1) {
          info[0] = 1;
        } else {
          break;
        }
      }
      // A negative idid stops the whole solve. Columns already written stay in ty.
      if (idid[0] < 0) {
        throw new RuntimeException("DASSLD: ERROR: DASSL returned IDID = " + idid[0]);
      }
      // The next interval starts as a fresh problem rather than a continuation.
      info[0] = 0;
      // Counters are summed per interval here and written back after the loop, so information ends
      // with whole-run totals.
      icount[10] += information.nst[0];
      icount[11] += information.nre[0];
      icount[12] += information.nje[0];
      icount[13] += information.etf[0];
      icount[14] += information.ctf[0];
      // copy t and y
      ty[0][i + 1] = t[i + 1];
      // Records t[i+1] as the time of this column, not the time actually reached.
      for (int j = 0; j < y.length; j++) {
        ty[j + 1][i + 1] = y[j];
      }
    }

    information.nst[0] = icount[10];
    information.nre[0] = icount[11];
    information.nje[0] = icount[12];
    information.etf[0] = icount[13];
    information.ctf[0] = icount[14];

  }

  /**
   * ideres
   * 
   * @param T
   * @param Y
   * @param YPRIME
   * @param DELTA
   * @param IRES
   * @param RPAR
   * @param IPAR
   */
  void ideres(double T, double[] Y, double[] YPRIME, double[] DELTA, int[] IRES, double[] RPAR, int[] IPAR) {
    /* Residual evaluation for IDE */
    int neqn = this.problem.getNumberOfEquation();
    // For IDEs, feval already returns the full residual in DELTA.
    this.problem.feval(neqn, T, Y, YPRIME, DELTA, IRES, RPAR, IPAR);
  }

  /**
   * idejac
   * 
   * @param T
   * @param Y
   * @param YPRIME
   * @param PD
   * @param CJ
   * @param RPAR
   * @param IPAR
   */
  void idejac(double T, double[] Y, double[] YPRIME, double[] PD, double CJ, double[] RPAR, int[] IPAR) {
    throw new RuntimeException("DASSLD: ERROR: idejac not yet implemented");
  }

  /**
   * oderes
   * 
   * @param T
   * @param Y
   * @param YPRIME
   * @param DELTA
   * @param IRES
   * @param RPAR
   * @param IPAR
   */
  void oderes(double T, double[] Y, double[] YPRIME, double[] DELTA, int[] IRES, double[] RPAR, int[] IPAR) {
    /* Residual evaluation for ODE: DELTA = f(T,Y) - YPRIME */

    int neqn = this.problem.getNumberOfEquation();
    this.problem.feval(neqn, T, Y, YPRIME, DELTA, IRES, RPAR, IPAR);

    for (int i = 1; i <= neqn; i++) {
      // Turns f(T,Y) in DELTA into the residual f - YPRIME.
      DELTA[i - 1] = DELTA[i - 1] - YPRIME[i - 1];
    }

  }

  /**
   * odejac
   * 
   * @param T
   * @param Y
   * @param YPRIME
   * @param PD
   * @param CJ
   * @param RPAR
   * @param IPAR
   */
  void odejac(double T, double[] Y, double[] YPRIME, double[] PD, double CJ, double[] RPAR, int[] IPAR) {
    /* Jacobian evaluation for ODE: dDELTA/dY + CJ * dDELTA/dYPRIME */

    int neqn = this.problem.getNumberOfEquation();
    int mljac = this.problem.getMljac();
    int mujac = this.problem.getMujac();

    int[] ierr = new int[1];
    ierr[0] = 0;

    if (mljac < neqn) {
      double[][] dfdy = IvpsArrayUtil.createTwoArray(PD, mljac, this.ldjac);
      problem.jeval(this.ldjac, neqn, T, Y, YPRIME, dfdy, ierr, RPAR, IPAR);
      IvpsArrayUtil.setValueInArray(PD, mljac, dfdy);
    } else {
      double[][] dfdy = IvpsArrayUtil.createTwoArray(PD, 0, this.ldjac);
      problem.jeval(this.ldjac, neqn, T, Y, YPRIME, dfdy, ierr, RPAR, IPAR);
      IvpsArrayUtil.setValueInArray(PD, 0, dfdy);
    }

    if (ierr[0] != 0) {
      throw new RuntimeException("DASSLD: ERROR: DASSL can not handle JEVAL IERR");
    }

    if (mljac < neqn) {
      for (int j = 1; j <= neqn; j++) {
        // In band storage, column j's diagonal sits at row offset mljac + mujac. With ldjac = 4
        // and mljac = mujac = 1, column 2's diagonal is at index 6. CJ is subtracted because
        // dDELTA/dYPRIME is -I.
        PD[(j - 1) * this.ldjac + mljac + mujac] = PD[(j - 1) * this.ldjac + mljac + mujac] - CJ;
      }
    } else {
      for (int j = 1; j <= neqn; j++) {
        // Full storage is column-major, so the diagonal of column j is at (j-1) * ldjac + j - 1.
        PD[(j - 1) * this.ldjac + j - 1] = PD[(j - 1) * this.ldjac + j - 1] - CJ;
      }
    }

  }

  /**
   * daeres
   * 
   * @param T
   * @param Y
   * @param YPRIME
   * @param DELTA
   * @param IRES
   * @param RPAR
   * @param IPAR
   */
  void daeres(double T, double[] Y, double[] YPRIME, double[] DELTA, int[] IRES, double[] RPAR, int[] IPAR) {
    /* Residual evaluation for DAE: DELTA = f(T,Y) - MAS * YPRIME */

    int neqn = this.problem.getNumberOfEquation();
    int mlmas = this.problem.getMlmas();
    int mumas = this.problem.getMumas();

    problem.feval(neqn, T, Y, YPRIME, DELTA, IRES, RPAR, IPAR);

    if (mlmas < neqn) {
      for (int j = 1; j <= neqn; j++) {
        // Band mass entry (i, j) is stored in row mumas + i - j. The i range keeps only rows
        // inside both the band and 1..neqn.
        for (int i = Math.max(1, j - mumas); i <= Math.min(neqn, j + mlmas); i++) {
          DELTA[i - 1] = DELTA[i - 1] - this.mas[mumas + 1 - j + i - 1][j - 1] * YPRIME[j - 1];
        }

      }
    } else {
      for (int j = 1; j <= neqn; j++) {
        for (int i = 1; i <= neqn; i++) {
          DELTA[i - 1] = DELTA[i - 1] - this.mas[i - 1][j - 1] * YPRIME[j - 1];
        }

      }

    }

  }

  /**
   * daejac
   * 
   * @param T
   * @param Y
   * @param YPRIME
   * @param PD
   * @param CJ
   * @param RPAR
   * @param IPAR
   */
  void daejac(double T, double[] Y, double[] YPRIME, double[] PD, double CJ, double[] RPAR, int[] IPAR) {
    /* Jacobian evaluation for DAE: dDELTA/dY + CJ * dDELTA/dYPRIME */
    int neqn = this.problem.getNumberOfEquation();
    int mljac = this.problem.getMljac();
    int mujac = this.problem.getMujac();
    int mlmas = this.problem.getMlmas();
    int mumas = this.problem.getMumas();

    int[] ierr = new int[1];
    ierr[0] = 0;

    if (mljac < neqn && mlmas < neqn) {
      double[][] dfdy = IvpsArrayUtil.createTwoArray(PD, mljac, this.ldjac);
      problem.jeval(this.ldjac, neqn, T, Y, YPRIME, dfdy, ierr, RPAR, IPAR);
      IvpsArrayUtil.setValueInArray(PD, mljac, dfdy);
    } else if (mljac < neqn) {
      // A full mass puts DASSL in full mode, so the banded Jacobian is spread into the full PD.
      double[][] dfdy = new double[mljac + mujac + 1][neqn];
      problem.jeval(mljac + mujac + 1, neqn, T, Y, YPRIME, dfdy, ierr, RPAR, IPAR);
      IvpsArrayUtil.setValueInArray(PD, 0, IvpsArrayUtil.createFullArray(dfdy, mljac, mujac));
    } else {
      double[][] dfdy = IvpsArrayUtil.createTwoArray(PD, 0, this.ldjac);
      problem.jeval(this.ldjac, neqn, T, Y, YPRIME, dfdy, ierr, RPAR, IPAR);
      IvpsArrayUtil.setValueInArray(PD, 0, dfdy);
    }

    if (ierr[0] != 0) {
      throw new RuntimeException("DASSLD: ERROR: DASSL can not handle JEVAL IERR");
    }

    if (mljac < neqn && mlmas < neqn) {

      for (int j = 1; j <= neqn; j++) {
        // Here i is the mass band row, and the matrix row it stands for is j + i - mumas - 1. The
        // bounds keep that row within 1..neqn.
        int iMin = Math.max(1, mumas + 1 + 1 - j);
        int iMax = Math.min(mlmas + mumas + 1, mumas + 1 + neqn - j);
        for (int i = iMin; i <= iMax; i++) {
          // Jacobian diagonal offset plus the row's displacement from the diagonal. This stays
          // inside column j only when mlmas <= mljac and mumas <= mujac.
          int k = ((j - 1) * ldjac + mljac + mujac - mumas + i - 1);
          PD[k] = PD[k] - CJ * mas[i - 1][j - 1];
        }
      }
    } else if (mlmas < neqn) {
      for (int j = 1; j <= neqn; j++) {
        int iMin = Math.max(1, mumas + 1 + 1 - j);
        int iMax = Math.min(mlmas + mumas + 1, mumas + 1 + neqn - j);
        for (int i = iMin; i <= iMax; i++) {
          // Full Jacobian with banded mass: the index is the column-major position of matrix row j
          // + i - mumas - 1.
          int k = (j - 1) * ldjac + j - 1 + i - mumas - 1;
          PD[k] = PD[k] - CJ * mas[i - 1][j - 1];
        }
      }
    } else {
      for (int j = 1; j <= neqn; j++) {
        for (int i = 1; i <= neqn; i++) {
          int k = (j - 1) * ldjac + i - 1;
          PD[k] = PD[k] - CJ * mas[i - 1][j - 1];
        }
      }
    }

  }

}
