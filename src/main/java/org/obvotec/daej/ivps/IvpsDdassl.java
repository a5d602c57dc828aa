/*
 * Integrates G(t, y, y') = 0 from t toward tout by variable-order, variable-step backward
 * differentiation. ddassl records the residual and Jacobian drivers and calls integrate. On a
 * first call (info[0] == 0), integrate sets counters, weights and a starting step, and may make y'
 * consistent through initialYprime; later calls first check whether earlier steps already cover
 * the requested point. integrate then loops over step, which predicts from the differences in phi,
 * corrects by modified Newton through matrix, increment and solve, tests the error, and picks the
 * next order and step. State kept between calls lives in r and w.
 */
package org.obvotec.daej.ivps;

/**
 * DASSL: variable-order, variable-step BDF for G(t, y, y') = 0.
 * 
 * The state between calls lives in {@link RworkForDassl} and {@link IworkForDassl}; arrays are
 * 0-based, so phi[j], psi[j], alpha[j] ... are the published code's PHI(j+1), PSI(j+1), ALPHA(j+1).
 */
public class IvpsDdassl {

  /** unit roundoff */
  private static final double U = Math.ulp(1.0);

  /** problem type of the driver: "IDE", "ODE" or "DAE" */
  protected String type;

  /**
   * Receives every residual call; res picks its ideres, oderes or daeres method by type.
   */
  private IvpsDassld resDriver;

  /**
   * Receives analytic Jacobian calls, which matrix makes only when info[4] is 1.
   */
  private IvpsDassld jacDriver;

  /**
   * Real work state shared by the helpers and kept from call to call: differences phi, step spans
   * psi, method coefficients, weights wt, the factored matrix wm, tn, h and the rate estimate s.
   */
  private RworkForDassl r;

  /**
   * Integer work state: orders k and kold, step and evaluation counters, the matrix flag jcalc,
   * phase, ns, band widths ml and mu, and the pivots ipvt.
   */
  private IworkForDassl w;

  private int neq;

  /**
   * Option flags read by index: 0 is the first-call flag (set to 1 after a step, -1 after an
   * error), 1 selects per-component tolerances, 2 returns after every step, 3 enforces tstop, 4
   * selects the analytic Jacobian, 5 selects band storage, and 10 computes an initial y'.
   */
  private int[] info;

  /**
   * These are the caller's arrays; integrate may multiply them in place when they are too small
   * for the arithmetic.
   */
  private double[] rtol;

  private double[] atol;

  private double[] rpar;

  private int[] ipar;

  /**
   * Smallest step allowed: four unit roundoffs relative to the larger of |tn| and |tout|,
   * recomputed before every step.
   */
  private double hmin;

  /** residual flag */
  private final int[] ires = new int[1];

  /**
   * The problem type of res.problem fixes which residual and Jacobian variants are used for the
   * whole integration.
   */
  public void ddassl(IvpsDassld res, int neq, double[] t, double[] y, double[] yprime, double tout, int[] info, double[] rtol,
      double[] atol, int[] idid, RworkForDassl rwork, int lrw, IworkForDassl iwork, int liw, double[] rpar, int[] ipar, IvpsDassld jac) {
    this.resDriver = res;
    this.jacDriver = jac;
    integrate(res.problem.getType(), neq, t, y, yprime, tout, info, rtol, atol, idid, rwork, iwork, rpar, ipar);
  }

  /**
   * Residual G(t, y, y') into delta.
   */
  protected void res(double t, double[] y, double[] yp, double[] delta, int[] ires, double[] rpar, int[] ipar) {
    // Any type other than IDE or ODE falls through to daeres; type is set by integrate, so res and
    // jac work only from inside it.
    if (type.equals("IDE")) {
      resDriver.ideres(t, y, yp, delta, ires, rpar, ipar);
    } else if (type.equals("ODE")) {
      resDriver.oderes(t, y, yp, delta, ires, rpar, ipar);
    } else {
      resDriver.daeres(t, y, yp, delta, ires, rpar, ipar);
    }
  }

  /**
   * Iteration matrix dG/dy + cj dG/dy' into pd (column-major, full or LINPACK band).
   */
  protected void jac(double t, double[] y, double[] yp, double[] pd, double cj, double[] rpar, int[] ipar) {
    if (type.equals("IDE")) {
      jacDriver.idejac(t, y, yp, pd, cj, rpar, ipar);
    } else if (type.equals("ODE")) {
      jacDriver.odejac(t, y, yp, pd, cj, rpar, ipar);
    } else {
      jacDriver.daejac(t, y, yp, pd, cj, rpar, ipar);
    }
  }

  /**
   * The driver part of DASSL, shared by both entry methods.
   */
  protected void integrate(String type, int neq, double[] t, double[] y, double[] yp, double tout, int[] info, double[] rtol,
      double[] atol, int[] idid, RworkForDassl rw, IworkForDassl iw, double[] rpar, int[] ipar) {
    this.type = type;
    this.neq = neq;
    this.info = info;
    this.rtol = rtol;
    this.atol = atol;
    this.rpar = rpar;
    this.ipar = ipar;
    this.r = rw;
    this.w = iw;
    double[][] phi = rw.phi;
    if (info[0] == 0) {
      // phi holds differences of orders 0 to maxord, and phi[k + 1] is written only while k <
      // maxord, so the maximum order is one less than its row count.
      iw.mxord[0] = phi.length - 1;
      iw.nst[0] = 0;
      iw.nre[0] = 0;
      iw.nje[0] = 0;
      iw.nstl[0] = 0;
      rw.tn[0] = t[0];
      // Weights come from the initial y; a nonpositive weight returns -33 before any residual
      // call.
      if (weights(y)) {
        fail(t, idid, -33);
        return;
      }
      hmin = 4 * U * Math.max(Math.abs(t[0]), Math.abs(tout));
      // The starting step is a thousandth of the span, cut so that h times the weighted norm of y'
      // is at most 0.5. Example: tout - t = 10 gives h = 0.01; a norm of 200 exceeds 50, so h
      // becomes 0.0025.
      double h = 0.001 * Math.abs(tout - t[0]);
      double ypnorm = norm(yp);
      if (ypnorm > 0.5 / h) {
        h = 0.5 / ypnorm;
      }
      h = Math.copySign(h, tout - t[0]);
      // A positive (t + h - tstop) * h means the step would pass tstop, so it is cut to end there.
      if (info[3] == 1 && (t[0] + h - rw.tstop[0]) * h > 0) {
        h = rw.tstop[0] - t[0];
      }
      rw.h[0] = h;
      // initialYprime advances tn, y and yp by one accepted backward Euler step and may shrink h,
      // so phi is seeded from that new point.
      if (info[10] == 1 && !initialYprime(y, yp)) {
        fail(t, idid, -12);
        return;
      }
      for (int i = 0; i < neq; i++) {
        // This is the order-1 history step and interpolate expect: phi[0] is y, and phi[1] is h
        // times y'.
        phi[0][i] = y[i];
        phi[1][i] = rw.h[0] * yp[i];
      }
    } else {
      // The step count restarts here, so the 500-step limit below applies to each call separately.
      iw.nstl[0] = iw.nst[0];
      double tn = rw.tn[0];
      double h = rw.h[0];
      // answer from the interpolant when steps already passed the requested point
      if (info[2] == 0 ? (tn - tout) * h >= 0 : (tn - t[0]) * h > 0) {
        // With info[2] == 0 this returns at tout with code 3. With info[2] == 1 it returns at tout
        // if that point was passed, else at tn with code 1. Example: h > 0, previous return t =
        // 1.0, tn = 1.2 and tout = 2 give code 1 at 1.2.
        ret(t, y, yp, idid, (tn - tout) * h >= 0 ? tout : tn, (tn - tout) * h >= 0 ? 3 : 1);
        return;
      }
      if (info[3] == 1) {
        double tstop = rw.tstop[0];
        // A tn within roundoff of tstop counts as reaching it and returns code 2.
        if (Math.abs(tn - tstop) <= 100 * U * (Math.abs(tn) + Math.abs(h))) {
          ret(t, y, yp, idid, tstop, 2);
          return;
        }
        if ((tn + h - tstop) * h > 0) {
          rw.h[0] = tstop - tn;
        }
      }
    }
    while (true) {
      if (iw.nst[0] - iw.nstl[0] >= 500) {
        fail(t, idid, -1);
        return;
      }
      // Weights follow the current solution phi[0] at every step; a nonpositive weight returns -3.
      if (weights(phi[0])) {
        fail(t, idid, -3);
        return;
      }
      // If 100 roundoffs times the weighted norm of y exceeds 1, the requested accuracy is below
      // roundoff. Both tolerance arrays are then scaled up by rr in place and -2 is returned, so a
      // repeated call uses the larger tolerances.
      double rr = 100 * U * norm(phi[0]);
      if (rr > 1) {
        for (int i = 0; i < rtol.length; i++) {
          rtol[i] *= rr;
          atol[i] *= rr;
        }
        fail(t, idid, -2);
        return;
      }
      hmin = 4 * U * Math.max(Math.abs(rw.tn[0]), Math.abs(tout));
      // step skips its own setup once info[0] is 1, so the flag must change only after the first
      // call to it.
      idid[0] = step(y, yp);
      info[0] = 1;
      if (idid[0] < 0) {
        fail(t, idid, idid[0]);
        return;
      }
      double tn = rw.tn[0];
      double h = rw.h[0];
      // The steps have reached or passed tout, so the interpolant gives the answer there while tn
      // and phi stay ahead.
      if ((tn - tout) * h >= 0) {
        ret(t, y, yp, idid, tout, 3);
        return;
      }
      if (info[3] == 1 && Math.abs(tn - rw.tstop[0]) <= 100 * U * (Math.abs(tn) + Math.abs(h))) {
        ret(t, y, yp, idid, rw.tstop[0], 2);
        return;
      }
      // In intermediate-output mode the call returns after one step with t = tn and the idid from
      // step, and y and yp hold the corrected values.
      if (info[2] == 1) {
        t[0] = tn;
        return;
      }
      if (info[3] == 1 && (tn + h - rw.tstop[0]) * h > 0) {
        rw.h[0] = rw.tstop[0] - tn;
      }
    }
  }

  /**
   * Successful return at x by interpolation.
   */
  private void ret(double[] t, double[] y, double[] yp, int[] idid, double x, int code) {
    // Interpolates with kold, the order of the last accepted step, which matches the differences
    // in phi.
    interpolate(x, y, yp, w.kold[0]);
    t[0] = x;
    idid[0] = code;
  }

  /**
   * Error return.
   */
  private void fail(double[] t, int[] idid, int code) {
    idid[0] = code;
    // info[0] = -1 marks the error, and t reports tn, the last point the integration reached.
    info[0] = -1;
    t[0] = r.tn[0];
  }

  /**
   * Weights from v; true if one is not positive.
   */
  private boolean weights(double[] v) {
    boolean bad = false;
    for (int i = 0; i < neq; i++) {
      // With info[1] == 1 each component has its own tolerances; otherwise index 0 serves all.
      int k = info[1] == 1 ? i : 0;
      r.wt[i] = rtol[k] * Math.abs(v[i]) + atol[k];
      bad |= r.wt[i] <= 0;
    }
    return bad;
  }

  /**
   * Weighted root-mean-square norm.
   */
  private double norm(double[] v) {
    // Scaling by the largest ratio keeps the squares from overflowing or underflowing. Example:
    // ratios 3 and 4 give vmax 4, q = 0.75 and 1, sum 1.5625, and 4 * sqrt(1.5625 / 2) = 3.536,
    // the plain root mean square.
    double vmax = 0;
    for (int i = 0; i < neq; i++) {
      vmax = Math.max(vmax, Math.abs(v[i] / r.wt[i]));
    }
    if (vmax <= 0) {
      return 0;
    }
    double sum = 0;
    for (int i = 0; i < neq; i++) {
      double q = v[i] / r.wt[i] / vmax;
      sum += q * q;
    }
    return vmax * Math.sqrt(sum / neq);
  }

  /**
   * y and y' at x from the differences of order k around tn.
   */
  private void interpolate(double x, double[] y, double[] yp, int k) {
    double[][] phi = r.phi;
    double[] psi = r.psi;
    double tau = x - r.tn[0];
    double c = 1;
    double d = 0;
    // Evaluates the Newton-form interpolant. c is the running product of tau / psi[0] and the
    // factors (tau + psi[j - 1]) / psi[j], and d is its derivative by the same recurrence. Example
    // k = 1: y = phi[0] + tau / psi[0] * phi[1], and yp = phi[1] / psi[0].
    double g = tau / psi[0];
    for (int i = 0; i < neq; i++) {
      y[i] = phi[0][i];
      yp[i] = 0;
    }
    for (int j = 1; j <= k; j++) {
      d = d * g + c / psi[j - 1];
      c *= g;
      g = (tau + psi[j - 1]) / psi[j];
      for (int i = 0; i < neq; i++) {
        y[i] += c * phi[j][i];
        yp[i] += d * phi[j][i];
      }
    }
  }

  /**
   * Builds and factors the iteration matrix at (tn, y, yp) with cj; r.delta holds the residual
   * there. Returns true if singular; ires[0] < 0 if a residual call failed.
   */
  private boolean matrix(double[] y, double[] yp, double cj) {
    int ml = w.ml[0];
    int mu = w.mu[0];
    boolean band = info[5] == 1;
    // Band storage needs ml extra rows for fill-in from pivoting, the layout IvpsLuDecomposition
    // expects.
    int ld = band ? 2 * ml + mu + 1 : neq;
    double[][] a;
    double tn = r.tn[0];
    double h = r.h[0];
    if (info[4] == 1) {
      int off = band ? ml : 0;
      double[] pd = new double[ld * neq + off];
      // jac fills a flat array that createTwoArray reshapes into the rows handed to the
      // factorization.
      jac(tn, y, yp, pd, cj, rpar, ipar);
      a = IvpsArrayUtil.createTwoArray(pd, 0, ld);
      r.wm = a;
    } else {
      a = new double[ld][neq];
      r.wm = a;
      // Finite differences need the residual at the unperturbed point already in r.delta; both
      // callers evaluate it just before calling here.
      double[] e = r.e;
      double[] y0 = y.clone();
      double[] yp0 = yp.clone();
      double[] del = new double[neq];
      int mband = band ? ml + mu + 1 : 1;
      // In a band matrix, columns mband apart touch disjoint rows, so one residual call serves
      // them all. Example ml = mu = 1: mband = 3, so three calls cover any neq, with group 0
      // perturbing columns 0, 3, 6 and so on.
      int groups = band ? Math.min(mband, neq) : neq;
      for (int g = 0; g < groups; g++) {
        // perturb every mband-th column at once (one column at a time when full)
        int last = band ? neq : g + 1;
        for (int n = g; n < last; n += mband) {
          del[n] = increment(y0, yp0, n, h);
          y[n] += del[n];
          // Moving y' by cj times the same increment makes one quotient approximate dG/dy + cj
          // dG/dy'.
          yp[n] += cj * del[n];
        }
        ires[0] = 0;
        res(tn, y, yp, e, ires, rpar, ipar);
        if (ires[0] < 0) {
          // A failed residual returns false with ires[0] negative, so callers must test ires as
          // well as the singular flag.
          return false;
        }
        for (int n = g; n < last; n += mband) {
          // Restoring each perturbed entry before the next group keeps every difference taken from
          // the same base point.
          y[n] = y0[n];
          yp[n] = yp0[n];
          int i0 = band ? Math.max(0, n - mu) : 0;
          int i1 = band ? Math.min(neq - 1, n + ml) : neq - 1;
          for (int i = i0; i <= i1; i++) {
            // Entry (i, n) goes to band row i - n + ml + mu; only rows from ml below to mu above
            // column n are filled.
            a[band ? i - n + ml + mu : i][n] = (e[i] - r.delta[i]) / del[n];
          }
        }
      }
    }
    // The factors and pivots stay in r.wm and w.ipvt for solve until the next call here.
    int ier = band ? IvpsLuDecomposition.factorBand(a, neq, ml, mu, w.ipvt) : IvpsLuDecomposition.factor(a, neq, w.ipvt);
    return ier != 0;
  }

  /**
   * Finite-difference increment for the column of y_n.
   */
  private double increment(double[] y, double[] yp, int n, double h) {
    // The increment is sqrt(U), about 1.5e-8, times the largest of |y_n|, |h y'_n| and the weight,
    // signed like h y'_n. Example: y_n = 100, h y'_n = -5 and weight 0.001 give -1.49e-6.
    double del = Math.sqrt(U) * Math.max(Math.max(Math.abs(y[n]), Math.abs(h * yp[n])), Math.abs(r.wt[n]));
    del = h * yp[n] < 0 ? -del : del;
    // Subtracting y back makes del exactly the change stored in y, so the quotient divides by the
    // true perturbation.
    return (y[n] + del) - y[n];
  }

  /**
   * Solves the factored iteration matrix with b.
   */
  private void solve(double[] b) {
    if (info[5] == 1) {
      IvpsLuDecomposition.solveBand(r.wm, neq, w.ml[0], w.mu[0], w.ipvt, b);
    } else {
      IvpsLuDecomposition.solve(r.wm, neq, w.ipvt, b);
    }
  }

  /**
   * Consistent y' at t0 by one damped backward Euler step; tn, y, yp and h are advanced.
   */
  private boolean initialYprime(double[] y, double[] yp) {
    double[] y0 = y.clone();
    double[] yp0 = yp.clone();
    double[] delta = r.delta;
    // The norm of the starting y scales the test for a negligible correction.
    double ynorm = norm(y);
    double xold = r.tn[0];
    int nsf = 0;
    int ncf = 0;
    int nef = 0;
    while (true) {
      double h = r.h[0];
      double cj = 1 / h;
      r.tn[0] = xold + h;
      for (int i = 0; i < neq; i++) {
        // This is the backward Euler guess y = y0 + h y'. Each correction moves y' by cj = 1 / h
        // times the change in y, so y' = (y - y0) / h holds throughout.
        y[i] = y0[i] + h * yp[i];
      }
      boolean conv = false;
      boolean sing = false;
      boolean newJac = true;
      double s = 0;
      double oldnrm = 0;
      ires[0] = 0;
      for (int m = 0;;) {
        w.nre[0]++;
        res(r.tn[0], y, yp, delta, ires, rpar, ipar);
        if (ires[0] < 0) {
          break;
        }
        if (newJac) {
          w.nje[0]++;
          newJac = false;
          sing = matrix(y, yp, cj);
          // A fresh matrix resets the rate estimate to 1e6, so the first pass converges only if
          // the correction is tiny.
          s = 1e6;
          if (ires[0] < 0 || sing) {
            break;
          }
          nsf = 0;
        }
        for (int i = 0; i < neq; i++) {
          delta[i] *= 0.75;
        }
        solve(delta);
        for (int i = 0; i < neq; i++) {
          y[i] -= delta[i];
          yp[i] -= cj * delta[i];
        }
        double delnrm = norm(delta);
        if (delnrm <= 100 * U * ynorm) {
          conv = true;
          break;
        }
        if (m > 0) {
          // The rate is the geometric-mean reduction since the first iteration. Example: oldnrm
          // 1e-2 and delnrm 1e-3 at m = 1 give rate 0.1, s = 0.111 and s * delnrm = 1.1e-4, which
          // passes.
          double rate = Math.pow(delnrm / oldnrm, 1.0 / m);
          if (rate > 0.9) {
            break;
          }
          s = rate / (1 - rate);
        } else {
          oldnrm = delnrm;
        }
        if (s * delnrm <= 0.33) {
          conv = true;
          break;
        }
        if (++m >= 10) {
          break;
        }
        newJac = m % 5 == 0;
      }
      double err = 0;
      if (conv) {
        for (int i = 0; i < neq; i++) {
          delta[i] = y[i] - y0[i];
        }
        err = norm(delta);
        // The step is accepted when the change in y is within one weighted unit; tn, y and yp are
        // left at the new point and h is kept.
        if (err <= 1) {
          return true;
        }
      }
      r.tn[0] = xold;
      for (int i = 0; i < neq; i++) {
        y[i] = y0[i];
        yp[i] = yp0[i];
      }
      boolean stop;
      // A singular matrix or plain non-convergence cuts h by 4, allowing 3 and 10 tries. ires <=
      // -2 gives up at once. A large change multiplies h by 0.9 / (2 err + 1e-4) held in [0.1,
      // 0.5]; for example, err = 3 gives 0.15.
      if (sing) {
        r.h[0] *= 0.25;
        stop = ++nsf >= 3;
      } else if (ires[0] <= -2) {
        return false;
      } else if (!conv) {
        r.h[0] *= 0.25;
        stop = ++ncf >= 10;
      } else {
        r.h[0] *= Math.max(0.1, Math.min(0.5, 0.9 / (2 * err + 0.0001)));
        stop = ++nef >= 10;
      }
      if (stop || Math.abs(r.h[0]) < hmin) {
        return false;
      }
    }
  }

  /**
   * One BDF step from tn with h; returns 1 on success or a negative IDID.
   */
  private int step(double[] y, double[] yp) {
    double[][] phi = r.phi;
    double[] psi = r.psi;
    double[] alpha = r.alpha;
    double[] beta = r.beta;
    double[] gamma = r.gamma;
    double[] sigma = r.sigma;
    double[] delta = r.delta;
    double[] e = r.e;
    int maxord = w.mxord[0];
    // On the first call this sets order 1, no accepted step yet (kold 0), a required matrix (jcalc
    // -1) and phase 0, which raises the order and doubles h after each success.
    if (info[0] == 0) {
      w.etf[0] = 0;
      w.ctf[0] = 0;
      w.k[0] = 1;
      w.kold[0] = 0;
      r.hold[0] = 0;
      psi[0] = r.h[0];
      r.cj[0] = 1 / r.h[0];
      r.cjold[0] = r.cj[0];
      r.s[0] = 100;
      w.jcalc[0] = -1;
      w.phase[0] = 0;
      w.ns[0] = 0;
    }
    // xold is the start of the step, kept so that a failed attempt can be retried from it.
    double xold = r.tn[0];
    int ncf = 0;
    int nsf = 0;
    int nef = 0;
    while (true) {
      int k = w.k[0];
      double h = r.h[0];
      // coefficients of the fixed leading coefficient form
      if (h != r.hold[0] || k != w.kold[0]) {
        w.ns[0] = 0;
      }
      // ns counts steps at the same h and k, capped at kold + 2; when ns exceeds k + 1, the
      // coefficients from the last step still hold.
      w.ns[0] = Math.min(w.ns[0] + 1, w.kold[0] + 2);
      int ns = w.ns[0];
      if (k + 1 >= ns) {
        beta[0] = 1;
        alpha[0] = 1;
        gamma[0] = 0;
        sigma[0] = 1;
        double p = h;
        // Trace for constant h = 0.1, k = 2 and psi = 0.1, 0.2: beta stays 1, alpha = 1, 0.5, 1/3,
        // sigma = 1, 0.5, 1/3, gamma = 0, 10, 15, and psi becomes 0.1, 0.2, 0.3. In general
        // alpha[i] is h / psi[i].
        for (int i = 1; i <= k; i++) {
          double old = psi[i - 1];
          psi[i - 1] = p;
          beta[i] = beta[i - 1] * p / old;
          p = old + h;
          alpha[i] = h / p;
          sigma[i] = i * sigma[i - 1] * alpha[i];
          gamma[i] = gamma[i - 1] + alpha[i - 1] / h;
        }
        psi[k] = p;
      }
      double alphas = 0;
      double alpha0 = 0;
      for (int j = 0; j < k; j++) {
        alphas -= 1.0 / (j + 1);
        alpha0 -= alpha[j];
      }
      double cjlast = r.cj[0];
      // The leading coefficient cj is (1 + 1/2 + ... + 1/k) / h, e.g. 15 for k = 2 and h = 0.1. ck
      // is the error constant for the step test, 1/3 in that trace.
      double cj = -alphas / h;
      r.cj[0] = cj;
      double ck = Math.max(Math.abs(alpha[k] + alphas - alpha0), alpha[k]);
      double ratio = cj / r.cjold[0];
      // A cj more than a factor 0.6 away from the cj of the last matrix forces a new matrix.
      // Example: cjold 10 and cj 20 give a ratio of 2, above 1.667.
      if (ratio < 0.6 || ratio > 1 / 0.6) {
        w.jcalc[0] = -1;
      }
      if (cj != cjlast) {
        r.s[0] = 100;
      }
      // Differences from index ns onward are rescaled for the changed spacing; a failure undoes
      // this by dividing.
      for (int j = ns; j <= k; j++) {
        for (int i = 0; i < neq; i++) {
          phi[j][i] *= beta[j];
        }
      }
      r.tn[0] = xold + h;
      double tn = r.tn[0];

      // predictor, then modified Newton on the corrector
      boolean conv = false;
      boolean sing = false;
      ires[0] = 0;
      while (true) {
        // The predictor y is the sum of the differences, and y' weights each difference by gamma.
        for (int i = 0; i < neq; i++) {
          y[i] = phi[0][i];
          yp[i] = 0;
          for (int j = 1; j <= k; j++) {
            y[i] += phi[j][i];
            yp[i] += gamma[j] * phi[j][i];
          }
        }
        double pnorm = norm(y);
        w.nre[0]++;
        res(tn, y, yp, delta, ires, rpar, ipar);
        if (ires[0] < 0) {
          break;
        }
        if (w.jcalc[0] == -1) {
          w.nje[0]++;
          w.jcalc[0] = 0;
          sing = matrix(y, yp, cj);
          r.cjold[0] = cj;
          r.s[0] = 100;
          if (ires[0] < 0 || sing) {
            break;
          }
          nsf = 0;
        }
        for (int i = 0; i < neq; i++) {
          e[i] = 0;
        }
        double oldnrm = 0;
        for (int m = 0;;) {
          // Rescales the Newton step for a matrix built with cjold. Example: cjold 10 and cj 12
          // give 2 / 2.2 = 0.909.
          double scale = 2 / (1 + cj / r.cjold[0]);
          for (int i = 0; i < neq; i++) {
            delta[i] *= scale;
          }
          solve(delta);
          for (int i = 0; i < neq; i++) {
            y[i] -= delta[i];
            // e accumulates the corrected minus the predicted y, which feeds the error estimates
            // and the difference update.
            e[i] -= delta[i];
            yp[i] -= cj * delta[i];
          }
          double delnrm = norm(delta);
          if (m == 0) {
            oldnrm = delnrm;
            // A first correction below roundoff of the predictor converges outright; otherwise the
            // rate s kept from earlier steps decides.
            if (delnrm <= 100 * U * pnorm) {
              conv = true;
              break;
            }
          } else {
            double rate = Math.pow(delnrm / oldnrm, 1.0 / m);
            if (rate > 0.9) {
              break;
            }
            r.s[0] = rate / (1 - rate);
          }
          if (r.s[0] * delnrm <= 0.33) {
            conv = true;
            break;
          }
          if (++m >= 4) {
            break;
          }
          w.nre[0]++;
          res(tn, y, yp, delta, ires, rpar, ipar);
          if (ires[0] < 0) {
            break;
          }
        }
        // A failure with a matrix from an earlier step gets one retry from the predictor with a
        // fresh matrix; a fresh matrix or a residual error ends the loop.
        if (conv || w.jcalc[0] == 0 || ires[0] < 0) {
          break;
        }
        w.jcalc[0] = -1;
      }
      w.jcalc[0] = 1;

      // error estimates at orders k, k - 1 and k - 2
      int knew = k;
      double est = 0;
      double erkm1 = 0;
      double terk = 0;
      double terkm1 = 0;
      boolean pass = false;
      if (conv) {
        double enorm = norm(e);
        // erk is the error estimate at order k; the k - 1 and k - 2 estimates add phi[k] and then
        // phi[k - 1] to e.
        double erk = sigma[k] * enorm;
        terk = (k + 1) * erk;
        est = erk;
        if (k > 1) {
          for (int i = 0; i < neq; i++) {
            delta[i] = phi[k][i] + e[i];
          }
          erkm1 = sigma[k - 1] * norm(delta);
          terkm1 = k * erkm1;
          boolean lower;
          if (k > 2) {
            for (int i = 0; i < neq; i++) {
              delta[i] += phi[k - 1][i];
            }
            double terkm2 = (k - 1) * sigma[k - 2] * norm(delta);
            lower = Math.max(terkm1, terkm2) <= terk;
          } else {
            lower = terkm1 <= 0.5 * terk;
          }
          // The lower order is chosen when its terms do not exceed terk, or half of terk when k =
          // 2.
          if (lower) {
            knew = k - 1;
            est = erkm1;
          }
        }
        // The step passes when ck times the norm of e is at most 1.
        pass = ck * enorm <= 1;
      }

      if (pass) {
        w.nst[0]++;
        int kdiff = k - w.kold[0];
        w.kold[0] = k;
        r.hold[0] = h;
        // Phase 0 ends once the order would drop or has reached maxord.
        if (knew == k - 1 || k == maxord) {
          w.phase[0] = 1;
        }
        if (w.phase[0] == 0) {
          w.k[0] = k + 1;
          r.h[0] = 2 * h;
        } else {
          int knext = k;
          if (knew == k - 1) {
            knext = k - 1;
            est = erkm1;
          } else if (k != maxord && k + 1 < ns && kdiff != 1) {
            for (int i = 0; i < neq; i++) {
              delta[i] = e[i] - phi[k + 1][i];
            }
            double erkp1 = norm(delta) / (k + 2);
            double terkp1 = (k + 2) * erkp1;
            if (k > 1 && terkm1 <= Math.min(terk, terkp1)) {
              knext = k - 1;
              est = erkm1;
            } else if (terkp1 < (k == 1 ? 0.5 : 1) * terk) {
              knext = k + 1;
              est = erkp1;
            }
          }
          w.k[0] = knext;
          // Example: est = 0.01 and knext = 2 give rr = 0.0201^(-1/3) = 3.68, so h doubles. An rr
          // between 1 and 2 keeps h; an rr at most 1 multiplies h by rr held in [0.5, 0.9].
          double rr = Math.pow(2 * est + 0.0001, -1.0 / (knext + 1));
          if (rr >= 2) {
            r.h[0] = 2 * h;
          } else if (rr <= 1) {
            r.h[0] = h * Math.max(0.5, Math.min(0.9, rr));
          }
        }
        // update the differences to the new point
        for (int i = 0; i < neq; i++) {
          if (k < maxord) {
            phi[k + 1][i] = e[i];
          }
          phi[k][i] += e[i];
          for (int j = k - 1; j >= 0; j--) {
            // Summing downward leaves phi[0] equal to the predictor plus e, the corrected y at tn.
            phi[j][i] += phi[j + 1][i];
          }
        }
        return 1;
      }

      // failure: restore tn, phi and psi, then reduce h (and k) or give up
      w.phase[0] = 1;
      r.tn[0] = xold;
      for (int j = ns; j <= k; j++) {
        for (int i = 0; i < neq; i++) {
          phi[j][i] /= beta[j];
        }
      }
      for (int i = 1; i <= k; i++) {
        psi[i - 1] = psi[i] - h;
      }
      double rr = 0.25;
      int idid = -6;
      boolean stop = false;
      if (!conv) {
        w.ctf[0]++;
        if (sing) {
          idid = -8;
          stop = ++nsf >= 3;
        } else if (ires[0] <= -2) {
          idid = -11;
          stop = true;
        } else {
          // A convergence failure reports -9 if three error tests have already failed in this
          // step, -10 after a residual error, and -7 otherwise; ten failures end the step.
          idid = nef >= 3 ? -9 : ires[0] < 0 ? -10 : -7;
          stop = ++ncf >= 10;
        }
      } else {
        nef++;
        w.etf[0]++;
        // On the first error failure the order becomes knew and rr = 0.9 (2 est + 1e-4)^(-1/(knew
        // + 1)) held in [0.25, 0.9]; for example, est = 4 and knew = 2 give 0.45. The second
        // failure keeps knew with 0.25, and later ones drop to order 1 with 0.25.
        if (nef == 1) {
          w.k[0] = knew;
          rr = 0.9 * Math.pow(2 * est + 0.0001, -1.0 / (knew + 1));
          rr = Math.max(0.25, Math.min(0.9, rr));
        } else {
          w.k[0] = nef == 2 ? knew : 1;
        }
      }
      r.h[0] = h * rr;
      if (stop || Math.abs(r.h[0]) < hmin) {
        // Giving up leaves y and yp interpolated at xold. -6 comes back only when error failures
        // drove h below hmin.
        interpolate(xold, y, yp, w.k[0]);
        return idid;
      }
      if (w.kold[0] == 0) {
        // Before any accepted step, phi[1] is h times y', so both it and psi[0] must follow the
        // new h.
        psi[0] = r.h[0];
        for (int i = 0; i < neq; i++) {
          phi[1][i] *= rr;
        }
      }
    }
  }
}
