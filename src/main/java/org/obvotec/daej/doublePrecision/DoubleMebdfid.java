/*
 * Integrates a DAE, ODE or implicit problem with the MEBDFI integrator over each interval between
 * consecutive breakpoints in t, recording the state at every breakpoint in ty. solve counts
 * variables by index into iwork, evaluates the mass matrix into mas, picks the method flag mf and
 * the band layout mbnd, then calls mebdfi repeatedly and reacts to its ierr and idid results. The
 * residual and Jacobian routines below read mas, ldmas and the bandwidth fields that solve sets,
 * so they rely on solve having run its set-up first.
 */
package org.obvotec.daej.doublePrecision;

import org.obvotec.daej.ivps.IvpsArrayUtil;
import org.obvotec.nfc.matrix.DoubleMatrix;

/**
 * This class is implementation of MEBDFID method.
 */
public class DoubleMebdfid extends AbstractDoubleDaejDifferentialAlgebraicEquationSolver {
  /**
   * Sizes the work arrays and mas; with 400, lwork = (38 + 1200) * 400 + 3 = 495203 and liwork =
   * 414.
   */
  private static int maxn = 400;
  private int ldjac; 	/* leading dimension of the Jacobian */
  private int mljac;		/* lower bandwidth of Jacobian */
  private int mujac;    /* upper bandwidth of Jacobian */
  private double[] mas;		/* mass matrix stored column by column */
  private int ldmas;    /* leading dimension of MAS */
  private int mlmas;    /* lower bandwidth of mass matrix */
  private int mumas;    /* upper bandwidth of mass matrix */
  private final int neqn;

  /**
   * Constructor.
   * @param problem is problem information.
   */
  public DoubleMebdfid(DoubleDaejDifferentialAlgebraicEquation problem) {
    this.problem = problem;

    this.neqn = problem.getNumberOfEquation();
    this.rtol = new double[this.neqn];
    this.atol = new double[this.neqn];
    // Only the first tolerance entry gets a default here; setTolerances in solve may replace both
    // arrays' contents.
    this.rtol[0] = 1E-6;
    this.atol[0] = 1E-6;
    this.h0 = 1E-6;
    this.solver = "MEBDFI";
    this.driver = "mebdfid";

    this.mujac = problem.getMujac();
    this.mljac = problem.getMljac();
    this.mumas = problem.getMumas();
    this.mlmas = problem.getMlmas();
    // mas is allocated for a full maxn x maxn mass regardless of neqn; the band or full layout
    // inside it is fixed later by ldmas.
    this.mas = new double[maxn * maxn];
  }

  /*
   * (non-Javadoc)
   * @see org.obvotec.daej.doublePrecision.DoubleDaejDifferentialAlgebraicEquationSolver#solve(double[], boolean, boolean)
   */
  @Override
  protected void solve(double[] t, boolean isReadingTolerance, boolean isPrintingSolution) {
    String type = problem.getType();
    boolean numjac = problem.isNumjac();
    int[] ind = problem.getInd();
    int ndisc = problem.getNdisc();
    int lwork = (38+3*maxn)*maxn+3;
    int liwork = maxn+14;

    int[] ipar = new int[2];

    double[] rpar = new double[1];
    DoubleMatrix Rpar = new DoubleMatrix(rpar);
    double[] y = new double[this.neqn];
    DoubleMatrix Y = new DoubleMatrix(y);
    double[] dy = new double[this.neqn];
    DoubleMatrix Dy = new DoubleMatrix(dy);
    DoubleMatrix Mas = new DoubleMatrix(mas);
    double[] work = new double[lwork];
    int[] iwork = new int[liwork];

    int[] idid = new int[]{1};
    int[] ierr = new int[]{0};
    int lout = 6;
    int maxder = 7;
    /* maxnst is fixed. */
    iwork[13] = 1000000;

    /* Initialization of variable*/
    work[0] = 0.;

    int mf;
    int itol;
    int[] mbnd = new int[4];
    // The problem date is passed for both date arguments of chkdat.
    this.reporter.chkdat(this.driver, this.solver, problem.getPidate(), problem.getPidate());

    // mbnd[0] and mbnd[1] start as the Jacobian's lower and upper bandwidth; mbnd[0] may be
    // widened to neqn below.
    mbnd[0] = this.mljac;
    mbnd[1] = this.mujac;

    // Counts index-0/1, index-2 and index-3 variables into iwork[0..2], e.g. ind = {1, 1, 2, 3}
    // gives 2, 1, 1; any other index aborts.
    if (type.equals("IDE")) {
      iwork[0] = 0;
      iwork[1] = 0;
      iwork[2] = 0;

      for (int i = 0; i < this.neqn; i++) {
        if (ind[i] == 0 || ind[i] == 1) {
          iwork[0] = iwork[0] + 1;
        } else if (ind[i] == 2) {
          iwork[1] = iwork[1] + 1;
        } else if (ind[i] == 3) {
          iwork[2] = iwork[2] + 1;
        } else {
          throw new RuntimeException("MEBDFID: ERROR:   MEBDFI can not solve index " + ind[i] + " problems");
        }
      }

      // ind must be nondecreasing, so {1, 2, 1} fails at i = 2.
      for (int i = 1; i < this.neqn; i++) {
        if (ind[i] < ind[i - 1]) {
          throw new RuntimeException(
              "MEBDFID: ERROR:   MEBDFI requires the index 1,2,3 variables to appear in this order");
        }
      }

      // A banded mass keeps mlmas + mumas + 1 rows per column (mlmas = mumas = 1 gives 3);
      // otherwise it is stored as a full neqn-row matrix.
      if (this.mlmas < this.neqn) {
        this.ldmas = this.mlmas + this.mumas + 1;
      } else {
        this.ldmas = this.neqn;
      }

      // meval fills a two-dimensional ldmas x neqn copy, which is then packed back column by
      // column; mas holds maxn * maxn values, a full mass of maxn equations.
      DoubleMatrix copyMas = createTwoArray(Mas, ldmas, this.neqn);

      // The mass is evaluated before init, so y and dy are still all zeros at this call.
      problem.meval(this.ldmas, this.neqn, t[0], Y, Dy, copyMas, ierr, Rpar, ipar);
      setValueInArray(Mas, copyMas);

    } else if (type.equals("ODE")) {
      // An ODE has an implicit identity mass, so every variable counts as index 1 and the mass
      // bandwidths become 0.
      this.mlmas = 0;
      this.mumas = 0;
      iwork[0] = this.neqn;
      iwork[1] = 0;
      iwork[2] = 0;
    } else if (type.equals("DAE")) {
      // Same index counting, ordering check and mass evaluation as the implicit branch.
      iwork[0] = 0;
      iwork[1] = 0;
      iwork[2] = 0;

      for (int i = 0; i < this.neqn; i++) {
        if (ind[i] == 0 || ind[i] == 1) {
          iwork[0] = iwork[0] + 1;
        } else if (ind[i] == 2) {
          iwork[1] = iwork[1] + 1;
        } else if (ind[i] == 3) {
          iwork[2] = iwork[2] + 1;
        } else {
          throw new RuntimeException("MEBDFID: ERROR:   MEBDFI can not solve index " + ind[i] + " problems");
        }
      }

      for (int i = 1; i < this.neqn; i++) {
        if (ind[i] < ind[i - 1]) {
          throw new RuntimeException(
              "MEBDFID: ERROR:   MEBDFI requires the index 1,2,3 variables to appear in this order");
        }

      }

      if (this.mlmas < this.neqn) {
        this.ldmas = this.mlmas + this.mumas + 1;
      } else {
        this.ldmas = this.neqn;
      }

      DoubleMatrix copyMas = createTwoArray(Mas, ldmas, this.neqn);

      problem.meval(this.ldmas, this.neqn, t[0], Y, Dy, copyMas, ierr, Rpar, ipar);
      setValueInArray(Mas, copyMas);

    } else {
      throw new RuntimeException("MEBDFID: ERROR:   unknown Test Set problem type" + type);

    }

    // A full mass makes the iteration matrix full, so a banded Jacobian is then kept in full storage.
    if (this.mlmas >= this.neqn) {
      mbnd[0] = this.neqn;
    }

    // numjac true selects 22 for a full or 24 for a banded layout; false selects 21 or 23.
    if (numjac) {
      if (mbnd[0] != this.neqn) {
        mf = 24;
      } else {
        mf = 22;
      }
    } else {
      if (mbnd[0] != this.neqn) {
        mf = 23;
      } else {
        mf = 21;
      }
    }

    // For a band, mbnd[2] is the band height and mbnd[3] the leading dimension; mljac = 2, mujac =
    // 1 gives 4 and 6. A full layout sets only mbnd[3] = neqn.
    if (mbnd[0] != this.neqn) {
      mbnd[2] = mbnd[0] + mbnd[1] + 1;
      mbnd[3] = 2 * mbnd[0] + mbnd[1] + 1;
    } else {
      mbnd[3] = this.neqn;
    }

    // ldjac is the leading dimension that jeval later passes for a Jacobian filled straight into
    // pd.
    this.ldjac = mbnd[3];

    boolean[] consis = new boolean[1];
    problem.init(this.neqn, t[0], Y, Dy, consis);
    // Column 1 of ty holds t[0] followed by the initial y values.
    ty.setElement(1, 1, t[0]);
    for (int i = 0; i < y.length; i++) {
      ty.setElement(i + 2, 1, y[i]);
    }

    // The one-element array lets setTolerances change tolvec; itol is then 5 for per-component
    // tolerances and 2 otherwise.
    boolean[] tolflag = new boolean[] {this.tolvec};
    problem.setTolerances(this.neqn, rtol, atol, tolflag);

    this.tolvec = tolflag[0];
    if (this.tolvec) {
      itol = 5;
    } else {
      itol = 2;
    }
    InitSolout(t, y, this.neqn);

    DoubleMebdfi mebdfi = new DoubleMebdfi();
    mebdfi.setSolutionExporter(exporter);

    long startTime = System.nanoTime();
    // Runs ndisc + 1 intervals, reading t[i + 1] each time, so t needs ndisc + 2 entries; each
    // interval restarts from step h0 at t[i].
    for (int i = 0; i <= ndisc; ++i) {
      double[] h = new double[]{this.h0};
      double[] tin = new double[]{t[i]};
      while (true) {
        double tout = t[i + 1];

        long elapsedTime = System.nanoTime();
        double seconds = (elapsedTime - startTime) * 1.0e-9;
        // A wall-clock limit of 60 seconds, measured from before the first interval, is checked
        // before every mebdfi call.
        if(seconds > 60.0) {
          throw new RuntimeException("Computation time was more than 1 minute.");          
        }
              mebdfi.mebdfi(neqn, tin, h, y, dy, tout, t[i + 1], mf, idid, lout, lwork, work, liwork, iwork, mbnd, maxder,
                                  itol, rtol, atol, rpar, ipar, this, this, ierr);
        // ierr = -1 makes the step halve (1e-6 becomes 5e-7), sets idid to -1 and calls mebdfi
        // again with ierr cleared.
        if (ierr[0] == -1) {
          h[0] = h[0] / 2.0;		/* retry with halved step size */
          idid[0] = -1;
          ierr[0] = 0;
          continue;
        }

        // After the first successful return idid switches to 3 and the point is exported.
        if (idid[0] == 1) {		/* solve current interval only */
          idid[0] = 3;			/* continue the integration */
          mebdfi.Solout(tin, y, this.neqn);
          continue;	/* next step */
        } else if (idid[0] == 3) {	/* output intermediate point and continue */

          // With idid 3, only points strictly before tout are exported, so the endpoint is
          // exported once, after the loop.
          if (tin[0] < tout) {
            mebdfi.Solout(tin, y, this.neqn);
          }
          continue;
        }

        // Any idid other than 1 or 3 leaves the loop, and only 0 is then accepted.
        break;
      }

      if (idid[0] != 0) {
        throw new RuntimeException("MEBDFID: ERROR:   MEBDFI returned IDID = " + idid[0]);
      }

      mebdfi.Solout(tin, y, this.neqn);
      // idid is set to 3 so the next interval continues the integration.
      idid[0] = 3;
      // Breakpoint i + 1 goes into column i + 2 of ty, after the initial column.
      ty.setElement(1, i + 2, t[i + 1]);
      for (int j = 0; j < this.neqn; j++) {
        ty.setElement(j + 2, i + 2, y[j]);
      }
    }
    long stopTime = System.nanoTime();
    // cpuTime is elapsed wall-clock time from nanoTime, in seconds.
    cpuTime = (stopTime - startTime) * 1e-9;
  }

  void residide(int n, double t, double[] y, double[] g, double[] dy, int[] ipar, double[] rpar, int[] ierr) {
    DoubleMatrix Y = new DoubleMatrix(y);
    DoubleMatrix DY = new DoubleMatrix(dy);
    DoubleMatrix G = new DoubleMatrix(g);
    DoubleMatrix RPAR = new DoubleMatrix(rpar);
    // The residual is whatever feval computes from y and dy, with no mass term added.
    problem.feval(n, t, Y, DY, G, ierr, RPAR, ipar);
  }

  void pdervide(double t, double[] y, double[][] pd, int n, double[] dy, int meband, double con, int[] ipar,
      double[] rpar, int[] ierr) {
    DoubleMatrix Y = new DoubleMatrix(y);
    DoubleMatrix DY = new DoubleMatrix(dy);
    DoubleMatrix RPAR = new DoubleMatrix(rpar);
    ierr[0] = 0;
    jeval(t, Y, DY, pd, ierr, RPAR, ipar);

    // A nonzero ierr from the Jacobian aborts the run instead of being passed back to the
    // integrator.
    if (ierr[0] != 0) {
      throw new RuntimeException("MEBDFID:   ERROR: MEBDFI can not handle JEVAL IERR");
    }

    // Subtracts (1/con) * M from the Jacobian, placing each band entry in the row layout used for
    // this storage mode (band entry (i, j) in row i - j + mujac, as jeval fills it).
    if (this.mljac < n && this.mlmas < n) {

      // i walks the mass band rows of column j, clipped to the matrix; row mumas + 1 is the
      // diagonal, so with mujac = mumas = 1 and i = 2 the entry lands in pd row mujac.
      for (int j = 1; j <= n; ++j) {
        for (int i = Math.max(1, this.mumas + 1 + 1 - j); i <= Math.min(this.mlmas + this.mumas + 1, this.mumas + 1
            + n - j); ++i) {
          pd[this.mujac - this.mumas + i - 1][j - 1] = pd[this.mujac - this.mumas + i - 1][j - 1]
              - 1. / con * this.mas[(j - 1) * this.ldmas + i - 1];
        }
      }

    } else if (this.mlmas < n) {

      for (int j = 1; j <= n; ++j) {
        for (int i = Math.max(1, this.mumas + 1 + 1 - j); i <= Math.min(this.mlmas + this.mumas + 1, this.mumas + 1
            + n - j); ++i) {
          // Here pd is full but the mass is banded; row j - 2 + i - mumas maps the diagonal band
          // row i = mumas + 1 to pd row j - 1.
          pd[j - 2 + i - this.mumas][j - 1] = pd[j - 2 + i - this.mumas][j - 1]
              - 1. / con * this.mas[(j - 1) * this.ldmas + i - 1];
        }
      }

    } else {

      for (int j = 1; j <= n; ++j) {
        for (int i = 1; i <= n; ++i) {
          // A full mass has ldmas = neqn, so mas is read as a plain column-major neqn x neqn
          // matrix.
          pd[i - 1][j - 1] = pd[i - 1][j - 1] - 1. / con * this.mas[(j - 1) * this.ldmas + i - 1];
        }
      }

    }
  }

  void residode(int n, double t, double[] y, double[] g, double[] dy, int[] ipar, double[] rpar, int[] ierr) {
    double[] d = new double[n];
    DoubleMatrix Y = new DoubleMatrix(y);
    DoubleMatrix D1 = new DoubleMatrix(d);
    DoubleMatrix G = new DoubleMatrix(g);
    DoubleMatrix RPAR = new DoubleMatrix(rpar);
    // feval gets an all-zero derivative array, so g holds f(t, y) before dy is subtracted to form
    // f - y'.
    problem.feval(n, t, Y, D1, G, ierr, RPAR, ipar);


    for (int i = 1; i <= n; ++i) {
      g[i - 1] = g[i - 1] - dy[i - 1];
    }
  }

  void pdervode(double t, double[] y, double[][] pd, int n, double[] dy, int meband, double con, int[] ipar,
                        double[] rpar, int[] ierr) {

    DoubleMatrix Y = new DoubleMatrix(y);
    DoubleMatrix DY = new DoubleMatrix(dy);
    DoubleMatrix PD = new DoubleMatrix(pd);
    DoubleMatrix RPAR = new DoubleMatrix(rpar);
    ierr[0] = 0;

    problem.jeval(meband, n, t, Y, DY, PD, ierr, RPAR, ipar);

    if (ierr[0] != 0) {
      throw new RuntimeException("MEBDFID: ERROR:   MEBDFI can not handle JEVAL IERR");
    }

    // The identity mass scaled by 1/con comes off the diagonal only; con = 0.5 subtracts 2. In
    // band storage the diagonal is pd row mujac.
    if (this.mljac < n) {

      for (int j = 1; j <= n; ++j) {
        pd[this.mujac][j - 1] = pd[this.mujac][j - 1] - 1. / con;
      }

    } else {

      for (int j = 1; j <= n; ++j) {
        pd[j - 1][j - 1] = pd[j - 1][j - 1] - 1. / con;
      }

    }
  }

  void residdae(int n, double t, double[] y, double[] g, double[] dy, int[] ipar, double[] rpar, int[] ierr) {
    DoubleMatrix Y = new DoubleMatrix(y);
    DoubleMatrix DY = new DoubleMatrix(dy);
    DoubleMatrix G = new DoubleMatrix(g);
    DoubleMatrix RPAR = new DoubleMatrix(rpar);
    problem.feval(n, t, Y, DY, G, ierr, RPAR, ipar);

    if (mlmas < n) {

      for (int j = 1; j <= n; j++) {
        // Band column j of mas holds entry (i, j) at offset mumas + i - j, so with mumas = 1 the
        // diagonal sits at offset 1; g becomes f - M * dy.
        for (int i = Math.max(1, j - mumas); i <= Math.min(n, j + mlmas); i++) {
          g[i - 1] = g[i - 1] - this.mas[(j - 1) * ldmas + mumas - j + i] * dy[j - 1];
        }
      }

    } else {

      for (int j = 1; j <= n; ++j) {
        for (int i = 1; i <= n; ++i) {
          // With a full mass every entry of M multiplies dy, subtracting the whole product M * dy
          // from g.
          g[i - 1] = g[i - 1] - this.mas[(j - 1) * ldmas + i - 1] * dy[j - 1];
        }
      }

    }

  }

  void pdervdae(double t, double[] y, double[][] pd, int n, double[] dy, int meband, double con, int[] ipar,
                        double[] rpar, int[] ierr) {
    DoubleMatrix Y = new DoubleMatrix(y);
    DoubleMatrix DY = new DoubleMatrix(dy);
    DoubleMatrix RPAR = new DoubleMatrix(rpar);
    ierr[0] = 0;
    jeval(t, Y, DY, pd, ierr, RPAR, ipar);

    if (ierr[0] != 0) {
      throw new RuntimeException("MEBDFI: ERROR:   MEBDFI can not handle JEVAL IERR");
    }

    // Same mass subtraction as pdervide, chosen by the same band and full cases.
    if (this.mljac < n && this.mlmas < n) {

      for (int j = 1; j <= n; ++j) {
        for (int i = Math.max(1, this.mumas + 1 + 1 - j); i <= Math.min(this.mlmas + this.mumas + 1, this.mumas + 1
            + n - j); ++i) {
          pd[this.mujac - this.mumas + i - 1][j - 1] = pd[this.mujac - this.mumas + i - 1][j - 1]
              - 1. / con * this.mas[(j - 1) * this.ldmas + i - 1];
        }
      }

    } else if (this.mlmas < n) {

      for (int j = 1; j <= n; ++j) {
        for (int i = Math.max(1, this.mumas + 1 + 1 - j); i <= Math.min(this.mlmas + this.mumas + 1, this.mumas + 1
            + n - j); ++i) {
          pd[j - 2 + i - this.mumas][j - 1] = pd[j - 2 + i - this.mumas][j - 1]
              - 1. / con * this.mas[(j - 1) * this.ldmas + i - 1];
        }
      }

    } else {

      for (int j = 1; j <= n; ++j) {

        for (int i = 1; i <= n; ++i) {
          pd[i - 1][j - 1] = pd[i - 1][j - 1] - 1. / con * this.mas[(j - 1) * this.ldmas + i - 1];
        }
      }

    }

  }

  /**
   * Calls jeval into pd; a banded Jacobian beside a full mass is spread into the full pd.
   */
  private void jeval(double t, DoubleMatrix Y, DoubleMatrix DY, double[][] pd, int[] ierr, DoubleMatrix RPAR, int[] ipar) {
    // A banded Jacobian with a full mass is evaluated into an (mljac + mujac + 1)-row band array,
    // then expanded into full form and copied into pd.
    if (this.mljac < this.neqn && this.mlmas >= this.neqn) {
      double[][] band = new double[this.mljac + this.mujac + 1][this.neqn];
      problem.jeval(band.length, this.neqn, t, Y, DY, new DoubleMatrix(band), ierr, RPAR, ipar);
      IvpsArrayUtil.setTwoArray(IvpsArrayUtil.createFullArray(band, this.mljac, this.mujac), pd, 1);
    } else {
      // Otherwise jeval fills pd directly with leading dimension ldjac.
      problem.jeval(this.ldjac, this.neqn, t, Y, DY, new DoubleMatrix(pd), ierr, RPAR, ipar);
    }
  }

  /**
   * Exports t[0] followed by the n values of y as one record; nothing is written when no exporter
   * is set.
   */
  void InitSolout(double[] t, double[] y, int n) {
    if (this.exporter == null)
      return;
    double[] data = new double[1 + n];
    data[0] = t[0];
    for (int i = 1; i <= n; ++i) {
      data[i] = y[i - 1];
    }
    this.exporter.export(data);
  }

  /**
   * Unpacks a 1-based column-major vector into a row x column matrix; with row = 3, entry (j = 1,
   * i = 2) is read from index 2 * 3 + 1 + 1 = 8.
   */
  private DoubleMatrix createTwoArray(DoubleMatrix str, int row, int column) {
    double[][] copy = new double[row][column];

    for (int i = 0; i < column; i++) {
      for (int j = 0; j < row; j++) {
        copy[j][i] = str.getDoubleElement(1, i * row + j + 1);
      }
    }

    return new DoubleMatrix(copy);
  }

  /**
   * Inverse of createTwoArray: packs src column by column back into dest using the same 1-based
   * indexing.
   */
  private void setValueInArray(DoubleMatrix dest, DoubleMatrix src) {
    int row = src.getRowSize();
    int column = src.getColumnSize();

    for (int i = 0; i < column; i++) {
      for (int j = 0; j < row; j++) {
        dest.setElement(1, i * row + j + 1, src.getDoubleElement(j + 1, i + 1));
      }
    }
  }


}
