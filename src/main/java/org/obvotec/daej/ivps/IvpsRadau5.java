/*
 * Integrates M y' = f(x, y) with a three-stage Radau IIA scheme. integrate() checks the WORK and
 * IWORK settings, then loops over steps. Each step computes or reuses the Jacobian, factors one
 * real and one complex iteration matrix, and solves the stage equations by simplified Newton. An
 * error estimate then accepts or rejects the step and picks the next size. Stage increments,
 * transformed stages, scal and the dense-output coefficients live in the caller's RworkForRadau5
 * arrays and are shared by all private helpers, which also use the first n entries of cont as
 * scratch. Problem data reach the solver only through the overridable f, jacobian, mass and output
 * hooks, which radau5() routes to the IvpsRadau5d callbacks.
 */
package org.obvotec.daej.ivps;

import static org.obvotec.daej.ivps.IvpsLuDecomposition.*;

/**
 * RADAU5: the 3-stage Radau IIA method of order 5 for M y' = f(x, y) with a constant, possibly
 * singular M (DAEs up to index 3): simplified Newton iteration, embedded error estimate and
 * step-size control. Jacobian (analytic or by differences) and M full or banded. The core reaches
 * its driver through the protected hooks. IWORK(1), (9), (10) (Hessenberg form, second-order
 * structure) are not supported.
 */
public class IvpsRadau5 {

  /**
   * C1 and C2 are the inner nodes (4 − √6)/10 and (4 + √6)/10 of the step, and the third node is
   * 1. DD1..DD3 weight the stage increments in the error estimate, and U1, ALPH and BETA, divided
   * by h, shift the real and complex iteration matrices. TI maps stage increments to transformed
   * stages and T maps them back.
   */
  private static final double SQ6 = Math.sqrt(6.0), C1 = (4.0 - SQ6) / 10.0, C2 = (4.0 + SQ6) / 10.0, C1M1 = C1 - 1.0,
      C2M1 = C2 - 1.0, DD1 = -(13.0 + 7.0 * SQ6) / 3.0, DD2 = (-13.0 + 7.0 * SQ6) / 3.0, DD3 = -1.0 / 3.0,
      U1 = 3.6378342527444957322, ALPH = 2.6810828736277521339, BETA = 3.0504301992474105694,
      T11 = 9.1232394870892942792e-02, T12 = -0.14125529502095420843, T13 = -3.0029194105147424492e-02,
      T21 = 0.24171793270710701896, T22 = 0.20412935229379993199, T23 = 0.38294211275726193779,
      T31 = 0.96604818261509293619, TI11 = 4.3255798900631553510, TI12 = 0.33919925181580986954,
      TI13 = 0.54177053993587487119, TI21 = -4.1787185915519047273, TI22 = -0.32768282076106238708,
      TI23 = 0.47662355450055045196, TI31 = -0.50287263494578687595, TI32 = 2.5719269498556054292,
      TI33 = -0.59603920482822492497;

  /**
   * Only the hooks f, jacobian and mass read these callbacks, so a subclass that calls integrate
   * directly must override those hooks.
   */
  private IvpsRadau5d fcn, jac, mas;

  /** Dimension, problem type (0: M = I) and the caller's data, as the hooks pass them on. */
  protected int n, imas;
  protected double[] rpar;
  protected int[] ipar;

  /** Band values of the current call. */
  protected RadauCommon rc;

  private boolean bandJ, bandM;
  /**
   * itol selects one scalar tolerance pair (0) or one pair per component. nind1 and nind2 count
   * the index-1 and index-2 components, which lead y in that order. newt is the iteration count of
   * the last Newton solve and feeds the step-size safety factor.
   */
  private int itol, mlmas, mumas, nit, nind1, nind2, newt;
  private double[][] fjac, fmas, e1, e2r, e2i;
  private int[] ip1, ip2;
  /**
   * rt and at are the transformed tolerances. z1..z3 hold stage increments and f1..f3 the
   * transformed stages during Newton; f1 and f2 also serve as scratch in numjac and estimate.
   */
  private double[] rt, at, z1, z2, z3, f1, f2, f3, y0, scal, cont;
  /**
   * hhfac is the factor scal must still be divided by before the next Newton solve: the full h
   * right after scale(), a step ratio after a rejection. faccon and theta carry the Newton
   * contraction estimate between steps.
   */
  private double uround, thet, fnewt, x, h, hhfac, faccon, theta, fac1, alphn, betan;

  /** Runs RADAU5 on the driver's callbacks; arguments as RADAU5's (lwork, liwork unused). */
  public void radau5(int n, IvpsRadau5d fcn, double[] x, double[] y, double xend, double[] h, double[] rtol, double[] atol, int itol,
      IvpsRadau5d jac, int ijac, int[] mljac, int[] mujac, IvpsRadau5d mas, int imas, int mlmas, int[] mumas, int iout,
      RworkForRadau5 work, int lwork, IworkForRadau5 iwork, int liwork, double[] rpar, int[] ipar, int[] idid) {
    this.fcn = fcn;
    this.jac = jac;
    this.mas = mas;
    // Band widths arrive as one-element arrays and are unwrapped here.
    integrate(n, x, y, xend, h, rtol, atol, itol, ijac, mljac[0], mujac[0], imas, mlmas, mumas[0], iout, work, iwork, rpar, ipar, idid);
  }

  /** f(x, y) into f. */
  protected void f(double x, double[] y, double[] f) {
    if (this.imas == 0) {
      this.fcn.odef(this.n, x, y, f, this.rpar, this.ipar);
    } else {
      this.fcn.daef(this.n, x, y, f, this.rpar, this.ipar);
    }
  }

  /** The Jacobian at (x, y) into dfy with ldfy rows. */
  protected void jacobian(double x, double[] y, double[][] dfy, int ldfy) {
    if (this.imas == 0) {
      this.jac.odejac(this.n, x, y, dfy, ldfy, this.rpar, this.ipar);
    } else {
      this.jac.daejac(this.n, x, y, dfy, ldfy, this.rpar, this.ipar);
    }
  }

  /** The mass matrix into am with lmas rows; called only when imas = 1. */
  protected void mass(double[][] am, int lmas) {
    this.mas.daemas(this.n, am, lmas, this.rpar, this.ipar);
  }

  /** The solution after each accepted step when iout != 0. */
  protected void output(double x, double[] y) {
  }

  /**
   * Integrates from xa[0] to xend; mljac, mujac, mlmas, mumas as the caller gives them. On return
   * xa[0], y hold the point reached, ha[0] the predicted step and idid[0] RADAU5's code.
   */
  protected final void integrate(int n, double[] xa, double[] y, double xend, double[] ha, double[] rtol, double[] atol, int itol, int ijac,
      int mljac, int mujac, int imas, int mlmas, int mumas, int iout, RworkForRadau5 w, IworkForRadau5 iw, double[] rpar, int[] ipar,
      int[] idid) {
    this.n = n;
    this.imas = imas;
    this.rpar = rpar;
    this.ipar = ipar;
    this.itol = itol;
    iw.nfcn[0] = iw.njac[0] = iw.nstep[0] = iw.naccpt[0] = iw.nrejct[0] = iw.ndec[0] = iw.nsol[0] = 0;
    this.x = xa[0];
    // parameters; 0 selects the default
    this.uround = def(w.work1[0], 1.0e-16);
    this.thet = def(w.work3[0], 0.001);
    // facl and facr hold reciprocals. With the defaults 0.2 and 8 they are 5 and 0.125, so the
    // quotient h/hnew stays in [0.125, 5]: a new step is at most 8 times longer and at least 5
    // times shorter.
    final double safe = def(w.work2[0], 0.9), quot1 = def(w.work5[0], 1.0), quot2 = def(w.work6[0], 1.2),
        hmax = def(w.work7[0], xend - this.x), facl = 1.0 / def(w.work8[0], 0.2), facr = 1.0 / def(w.work9[0], 8.0);
    final int nmax = iw.iw2[0] == 0 ? 100000 : iw.iw2[0];
    this.nit = iw.iw3[0] == 0 ? 7 : iw.iw3[0];
    // nind1 defaults to n, making every component index 1. The three counts must add up to n, or
    // the run ends with idid -1.
    this.nind1 = iw.iw5[0] == 0 ? n : iw.iw5[0];
    this.nind2 = iw.iw6[0];
    // pred picks the predictive controller for IWORK(8) values up to 1; startn makes Newton start
    // from zero on every step.
    final boolean startn = iw.iw4[0] != 0, pred = iw.iw8[0] <= 1;
    // Any out-of-range setting ends the run with idid -1 before y, xa or ha are touched.
    boolean bad = this.uround <= 1.0e-19 || this.uround >= 1.0 || safe <= 0.001 || safe >= 1.0 || this.thet >= 1.0 || quot1 > 1.0
        || quot2 < 1.0 || facl < 1.0 || facr > 1.0 || nmax < 0 || this.nit <= 0 || this.nind1 + this.nind2 + iw.iw7[0] != n;
    // tolerances as the method uses them
    this.rt = new double[n];
    this.at = new double[n];
    // With itol 0 only the first rtol and atol entries are read. Each rtol becomes 0.1·rtol^(2/3),
    // and atol keeps its ratio to it: rtol 1e-6 and atol 1e-8 give rt 1e-5 and at 1e-7.
    for (int i = 0; i < (itol == 0 ? 1 : n); i++) {
      bad |= atol[i] <= 0.0 || rtol[i] <= 10.0 * this.uround;
      this.rt[i] = 0.1 * Math.pow(rtol[i], 2.0 / 3.0);
      this.at[i] = this.rt[i] * atol[i] / rtol[i];
    }
    // With rt[0] = 1e-5 and uround 1e-16 the default is max(1e-10, min(0.03, 0.00316)) = 0.00316.
    this.fnewt = def(w.work4[0], Math.max(10.0 * this.uround / this.rt[0], Math.min(0.03, Math.sqrt(this.rt[0]))));
    bad |= this.fnewt <= this.uround / this.rt[0];
    // A lower width of n or more means full storage. The widths are then set to n, so the band
    // loops in numjac, mv and decomp span whole rows and columns.
    this.bandJ = mljac < n;
    if (!this.bandJ) {
      mljac = mujac = n;
    }
    this.bandM = mlmas < n;
    if (!this.bandM) {
      mlmas = mumas = n;
    }
    this.mlmas = mlmas;
    this.mumas = mumas;
    // decomp fills the iteration matrices only over the Jacobian band, so the mass band must fit
    // inside it.
    if (bad || imas == 1 && (mlmas > mljac || mumas > mujac)) {
      idid[0] = -1;
      return;
    }
    final RadauCommon c = this.rc = new RadauCommon();
    c.mle = mljac;
    c.mue = mujac;
    c.mbjac = mljac + mujac + 1;
    c.mbb = mlmas + mumas + 1;
    // Banded LU storage needs mljac extra leading rows for fill-in from pivoting, so the factored
    // matrices get mbjac + mljac rows, while the Jacobian needs only mbjac.
    final int ldjac = this.bandJ ? c.mbjac : n, lde = this.bandJ ? c.mbjac + mljac : n;
    this.fjac = new double[ldjac][n];
    this.e1 = new double[lde][n];
    this.e2r = new double[lde][n];
    this.e2i = new double[lde][n];
    // These are the caller's own arrays, so the caller sees every value written to them.
    this.ip1 = iw.ieip1;
    this.ip2 = iw.ieip2;
    this.z1 = w.z1;
    this.z2 = w.z2;
    this.z3 = w.z3;
    this.f1 = w.f1;
    this.f2 = w.f2;
    this.f3 = w.f3;
    this.y0 = w.y0;
    this.scal = w.scal;
    this.cont = w.cont;
    if (imas == 1) {
      this.fmas = new double[this.bandM ? c.mbb : n][n];
      // M is read once and kept constant for the whole run.
      mass(this.fmas, this.fmas.length);
    }

    final double posneg = xend >= this.x ? 1.0 : -1.0, hmaxn = Math.min(Math.abs(hmax), Math.abs(xend - this.x));
    // A start step no larger than 10·uround becomes 1e-6. The step is then clamped to hmaxn and
    // signed by the direction of integration.
    this.h = posneg * Math.min(Math.abs(ha[0]) <= 10.0 * this.uround ? 1.0e-6 : Math.abs(ha[0]), hmaxn);
    double hold = this.h, hnew, hacc = 0.0, erracc = 0.0;
    // If x + 1.0001·h reaches xend, this is the last step, and h is set to land on xend exactly.
    boolean last = (this.x + 1.0001 * this.h - xend) * posneg >= 0.0, first = true, reject = false, caljac = false, needJac = true,
        needDec = true;
    if (last) {
      this.h = xend - this.x;
    }
    double hopt = this.h;
    this.faccon = 1.0;
    this.hhfac = this.h;
    // nsing is never reset, so the fifth singular factorization in the run ends it with idid -4.
    int nsing = 0;
    // numjac differences against y0 and the estimate adds y0, so scal and y0 = f(x, y) must be
    // ready before the first pass.
    scale(y);
    f(this.x, y, this.y0);
    iw.nfcn[0] = 1;
    while (true) {
      // After an acceptance a new Jacobian is taken only if Newton contracted slowly. After a
      // rejection one is taken only if none was computed since the last acceptance.
      if (needJac) {
        iw.njac[0]++;
        if (ijac == 0) {
          numjac(y);
        } else {
          jacobian(this.x, y, this.fjac, ldjac);
        }
        caljac = true;
      }
      // 1: Newton converged, 0: step cut for slow convergence, -1: Newton failed, -2: singular matrix
      int st = 1;
      if (needDec) {
        // The shifts depend on h, so every change of h passes through here, except the
        // accepted-step branch that keeps h.
        this.fac1 = U1 / this.h;
        this.alphn = ALPH / this.h;
        this.betan = BETA / this.h;
        if (decomp() == 0) {
          iw.ndec[0]++;
        } else if (++nsing >= 5) {
          idid[0] = -4;
          break;
        } else {
          st = -2;
        }
      }
      if (st > 0) {
        // nstep counts attempted steps, rejected ones included, but not passes ended by a singular
        // matrix.
        if (++iw.nstep[0] > nmax) {
          idid[0] = -2;
          break;
        }
        // The run ends with idid -3 when the step is too small to move x. At x = 1e10 with uround
        // 1e-16 this happens once |h| ≤ 1e-5.
        if (0.1 * Math.abs(this.h) <= Math.abs(this.x) * this.uround) {
          idid[0] = -3;
          break;
        }
        // index 2 and 3 variables are scaled by 1/h and 1/h^2
        for (int i = this.nind1; i < n; i++) {
          this.scal[i] /= i < this.nind1 + this.nind2 ? this.hhfac : this.hhfac * this.hhfac;
        }
        // Newton starts from zero on the first step or when IWORK(4) asks; otherwise it starts
        // from the last step's collocation polynomial.
        start(first || startn, hold);
        st = newton(y, iw);
      }
      if (st > 0) {
        final double err = estimate(y, first || reject, iw);
        // The safety factor falls as Newton needs more iterations. With nit 7, one iteration keeps
        // 0.9 and six give 0.9·15/20 = 0.675.
        final double fac = Math.min(safe, safe * (1 + 2 * this.nit) / (this.newt + 2 * this.nit));
        // With err = 0.0625 and factor 0.9, err^0.25 = 0.5 and quot ≈ 0.556, so hnew = 1.8·h.
        double quot = Math.max(facr, Math.min(facl, Math.pow(err, 0.25) / fac));
        hnew = this.h / quot;
        if (err < 1.0) {
          first = false;
          iw.naccpt[0]++;
          if (pred) {
            // predictive controller of Gustafsson
            if (iw.naccpt[0] > 1) {
              // The predictive quotient uses the last accepted step and its error, floored at
              // 0.01. Taking the larger quotient keeps the smaller of the two proposed steps.
              quot = Math.max(quot, Math.max(facr, Math.min(facl, hacc / this.h * Math.pow(err * err / erracc, 0.25) / safe)));
              hnew = this.h / quot;
            }
            hacc = this.h;
            erracc = Math.max(1.0e-2, err);
          }
          hold = this.h;
          this.x += this.h;
          // The third node is 1, so y advances by z3. cont takes the new y and the divided
          // differences of the stage polynomial, which start() extrapolates.
          for (int i = 0; i < n; i++) {
            y[i] += this.z3[i];
            final double ak = (this.z1[i] - this.z2[i]) / (C1 - C2), c2 = (this.z2[i] - this.z3[i]) / C2M1, c3 = (ak - c2) / C1M1;
            this.cont[i] = y[i];
            this.cont[n + i] = c2;
            this.cont[2 * n + i] = c3;
            this.cont[3 * n + i] = c3 - (ak - this.z1[i] / C1) / C2;
          }
          // Recomputing scal from the new y ends the accumulated division by step sizes.
          scale(y);
          if (iout != 0) {
            output(this.x, y);
          }
          // From here on the Jacobian belongs to an earlier point.
          caljac = false;
          if (last) {
            // ha reports hopt, set at the previous acceptance, rather than the shortened final h.
            this.h = hopt;
            idid[0] = 1;
            break;
          }
          f(this.x, y, this.y0);
          iw.nfcn[0]++;
          hnew = posneg * Math.min(Math.abs(hnew), hmaxn);
          hopt = Math.min(this.h, hnew);
          // Right after a rejection the step may not grow past the one just accepted.
          if (reject) {
            hnew = posneg * Math.min(Math.abs(hnew), Math.abs(this.h));
          }
          reject = false;
          needJac = this.theta > this.thet;
          needDec = true;
          // The run ends early when hnew/quot1 would reach xend, so with quot1 < 1 the final step
          // can be up to 1/quot1 times hnew.
          if ((this.x + hnew / quot1 - xend) * posneg >= 0.0) {
            this.h = xend - this.x;
            last = true;
          } else if (!needJac && hnew / this.h >= quot1 && hnew / this.h <= quot2) {
            needDec = false;
          } else {
            this.h = hnew;
          }
          this.hhfac = this.h;
          continue;
        }
        // A rejected first step is cut tenfold. Later rejections take the controller's hnew, and
        // hhfac records the ratio so the next pass rescales scal.
        if (first) {
          this.h *= 0.1;
          this.hhfac = 0.1;
        } else {
          this.hhfac = hnew / this.h;
          this.h = hnew;
        }
        // Rejections before the first acceptance are not counted.
        if (iw.naccpt[0] >= 1) {
          iw.nrejct[0]++;
        }
      } else if (st < 0) {
        this.h *= 0.5;
        // a singular matrix comes before the pending factor has scaled scal
        this.hhfac = st == -2 ? 0.5 * this.hhfac : 0.5;
      }
      reject = true;
      last = false;
      needDec = true;
      needJac = !caljac;
    }
    // Every exit except bad input reports the last x and h.
    xa[0] = this.x;
    ha[0] = this.h;
  }

  private static double def(double v, double d) {
    return v == 0.0 ? d : v;
  }

  private void scale(double[] y) {
    for (int i = 0; i < this.n; i++) {
      final int k = this.itol == 0 ? 0 : i;
      this.scal[i] = this.at[k] + this.rt[k] * Math.abs(y[i]);
    }
  }

  // Jacobian by differences; columns a band apart are perturbed together
  private void numjac(double[] y) {
    // Columns md apart touch disjoint rows of the band, so one f call per residue class k fills
    // all of them; full storage takes n calls.
    final int mu = this.rc.mue, ml = this.rc.mle, md = Math.min(this.rc.mbjac, this.n);
    for (int k = 0; k < md; k++) {
      for (int j = k; j < this.n; j += md) {
        this.f1[j] = y[j];
        // f1 saves y[j] so that it can be restored exactly. The same increment is recomputed from
        // the restored value for the quotient.
        y[j] += Math.sqrt(this.uround * Math.max(1.0e-5, Math.abs(y[j])));
      }
      f(this.x, y, this.cont);
      for (int j = k; j < this.n; j += md) {
        y[j] = this.f1[j];
        final double delt = Math.sqrt(this.uround * Math.max(1.0e-5, Math.abs(y[j])));
        for (int i = Math.max(0, j - mu); i <= Math.min(this.n - 1, j + ml); i++) {
          // In banded storage, J(i, j) sits in row i − j + mu.
          this.fjac[this.bandJ ? i - j + mu : i][j] = (this.cont[i] - this.y0[i]) / delt;
        }
      }
    }
  }

  private double massAt(int i, int j) {
    if (this.imas == 0) {
      return i == j ? 1.0 : 0.0;
    }
    return !this.bandM ? this.fmas[i][j] : IvpsArrayUtil.getBandElement(this.fmas, this.mumas, i, j);
  }

  // (M v)_i
  private double mv(double[] v, int i) {
    if (this.imas == 0) {
      return v[i];
    }
    double s = 0.0;
    // With full storage mlmas = mumas = n, so the loop covers the whole row.
    for (int j = Math.max(0, i - this.mlmas); j <= Math.min(this.n - 1, i + this.mumas); j++) {
      s += massAt(i, j) * v[j];
    }
    return s;
  }

  // factors E1 = fac1 M - J and E2 = (alphn + i betan) M - J
  private int decomp() {
    final int ml = this.rc.mle, mu = this.rc.mue;
    for (int j = 0; j < this.n; j++) {
      for (int i = Math.max(0, j - mu); i <= Math.min(this.n - 1, j + ml); i++) {
        // J is real, so E2 is stored as real and imaginary parts, and its imaginary part is
        // betan·M.
        final double m = massAt(i, j), d = this.bandJ ? this.fjac[i - j + mu][j] : this.fjac[i][j];
        // Banded entries move down by ml rows to leave room for fill-in.
        final int r = this.bandJ ? i - j + ml + mu : i;
        this.e1[r][j] = this.fac1 * m - d;
        this.e2r[r][j] = this.alphn * m - d;
        this.e2i[r][j] = this.betan * m;
      }
    }
    // A nonzero code from E1 returns at once, without factoring E2.
    final int ier = this.bandJ ? factorBand(this.e1, this.n, ml, mu, this.ip1) : factor(this.e1, this.n, this.ip1);
    return ier != 0 ? ier
        : this.bandJ ? factorBandComplex(this.e2r, this.e2i, this.n, ml, mu, this.ip2) : factorComplex(this.e2r, this.e2i, this.n, this.ip2);
  }

  private void solve1(double[] b) {
    if (this.bandJ) {
      solveBand(this.e1, this.n, this.rc.mle, this.rc.mue, this.ip1, b);
    } else {
      solve(this.e1, this.n, this.ip1, b);
    }
  }

  // starting values: zero or the extrapolated collocation polynomial of the last step
  private void start(boolean zero, double hold) {
    final int n = this.n;
    // The polynomial is evaluated at each node times h/hold past the end of the last step,
    // measured in units of hold.
    final double c3q = this.h / hold, c1q = C1 * c3q, c2q = C2 * c3q;
    for (int i = 0; i < n; i++) {
      final double a1 = this.cont[n + i], a2 = this.cont[2 * n + i], a3 = this.cont[3 * n + i];
      final double z1 = zero ? 0.0 : c1q * (a1 + (c1q - C2M1) * (a2 + (c1q - C1M1) * a3)),
          z2 = zero ? 0.0 : c2q * (a1 + (c2q - C2M1) * (a2 + (c2q - C1M1) * a3)),
          z3 = zero ? 0.0 : c3q * (a1 + (c3q - C2M1) * (a2 + (c3q - C1M1) * a3));
      this.z1[i] = z1;
      this.z2[i] = z2;
      this.z3[i] = z3;
      this.f1[i] = TI11 * z1 + TI12 * z2 + TI13 * z3;
      this.f2[i] = TI21 * z1 + TI22 * z2 + TI23 * z3;
      this.f3[i] = TI31 * z1 + TI32 * z2 + TI33 * z3;
    }
  }

  // simplified Newton iteration for the stages; returns 1 when converged, 0 after cutting h for
  // slow convergence, -1 to reject the step
  private int newton(double[] y, IworkForRadau5 iw) {
    final int n = this.n;
    final double[] z1 = this.z1, z2 = this.z2, z3 = this.z3, f1 = this.f1, f2 = this.f2, f3 = this.f3, t = this.cont;
    // Until two iterations give a rate, the last step's factor, floored at uround and raised to
    // 0.8, serves as the contraction estimate.
    this.faccon = Math.pow(Math.max(this.faccon, this.uround), 0.8);
    this.theta = Math.abs(this.thet);
    final double[][] zs = {z1, z2, z3};
    final double[] cs = {C1, C2, 1.0};
    double dynold = 0.0, thqold = 0.0;
    for (this.newt = 0;;) {
      if (this.newt >= this.nit) {
        return -1;
      }
      for (int k = 0; k < 3; k++) {
        for (int i = 0; i < n; i++) {
          t[i] = y[i] + zs[k][i];
        }
        // Each stage value y + z_k is evaluated at x + c_k·h, and the result overwrites z_k; t is
        // the first n entries of cont.
        f(this.x + cs[k] * this.h, t, zs[k]);
      }
      iw.nfcn[0] += 3;
      for (int i = 0; i < n; i++) {
        // The right sides are TI applied to the stage f values minus the shifted M times the
        // transformed stages. z1 is solved with E1, and the pair (z2, z3) is solved as one complex
        // system with E2.
        final double a1 = z1[i], a2 = z2[i], a3 = z3[i], m1 = mv(f1, i), m2 = mv(f2, i), m3 = mv(f3, i);
        z1[i] = TI11 * a1 + TI12 * a2 + TI13 * a3 - this.fac1 * m1;
        z2[i] = TI21 * a1 + TI22 * a2 + TI23 * a3 - this.alphn * m2 + this.betan * m3;
        z3[i] = TI31 * a1 + TI32 * a2 + TI33 * a3 - this.betan * m2 - this.alphn * m3;
      }
      solve1(z1);
      if (this.bandJ) {
        solveBandComplex(this.e2r, this.e2i, n, this.rc.mle, this.rc.mue, this.ip2, z2, z3);
      } else {
        solveComplex(this.e2r, this.e2i, n, this.ip2, z2, z3);
      }
      iw.nsol[0]++;
      this.newt++;
      double dyno = 0.0;
      for (int i = 0; i < n; i++) {
        final double s = this.scal[i];
        dyno += (z1[i] / s) * (z1[i] / s) + (z2[i] / s) * (z2[i] / s) + (z3[i] / s) * (z3[i] / s);
      }
      dyno = Math.sqrt(dyno / (3 * n));
      if (this.newt > 1 && this.newt < this.nit) {
        // From the third iteration on, the rate is the geometric mean of the last two norm ratios.
        // A rate of 0.99 or more rejects the step.
        final double thq = dyno / dynold;
        this.theta = this.newt == 2 ? thq : Math.sqrt(thq * thqold);
        thqold = thq;
        if (this.theta >= 0.99) {
          return -1;
        }
        this.faccon = this.theta / (1.0 - this.theta);
        // dyth predicts the correction left after the remaining nit − 1 − newt iterations. With
        // nit 7 and newt 2, qnewt 16 gives hhfac = 0.8·16^(−1/8) ≈ 0.566.
        final double dyth = this.faccon * dyno * Math.pow(this.theta, this.nit - 1 - this.newt) / this.fnewt;
        if (dyth >= 1.0) {
          final double qnewt = Math.max(1.0e-4, Math.min(20.0, dyth));
          this.hhfac = 0.8 * Math.pow(qnewt, -1.0 / (4.0 + this.nit - 1 - this.newt));
          this.h *= this.hhfac;
          return 0;
        }
      }
      // The floor keeps the next ratio from dividing by zero.
      dynold = Math.max(dyno, this.uround);
      for (int i = 0; i < n; i++) {
        f1[i] += z1[i];
        f2[i] += z2[i];
        f3[i] += z3[i];
        // The third row uses coefficient 1 for f2 and none for f3.
        z1[i] = T11 * f1[i] + T12 * f2[i] + T13 * f3[i];
        z2[i] = T21 * f1[i] + T22 * f2[i] + T23 * f3[i];
        z3[i] = T31 * f1[i] + f2[i];
      }
      // A rate of 0.5 gives faccon 1, so convergence then needs the last correction norm to be at
      // most fnewt.
      if (this.faccon * dyno <= this.fnewt) {
        return 1;
      }
    }
  }

  // error estimate, with a second one through f when asked and the first fails
  private double estimate(double[] y, boolean again, IworkForRadau5 iw) {
    final double[] t = this.cont;
    for (int i = 0; i < this.n; i++) {
      // The estimate is E1⁻¹(y0 + M·f1), measured against scal.
      this.f1[i] = (DD1 * this.z1[i] + DD2 * this.z2[i] + DD3 * this.z3[i]) / this.h;
    }
    for (int i = 0; i < this.n; i++) {
      this.f2[i] = mv(this.f1, i);
      t[i] = this.f2[i] + this.y0[i];
    }
    solve1(t);
    double err = norm(t);
    // On the first step or after a rejection, an estimate of 1 or more is redone with f evaluated
    // at y plus the first estimate.
    if (err >= 1.0 && again) {
      for (int i = 0; i < this.n; i++) {
        t[i] += y[i];
      }
      f(this.x, t, this.f1);
      iw.nfcn[0]++;
      for (int i = 0; i < this.n; i++) {
        t[i] = this.f1[i] + this.f2[i];
      }
      solve1(t);
      err = norm(t);
    }
    return err;
  }

  private double norm(double[] e) {
    double s = 0.0;
    for (int i = 0; i < this.n; i++) {
      s += (e[i] / this.scal[i]) * (e[i] / this.scal[i]);
    }
    // The root-mean-square norm is floored at 1e-10, so err stays positive for the controller's
    // powers and ratios.
    return Math.max(Math.sqrt(s / this.n), 1.0e-10);
  }
}
