/*
 * Adapts the BiMD integrator to the problem interface. The constructor sets default tolerances and
 * step size. solve checks the problem type and index, loads the initial values and tolerances,
 * then calls DoubleBimd once for each interval between consecutive time points. After each
 * interval it writes y into the next column of ty and adds the interval's iwork counters to a
 * running total. This object is passed to bimd as the callback for the function, Jacobian, mass
 * and output roles, and its methods wrap the arrays in DoubleMatrix objects and forward them to
 * the problem.
 */
package org.obvotec.daej.doublePrecision;

import org.obvotec.nfc.matrix.DoubleMatrix;

public class DoubleBimdd extends AbstractDoubleDaejDifferentialAlgebraicEquationSolver {

  /**
   * BiMD's integer work area; after a solve, iwork[11..29] hold the counters of all intervals.
   */
  private int[] iwork;

  /**
   * コンストラクタ
   * 
   * @param problem
   */
  public DoubleBimdd(DoubleDaejDifferentialAlgebraicEquation problem) {
    this.problem = problem;
    int neqn = problem.getNumberOfEquation();
    // Entry 0 is written next, so neqn must be at least 1.
    this.rtol = new double[neqn];
    this.atol = new double[neqn];
    // Only element 0 is set; a vector tolerance setter spreads it over the other entries.
    this.rtol[0] = 1.0e-6;
    this.atol[0] = 1.0e-6;
    this.h0 = 1.0e-6;
    this.solver = "BIMD";
    this.driver = "bimdd";
  }

  @Override
  protected void solve(double[] time, boolean isReadingTolerance, boolean isPrintingSolution) {
    /*
     * BiMD setup
     */

    int neqn = problem.getNumberOfEquation();
    String type = problem.getType();
    boolean numjac = problem.isNumjac();
    int[] ind = problem.getInd();
    int mljac = problem.getMljac();
    int mujac = problem.getMujac();
    int mumas = problem.getMumas();
    int mlmas = problem.getMlmas();
    int ndisc = problem.getNdisc();

    int md = 400;
    // With md = 400, lwork = 24 + 400 * 1270 = 508024 and liwork = 440; ipar has neqn + 1 entries.
    int lwork = 24 + md *(70 + 3 * md);
    int liwork = 40 + md;
    int[] ipar = new int[neqn + 1];
    double[] rpar = new double[1];
    double[] y = new double[neqn];
    DoubleMatrix Y = new DoubleMatrix(y);
    double[] dy = new double[neqn];
    DoubleMatrix Dy = new DoubleMatrix(dy);
    int iout = 0;
    double[] work = new double[lwork];
    this.iwork = new int[liwork];

    int imas, itol, i, j, ijac;
    boolean[] consis = new boolean[1];
    reporter.chkdat(this.driver, this.solver, this.problem.getPidate(), this.problem.getPidate());
    // Decide the type of equation
    if ( type.equals("IDE")) {
      throw new RuntimeException("BiMDd: ERROR: BiMD can not solve IDEs");
    } else if ( type.equals("ODE")) {
      imas = 0;
    } else if ( type.equals("DAE")) {
      // For a DAE, iwork[8], iwork[9] and iwork[10] count the variables of index 0 or 1, of index
      // 2 and of index 3; the array is freshly allocated, so counting starts at zero. For example,
      // ind = [1, 1, 2] gives 2, 1 and 0.
      imas = 1;
      for ( i = 0; i < neqn; i++ ) {
        if (ind[i] == 0 || ind[i] == 1) {
          iwork[8]++;
        } else if ( ind[i] == 2) {
          iwork[9]++;
        } else if (ind[i] == 3) {
          iwork[10]++;
        } else {
          throw new RuntimeException("BiMDd: ERROR: BiMD can not solve index " + ind[i]+" problems");
        }
      }
      // Each index must be at least the one before it, so [1, 2, 1] is rejected at i = 2.
      for ( i = 1; i < neqn; i ++) {
        if ( ind[i] < ind[i - 1]) {
          throw new RuntimeException("BiMDd: ERROR: BiMD requires the index 1,2,3 variables "
              + "to appear in this order");
        }
      }
    } else  {
      throw new RuntimeException("BiMDd: ERROR: unknown Test Set problem type"+type);
    }

    // Decide the parameters
    if ( numjac)
      ijac = 0;
    else
      ijac = 1;

    // Decide the initial values

    problem.init(neqn, time[0], Y, Dy, consis);

    // Column 1 of ty gets the start time and initial values; y[i] goes to row i + 2 because row 1
    // holds the time.
    this.ty.setElement(1, 1, time[0]);
    for ( i = 0; i < y.length; i++ ) {
      this.ty.setElement(i + 2, 1, y[i]);
    }

    // Set the tolerance
    boolean[] tolflag = new boolean[1];
    // The problem may switch between scalar and vector tolerances through this one-element flag,
    // and its answer replaces tolvec.
    tolflag[0] = this.tolvec;
    problem.setTolerances(neqn, this.rtol, this.atol, tolflag);
    tolvec = tolflag[0];
    if ( tolvec) {
      // rtolvec turns true if any entry differs from entry 0; with neqn = 1 the loop does not run,
      // so a single rtol always passes.
      boolean rtolvec = false;
      for ( j = 1; j < neqn; j++ ) {
        rtolvec = rtolvec || ( this.rtol[j] != this.rtol[0]);
      }
      if (rtolvec) {
        throw new RuntimeException("BiMDd: ERROR: BiMD does not handle vector-valued relative error tolerance");
      }
      // itol = 1 tells bimd to read atol and rtol per component, and itol = 0 tells it to use only
      // entry 0.
      itol = 1;
    } else {
      itol = 0;
    }

    // Set the solout function
    iout = 1;

    //OPTIONS FOR RUNNING BIMD
    
    ipar[0] = neqn;
    // ipar[0] holds neqn, and ipar[1..neqn] hold 1 to neqn.
    for ( i = 1; i <= neqn; i++ ) {
      ipar[i] = i;
    }

    // Sums the iwork counters 11 to 29 over all intervals, because each bimd call reports only its
    // own interval.
    int[] icount = new int[30];
    for (j = 11; j < 30; j++) {
      icount[j] = 0;
    }

    // Exports the starting point before the first interval, and only if an exporter is set.
    this.InitSolout(time, y, neqn);
    DoubleBimd bimd = new DoubleBimd();
    bimd.setSolutionExporter(this.exporter);

    long startTime = System.nanoTime( );

    // Interval i runs from time[i] to time[i + 1]. h and tt restart from h0 and time[i] each time,
    // while y carries over from the interval before.
    for ( i = 0; i <= ndisc; i++) {
      double[] h = new double[1];
      double[] tt = new double[1];
      h[0] = this.h0;
      tt[0] = time[i];
      int[] idid = new int[1];
      bimd.bimd( neqn, this, tt, time[i + 1],
          y, h, this.rtol, this.atol, itol,
          this, ijac, mljac, mujac,
          this, imas, mlmas, mumas,
          this, iout, work, lwork, iwork, liwork, rpar,
          ipar, idid);
      // A nonzero idid ends the whole solve with an exception; the columns of ty written so far
      // stay in place.
      if (idid[0] != 0) {
        throw new RuntimeException("BiMDd: ERROR: BiMD returned IDID = " + idid[0]);
      }
      for ( j = 11; j < 30; j++) {
        icount[j] += iwork[j];
      }
      // Column i + 2 gets the end of interval i, so with ndisc = 1, columns 1, 2 and 3 hold
      // time[0], time[1] and time[2].
      this.ty.setElement(1, i + 2, time[i + 1]);
      for (j=0; j<neqn; j++ ) { this.ty.setElement(j + 2, i + 2, y[j]);}
    }

    long stopTime = System.nanoTime( );
    // Wall-clock time of the interval loop only, in seconds; the setup above is not timed.
    this.cpuTime = ( stopTime - startTime ) * 1.0e-9;
    // Leaves the totals for all intervals in iwork instead of the last interval's counts.
    for ( j = 11; j < 30; j++) { iwork[j] = icount[j];}

  }// end of solve method



  void odef ( int n, double t, double[] y, double[] f,
      int[] ierr, double[] rpar, int[] ipar ) {
    ierr[0] = 0;
    DoubleMatrix Y = new DoubleMatrix(y);
    DoubleMatrix F = new DoubleMatrix(f);
    DoubleMatrix RPAR = new DoubleMatrix(rpar);

    // y is passed both as the state and as its derivative.
    problem.feval(n, t, Y, Y, F, ierr, RPAR, ipar);
  }

  void odejac ( int n, double x, double[] y, double[][] dfy, int ldfy,
      int[] ierr, double[] rpar, int[] ipar) {
    ierr[0] = 0;
    DoubleMatrix Y = new DoubleMatrix(y);
    DoubleMatrix DFY = new DoubleMatrix(dfy);
    DoubleMatrix RPAR = new DoubleMatrix(rpar);

    problem.jeval(ldfy, n, x, Y, Y, DFY, ierr, RPAR, ipar);
  }


  void odemas ( int n, double[][] am, int lmas, int[] ierr, double[] rpar, int[] ipar) {

  }

  void daef ( int n, double t, double[] y, double[] f,
      int[] ierr, double[] rpar, int[] ipar) {
    DoubleMatrix Y = new DoubleMatrix(y);
    DoubleMatrix F = new DoubleMatrix(f);
    DoubleMatrix RPAR = new DoubleMatrix(rpar);

    problem.feval(n, t, Y, Y, F, ierr, RPAR, ipar);
  }

  void daejac ( int n, double x, double[] y, double[][] dfy, int ldfy,
      int[] ierr, double[] rpar, int[] ipar) {
    ierr[0] = 0;
    DoubleMatrix Y = new DoubleMatrix(y);
    DoubleMatrix DFY = new DoubleMatrix(dfy);
    DoubleMatrix RPAR = new DoubleMatrix(rpar);

    problem.jeval(ldfy, n, x, Y, Y, DFY, ierr, RPAR, ipar);
  }

  void daemas ( int n, double[][] am, int lmas, int[] ierr,
      double[] rpar, int[] ipar) {
    // meval gets x = 0 and a one-element zero y, not the current time and state.
    double x=0.0;
    double[] y=new double[1];
    ierr[0] = 0;
    DoubleMatrix Y = new DoubleMatrix(y);
    DoubleMatrix AM = new DoubleMatrix(am);
    DoubleMatrix RPAR = new DoubleMatrix(rpar);
    problem.meval(lmas, n, x, Y, Y, AM, ierr, RPAR, ipar);
  }

  /**
   * Builds [t0, y1, ..., yn], the layout SolutionExporter.export reads, with the time first.
   */
  void InitSolout ( double[] t, double[] y, int neqn ) {
    if (this.exporter == null) {
      return;
    }

    double[] data = new double[ 1 + neqn ];
    data[0] = t[0];
    for (int i = 1; i <= neqn; i++ ) {
      data[i] = y[i - 1];
    }
    this.exporter.export(data);
  }
}
