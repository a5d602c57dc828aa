/*
 * Steps an implicit system G(t, y, y') = 0 with MEBDFI through a DoubleMebdfid driver. mebdfi
 * checks the input on the first call and builds the history, then calls stiff once per step until
 * tout is reached or a one-step mode returns. stiff predicts, solves stage 1, runs the error test,
 * solves stage 2 and then the corrector. Failures go through fail or change, which restore the
 * step start and rescale the differences; select picks the next order and step. All history,
 * counters and step data live in fields between calls, so one instance serves one problem, and a
 * driver error surfaces as STOP.
 */
package org.obvotec.daej.doublePrecision;

import org.obvotec.daej.adapter.SolutionExporter;
import org.obvotec.daej.ivps.IvpsLuDecomposition;

/**
 * MEBDFI: modified extended BDF for G(t, y, y') = 0.
 *
 * Each step of order k takes two BDF stages (at t+h and t+2h) and a corrector of order k+1 at
 * t+h. The history holds y and its backward differences at the current spacing h.
 */
public class DoubleMebdfi {

  /**
   * U is the unit roundoff 2^-53. SQU, its square root, is the dense finite-difference increment
   * and sets the smallest restart step.
   */
  private static final double U = 0x1p-53, SQU = Math.sqrt(U);
  /** Inverse error constants of the BDF of order k-1, k, k+1 (rows), k = 1..8 (columns). */
  private static final double[][] PERTST = {{1, 2, 4.5, 7.333, 10.42, 13.7, 17.15, 20.74},
      {2, 4.5, 7.333, 10.42, 13.7, 17.15, 20.74, 24.46}, {4.5, 7.333, 10.42, 13.7, 17.15, 20.74, 24.46, 1}};
  /** Corrector coefficients per k: ELST1, those of the differences 1..k-1, that of y'(t+2h). */
  private static final double[][] ELST = {{1.5, -0.5},
      {0.95652173913043, 0.21739130434782, -0.17391304347826},
      {0.76142131979695, 0.32994923857868, 0.086294416243654, -0.091370558375634},
      {0.65733706517393, 0.40023990403838, 0.15793682526989, 0.044382247101159, -0.057576969212315},
      {0.59119243917152, 0.44902473356122, 0.21375427307460, 0.090421610027481503, 0.026409276761177,
          -0.040217172732757},
      {0.54475876041119, 0.48525549636077, 0.25789750131312, 0.13133738525800, 0.057677396763462,
          0.017258197643881, -0.030014256771967},
      {0.50999746293734, 0.51345839935281, 0.29364346131937, 0.16664672120553, 0.088013735242353,
          0.039571794884069, 0.012039080338722, -0.023455862290154}};
  /** Thrown when a user routine sets ierr. */
  private static final RuntimeException STOP = new RuntimeException();

  private SolutionExporter exporter;
  private DoubleMebdfid drv;
  private String type;
  /**
   * iw is the caller's iwork. iw[0..2] are the index-1/2/3 counts and iw[3] the order last used.
   * Counters: steps iw[4], failures iw[5], residuals iw[6], matrix formations iw[7], iw[8] and
   * iw[10], solves iw[9], order changes iw[11], highest order iw[12]. iw[13] is the step limit.
   */
  private int[] iw, ierr, ipar, piv;
  private double[] rtol, atol, rpar, sc, ypo, ybar, ybp, del;
  /**
   * Rows 0..k of y are the value and its scaled backward differences; y[lmax+1] holds stage 2's
   * derivative, y[lmax+2] stage 2's solution, and y[lmax+3] the difference saved for the
   * order-raise test. yh is y at the step start, used for rollback.
   */
  private double[][] y, yh, lu;
  /**
   * k is the order and l = k + 1 the count of history rows copied. jstart: 0 first step, -1
   * restart, 1 running. jchang = 1 predicts from the differences, 0 reuses stage 2. idoub counts
   * steps down to the next select, and kfail counts error-test failures downwards.
   */
  private int n, mf, ml, mu, rows, itol, nind1, nind2, nind3, lmax, k, l, nqused, idoub, jstart, jchang, jsnold,
      jsinup, kfail, iemb, nsamp, mode;
  private boolean band, newmat, sample;
  /**
   * e, edn, eup and eddn are squared error bounds for orders k, k-1, k+1 and k-2, and bnd is the
   * Newton stop. rc follows how far hel has moved since the matrix was formed.
   */
  private double t, h, hnew, hmin, hmax, hused, told, hel, rmax, rc, upbnd, c1, c2, el1, hlast, hprev, rho, e, edn,
      eup, eddn, bnd, tend;
  /**
   * History weights for hist at the current order, set by coset.
   */
  private final double[] elc = new double[8];
  private double[] est;

  public void setSolutionExporter(SolutionExporter exporter) {
    this.exporter = exporter;
  }

  /**
   * Integrates towards tout as the idid protocol asks: 1 first call (one step), 3 one step per
   * call, 0 up to tout, -1 restart with the step h0. Returns 0 at tout, 1 or 3 after a step,
   * negative on failure.
   */
  public void mebdfi(int n, double[] t0, double[] h0, double[] y0, double[] yprime, double tout, double tend, int mf, int[] idid, int lout,
      int lwork, double[] work, int liwork, int[] iwork, int[] mbnd, int maxder, int itol, double[] rtol, double[] atol, double[] rpar,
      int[] ipar, DoubleMebdfid pderv, DoubleMebdfid resid, int[] ierr) {
    ierr[0] = 0;
    this.iw = iwork;
    this.ierr = ierr;
    this.ipar = ipar;
    this.rpar = rpar;
    this.rtol = rtol;
    this.atol = atol;
    this.drv = resid;
    this.type = resid.problem.getType();
    this.tend = tend;
    // a restart after ierr carries on in the mode of the call before
    mode = idid[0] == -1 ? mode : idid[0];
    if (idid[0] == 1) {
      this.itol = itol;
      if (iwork[0] == 0) {
        iwork[0] = n;
      }
      // h0 must point from t0 toward tout, mf must lie in 21..24, itol in 2..5 and maxder in 1..7,
      // and the three index counts must add up to n. An iwork[0] of 0 first becomes n, so every
      // component is index 1.
      boolean bad = n <= 0 || (t0[0] - tout) * h0[0] >= 0 || mf < 21 || mf > 24 || itol < 2 || itol > 5 || maxder < 1
          || maxder > 7 || iwork[0] + iwork[1] + iwork[2] != n;
      for (int i = 0; i < n && !bad; i++) {
        // Each tolerance must be non-negative, and each component needs at least one positive
        // tolerance.
        bad = rt(i) < 0 || at(i) < 0 || Math.max(rt(i), at(i)) <= 0;
      }
      if (bad) {
        idid[0] = -4;
        return;
      }
      // A full matrix (mf 21, 22) uses n rows, both in the workspace check and in form.
      if (mf < 23) {
        mbnd[3] = n;
      }
      // For a full matrix with n = 3 this needs lwork >= (32 + 6) * 3 + 2 = 116 and liwork >= 17.
      if (lwork < (32 + 2 * mbnd[3]) * n + 2 || liwork < n + 14) {
        idid[0] = lwork < (32 + 2 * mbnd[3]) * n + 2 ? -11 : -12;
        return;
      }
      this.n = n;
      this.mf = mf;
      // mf 23 and 24 are banded; odd mf (21, 23) uses the driver's derivative callback, even mf
      // uses finite differences.
      band = mf > 22;
      ml = mbnd[0];
      mu = mbnd[1];
      rows = mbnd[3];
      // Largest drift of rc from 1 allowed before the matrix is rebuilt.
      upbnd = band ? 0.1 : 0.2;
      nind1 = iwork[0];
      nind2 = iwork[1];
      nind3 = iwork[2];
      lmax = maxder + 1;
      y = new double[lmax + 4][n];
      yh = new double[lmax][n];
      sc = new double[n];
      piv = new int[n];
      ybar = new double[n];
      ybp = new double[n];
      del = new double[n];
      t = t0[0];
      h = h0[0];
      // hmin starts at |h0| and is cut tenfold on each retry after a -1 or -3 failure.
      hmin = Math.abs(h);
      hmax = 10 * Math.abs(t - tend);
      for (int i = 0; i < n; i++) {
        y[0][i] = y0[i];
        // y[1] is the first scaled difference, h y'.
        y[1][i] = h * yprime[i];
      }
      ypo = yprime.clone();
      k = 1;
      l = 2;
      copy(y, yh, 2);
      // Seed values for hchose's step history; rho = 1 means no increase has been recorded yet.
      hlast = hprev = Math.max(rtol[0], atol[0]) / 10;
      rho = 1;
      jstart = 0;
      work[0] = U;
    } else if (idid[0] == -1) {
      // A restart step below SQU/100 is refused with -7.
      if (Math.abs(h0[0]) < SQU / 100) {
        idid[0] = -7;
        return;
      }
      // Already at or past tout: hand back y interpolated to tout, with -5.
      if ((t - tout) * h >= 0) {
        out(t0, h0, y0, yprime, tout, true);
        idid[0] = -5;
        return;
      }
      // jstart -1 makes stiff restore from yh and rescale to hnew before stepping.
      jstart = -1;
      hnew = h0[0];
    } else if (idid[0] != 0 && idid[0] != 3) {
      idid[0] = -4;
      return;
    } else {
      // Modes 0 and 3 with tout already passed interpolate back to tout without stepping;
      // otherwise hmax is recomputed from the current t.
      if ((t - tout) * h >= 0) {
        out(t0, h0, y0, yprime, tout, true);
        idid[0] = 0;
        return;
      }
      hmax = 10 * Math.abs(tend - t);
    }
    int ncut = 0;
    while (true) {
      int kf;
      try {
        kf = stiff();
      } catch (RuntimeException ex) {
        // Only STOP, raised on a driver's ierr, is caught. t and y roll back to the step start,
        // and idid keeps its incoming value, so the caller sees the driver's ierr.
        if (ex != STOP) {
          throw ex;
        }
        t = told;
        copy(yh, y, l);
        jchang = 1;
        out(t0, h0, y0, yprime, tout, false);
        return;
      }
      work[1] = hused;
      // Failures at hmin (-1 before any accepted step, -3 after one) get up to ten retries, each
      // with hmin and h cut tenfold. -2 returns at once.
      if ((kf == -1 || kf == -3) && ncut++ < 10) {
        hmin *= 0.1;
        hnew = h * 0.1;
        jstart = -1;
        continue;
      }
      // More steps than iwork[13] ends with -6.
      if (kf == 0 && iw[4] > iwork[13]) {
        kf = -6;
      }
      // One-step modes 1 and 3 return after every accepted step; they interpolate only when t lies
      // within 1000 U of tout.
      if (kf != 0 || mode == 1 || mode == 3) {
        out(t0, h0, y0, yprime, tout, Math.abs(t - tout) <= 1000 * U);
        idid[0] = kf != 0 ? kf : mode;
        return;
      }
      // Reached or passed tout, or within a relative 15 U of it: interpolate back onto tout.
      if ((t - tout) * h >= 0 || Math.abs(t - tout) <= Math.abs(15 * U * tout)) {
        out(t0, h0, y0, yprime, tout, true);
        idid[0] = 0;
        return;
      }
    }
  }

  /**
   * Exports [t, y1..yn] when an exporter is set.
   */
  public void Solout(double[] t, double[] y, int n) {
    if (this.exporter == null) {
      return;
    }
    // Layout [t, y1..yn]; t is read from t[0].
    final double[] data = new double[1 + n];
    data[0] = t[0];
    System.arraycopy(y, 0, data, 1, n);
    this.exporter.export(data);
  }

  /** Hands back y (interpolated to tout or the current point), t, h and y'. */
  private void out(double[] t0, double[] h0, double[] y0, double[] yprime, double tout, boolean interp) {
    if (interp) {
      // Newton backward form: y0 = y[0] + sum over j of C(s + j - 1, j) y[j], with s = (tout -
      // t)/h. For s = -0.5 the coefficients are -0.5, then -0.125.
      double s = (tout - t) / h, c = 1;
      System.arraycopy(y[0], 0, y0, 0, n);
      for (int j = 1; j <= nqused + 1; j++) {
        c *= (s + j - 1) / j;
        for (int i = 0; i < n; i++) {
          y0[i] += c * y[j][i];
        }
      }
      t0[0] = tout;
    } else {
      System.arraycopy(y[0], 0, y0, 0, n);
      t0[0] = t;
    }
    h0[0] = h;
    // yprime receives the corrector derivative at the last accepted point; it is never
    // interpolated.
    System.arraycopy(ypo, 0, yprime, 0, n);
    iw[3] = nqused;
  }

  /** One step; returns 0 or a failure flag (-1, -2, -3). */
  private int stiff() {
    // First step: counters iw[3..12] are cleared and iw[6] starts at 1, at order 1. idoub = 3
    // delays the first select, and rmax = 1e4 lets the first change grow h a long way.
    if (jstart == 0) {
      for (int i = 3; i < 13; i++) {
        iw[i] = 0;
      }
      iw[6] = 1;
      coset(1);
      nqused = 1;
      idoub = 3;
      rmax = 1e4;
      c1 = c2 = 0.1;
      newmat = true;
      jchang = 1;
    } else if (jstart < 0) {
      copy(yh, y, l);
      if (iw[4] == 0) {
        c1 = c2 = 0.1;
      }
      if (hnew != h) {
        change(hnew / h);
      }
    }
    jstart = 1;
    told = t;
    double[] a = new double[n], yv = new double[n], yp = new double[n];
    int kf;
    while (true) {
      hused = h;
      hel = h * el1;
      // stage 1: BDF at t + h
      for (int i = 0; i < n; i++) {
        // a is the history part of the BDF formula. The predictor is either the sum of all
        // differences or, when jchang is 0, the previous step's stage 2 solution.
        a[i] = hist(y, i, elc);
        yv[i] = jchang == 1 ? prdict(i) : y[lmax + 2][i];
        // The derivative follows from the BDF relation y = a + hel y'.
        yp[i] = (yv[i] - a[i]) / hel;
      }
      // The matrix is rebuilt when flagged, or when hel has drifted more than upbnd from its value
      // at formation.
      boolean fresh = newmat || Math.abs(rc - 1) > upbnd;
      // A singular matrix halves h without passing through hchose.
      if (fresh && form(told + h, yv, yp) != 0) {
        if ((kf = fail(0.5, false)) < 0) {
          return kf;
        }
        continue;
      }
      // A Newton failure with an old matrix retries at the same h with a fresh one. With a fresh
      // matrix, h is halved through hchose.
      if (!newton(told + h, yv, a, true)) {
        if (!fresh) {
          iw[5]++;
          newmat = true;
          continue;
        }
        if ((kf = fail(0.5, true)) < 0) {
          return kf;
        }
        continue;
      }
      nqused = k;
      for (int i = 0; i < n; i++) {
        ybar[i] = yv[i];
        ybp[i] = (yv[i] - a[i]) / hel;
      }
      diffs(ybar, k);
      scale(ybar);
      // The change of the k-th difference against the step start serves as the local error, a
      // squared weighted norm tested against e.
      double d = nrm(y[k], yh[k]);
      if (d > e) {
        // error test failed
        iw[5]++;
        // kfail goes -1, -2, ... over consecutive failures.
        kfail--;
        double ddown = nrm(y[k], null), twodwn = nrm(y[k - 1], null);
        t = told;
        copy(yh, y, l);
        rmax = 2;
        if (Math.abs(h) <= 1.00001 * hmin) {
          return -1;
        }
        // From the third failure on, the order drops to 1 and h shrinks by 0.1 (kept at or above
        // hmin), rescaling only y[1]. The seventh failure returns -2.
        if (kfail <= -3) {
          if (kfail == -7) {
            return -2;
          }
          double r = hchose(Math.max(hmin / Math.abs(h), 0.1));
          h *= r;
          for (int i = 0; i < n; i++) {
            y[1][i] *= r;
            yh[1][i] *= r;
          }
          newmat = true;
          idoub = 10;
          coset(1);
          jchang = 1;
          continue;
        }
        // Step factors for the same and the next lower order. With d = 0.8 e and l = 2:
        // (0.8/0.2)^0.25 * 1.5 = 2.12, so the first failure gives r = 0.47.
        double prf = Math.pow(d / (0.2 * e), 0.5 / l) * 1.5 + 1.6e-6;
        double plf = Math.pow(ddown / (0.2 * edn), k > 1 ? 0.5 / k : 0.5) * 1.5 + 1.7e-6;
        if (k > 2) {
          plf = Math.max(plf, Math.pow(twodwn / (0.2 * eddn), 0.5 / (k - 1)) * 1.5 + 1.7e-6);
        }
        double r = 1 / (prf * -kfail);
        // The lower order wins when its factor is smaller; rc is scaled by the ratio of el1 values
        // because hel changes with the order.
        if (plf < prf && k > 1) {
          r = 1 / (plf * -kfail);
          double o = el1;
          coset(k - 1);
          rc *= el1 / o;
        }
        change(Math.max(r, hmin / Math.abs(h)));
        continue;
      }
      kfail = 0;
      // stage 2: BDF at t + 2h from the stage 1 solution
      double[] a2 = new double[n], y2 = new double[n];
      // diffs has folded stage 1 into the differences, so the same coefficients now predict and
      // solve at t + 2h.
      for (int i = 0; i < n; i++) {
        a2[i] = hist(y, i, elc);
        y2[i] = prdict(i);
      }
      if (!newton(told + 2 * h, y2, a2, false)) {
        if ((kf = fail(0.5, true)) < 0) {
          return kf;
        }
        continue;
      }
      for (int i = 0; i < n; i++) {
        // Stage 2's solution is the next step's predictor; its derivative feeds the corrector.
        y[lmax + 2][i] = y2[i];
        y[lmax + 1][i] = (y2[i] - a2[i]) / hel;
      }
      // stage 3: the corrector of order k+1 at t + h
      t = told + h;
      double[] a3 = new double[n], y3 = ybar.clone();
      for (int i = 0; i < n; i++) {
        // Corrector history: est weights on the step-start differences, plus h times the stage 2
        // derivative (est[k]) and the stage 1 derivative (est[0] - el1).
        a3[i] = hist(yh, i, est) + h * (est[k] * y[lmax + 1][i] + (est[0] - el1) * ybp[i]);
      }
      boolean conv = false;
      for (int m = 0; m < 5 && !conv; m++) {
        for (int i = 0; i < n; i++) {
          yp[i] = (y3[i] - a3[i]) / hel;
        }
        res(t, y3, yp, del);
        solve(del);
        scale(y3);
        double dm = nrm(del, null);
        for (int i = 0; i < n; i++) {
          y3[i] -= del[i];
        }
        // Converged once the scaled correction is within bnd, with the stage 1 rate c1 capped at
        // 1/2.
        conv = dm * Math.min(1, 2 * c1) <= bnd;
      }
      // Also rejected when the corrector strays more than 4n, in squared norm, from stage 1. iemb
      // then records a converged case, so select uses the larger factor 1.8.
      if (!conv || nrm(y3, ybar) > 4 * n) {
        iemb = conv ? 1 : iemb;
        if ((kf = fail(0.5, false)) < 0) {
          return kf;
        }
        continue;
      }
      // accept
      diffs(y3, l);
      for (int i = 0; i < n; i++) {
        ypo[i] = (y3[i] - a3[i]) / hel;
      }
      // One step before select, y[k+1] is saved so select can compare it with the next y[k+1] for
      // a higher order.
      if (idoub == 2 && l != lmax) {
        System.arraycopy(y[k + 1], 0, y[lmax + 3], 0, n);
      }
      idoub--;
      // A step that went past tend pushes select back by two steps and keeps jchang, so the next
      // predictor comes from the differences.
      if ((tend - told - h) * h < 0) {
        idoub += 2;
      } else {
        jchang = 0;
        if (idoub == 0) {
          select();
        }
      }
      copy(y, yh, l);
      iw[4]++;
      jsnold++;
      jsinup++;
      // hused, not h, because select may already have changed h.
      t = told + hused;
      return 0;
    }
  }

  /** Failure other than the error test: restore the step start and retry with r * h. */
  private int fail(double r, boolean hch) {
    // Restores the step start; at hmin it returns -1 before any accepted step and -3 after one.
    iw[5]++;
    t = told;
    copy(yh, y, l);
    rmax = 2;
    if (Math.abs(h) <= 1.00001 * hmin) {
      return iw[4] == 0 ? -1 : -3;
    }
    change(Math.max(hch ? hchose(r) : r, hmin / Math.abs(h)));
    return 0;
  }

  /** Step and order choice after an accepted step. */
  private void select() {
    // Every fourth select turns on sample, which makes stage 1 Newton iterate at least twice until
    // the next select.
    sample = ++nsamp % 4 == 0;
    double fac = iemb == 1 ? 1.8 : 1.5;
    iemb = 0;
    scale(y[0]);
    // dup measures how much y[k+1] changed since it was saved, giving the evidence for order k +
    // 1.
    double d = nrm(y[k + 1], null), ddown = nrm(y[k], null), dup = l != lmax ? nrm(y[k + 1], y[lmax + 3]) : 0;
    // At the highest order, pr3 = 1e20 rules out raising.
    double pr3 = l != lmax ? Math.pow(dup / eup, 0.5 / (k + 2)) * (fac + 0.2) + 1.8e-6 : 1e20;
    double pr2 = Math.pow(d / e, 0.5 / (k + 1)) * fac + 1.6e-6, pr1 = 1e20;
    if (k > 1) {
      pr1 = Math.pow(ddown / edn, 0.5 / k) * (fac + 0.1) + 1.7e-6;
      if (k > 2) {
        double dd = nrm(y[k - 1], null);
        pr1 = Math.max(pr1, Math.pow(dd / eddn, 0.5 / (k - 1)) * (fac + 0.1) + 1.7e-6);
        ddown = Math.min(ddown, dd);
      }
      // Error terms rising with the order (dup > d > ddown) force a lower order.
      if (dup > d && d > ddown) {
        pr2 = pr3 = 1e30;
      }
    }
    int q = k - 1;
    double r = 1 / pr1;
    if (pr2 <= pr3 && pr2 <= pr1) {
      q = k;
      r = 1 / pr2;
    } else if (pr3 < pr2 && pr3 < pr1) {
      q = k + 1;
      r = 1 / pr3;
    }
    // A gain under 10% is not worth a change; idoub = 10 skips the next ten checks.
    if (r > 1 && r < 1.1) {
      idoub = 10;
      return;
    }
    r = hchose(Math.min(r, rmax));
    // Within 20 steps of a matrix formation, small increases are also skipped.
    if (jsinup <= 20 && r < 1.1) {
      idoub = 10;
      return;
    }
    // With index-3 components at order 2 or lower, the order is raised whenever pr3 < 1, keeping
    // r.
    if (nind3 > 0 && k <= 2 && pr3 < 1) {
      q = k + 1;
    }
    if (q != k) {
      double o = el1;
      coset(q);
      rc *= el1 / o;
    }
    change(Math.max(r, hmin / Math.abs(h)));
  }

  /** Applies h := r * h: bounds r, rescales the differences and resets the step state. */
  private void change(double r) {
    // r is capped by hmax and rmax.
    r = Math.min(r, Math.min(hmax / Math.abs(h), rmax));
    // new difference a = sum over b of D[a][b] * old difference b, re-differencing on the new grid
    for (int a = 1; a <= k; a++) {
      java.util.Arrays.fill(del, 0);
      for (int b = a; b <= k; b++) {
        double dab = 0, bin = 1;
        for (int i = 1; i <= a; i++) {
          bin = bin * (a - i + 1) / i;
          double c = 1;
          for (int m = 0; m < b; m++) {
            c *= (m - i * r) / (m + 1);
          }
          dab += (i % 2 == 1 ? -bin : bin) * c;
        }
        for (int i = 0; i < n; i++) {
          del[i] += dab * y[b][i];
        }
      }
      System.arraycopy(del, 0, y[a], 0, n);
    }
    rmax = 10;
    jchang = 1;
    h *= r;
    // rc = 0 for a matrix older than 5 steps forces a rebuild, since |0 - 1| exceeds upbnd.
    rc = jsnold > 5 ? 0 : rc * r;
    // The next select comes at the earliest l + 1 steps later.
    idoub = l + 1;
    copy(y, yh, l);
  }

  /** Guards against oscillating h: a cut right after an increase falls back to the earlier h. */
  private double hchose(double r) {
    // Example: h went from 1 to 2 (hprev = 1, rho = 2). A request of r = 0.8 would give 1.6 > 1,
    // so 0.5 is returned and h falls back to 1.
    if (h != hlast) {
      hprev = hlast;
      rho = h / hlast;
      hlast = h;
    }
    return r <= 1 && rho > 1 && r * h > hprev ? hprev / h : r;
  }

  /** Sets the order q and its coefficients and test constants. */
  private void coset(int q) {
    k = q;
    l = q + 1;
    iw[11]++;
    iw[12] = Math.max(iw[12], q);
    double s = 0;
    for (int i = 1; i <= q; i++) {
      s += 1.0 / i;
    }
    // el1 = 1/(1 + 1/2 + ... + 1/q); for q = 2 it is 2/3 and elc[1] = 1/3.
    el1 = 1 / s;
    elc[0] = 1;
    s = 0;
    for (int c = q - 1; c >= 1; c--) {
      s += 1.0 / (c + 1);
      elc[c] = el1 * s;
    }
    est = ELST[q - 1];
    double tq2 = PERTST[1][q - 1], tq4 = 0.5 * tq2 / q;
    edn = n * sq(PERTST[0][q - 1]);
    e = n * tq2 * tq2;
    eup = n * sq(PERTST[2][q - 1]);
    if (q > 1) {
      eddn = n * sq(PERTST[0][q - 2]);
    }
    // bnd = 0.5 n (0.5 tq2/q)^2; at q = 1, tq2 = 2, so bnd = 0.5 n, on the same squared scale as
    // nrm.
    bnd = 0.5 * n * tq4 * tq4;
  }

  /** Chord Newton iteration for the BDF stage y = a + hel * y' at tt; stage 1 uses rate c1. */
  private boolean newton(double tt, double[] yv, double[] a, boolean st1) {
    double[] yp = new double[n];
    scale(yv);
    // Chord iteration: the matrix stays fixed while the rate c is estimated from successive
    // corrections, never below 0.9 c. The loop stops once a correction grows.
    double c = st1 ? c1 : c2, dold = 0;
    boolean ok = false;
    for (int m = 0; m < 5; m++) {
      for (int i = 0; i < n; i++) {
        yp[i] = (yv[i] - a[i]) / hel;
      }
      res(tt, yv, yp, del);
      solve(del);
      double dm = nrm(del, null);
      for (int i = 0; i < n; i++) {
        yv[i] -= del[i];
      }
      if (m >= 1 && dold != 0) {
        c = Math.max(0.9 * c, dm / dold);
      }
      // Stage 1 stops at bnd/nqused, tighter at higher order. While sampling, the first iteration
      // cannot stop the loop.
      if (!(st1 && sample && m == 0) && dm * Math.min(1, 2 * c) < bnd / nqused) {
        ok = true;
        break;
      }
      if (m >= 1 && dm > dold) {
        break;
      }
      dold = dm;
    }
    if (st1) {
      c1 = c;
    } else {
      c2 = c;
    }
    return ok;
  }

  /** Forms and factors the iteration matrix dG/dy + dG/dy' / hel at (tt, yv, ypv). */
  private int form(double tt, double[] yv, double[] ypv) {
    iw[7]++;
    iw[8]++;
    iw[10]++;
    double[][] p = new double[rows][n];
    lu = p;
    // Odd mf uses the driver's derivative callback for the problem type, filled into rows of p.
    if (mf % 2 == 1) {
      if (type.equals("IDE")) {
        drv.pdervide(tt, yv, p, n, ypv, rows, hel, ipar, rpar, ierr);
      } else if (type.equals("ODE")) {
        drv.pdervode(tt, yv, p, n, ypv, rows, hel, ipar, rpar, ierr);
      } else {
        drv.pdervdae(tt, yv, p, n, ypv, rows, hel, ipar, rpar, ierr);
      }
      if (band) {
        // the band comes in rows i - j + mu; move it down by ml rows
        lu = new double[rows][];
        for (int r = 0; r < rows; r++) {
          lu[(r + ml) % rows] = p[r];
        }
      }
    } else {
      // Perturbing y and y' together (y' by del/hel) gives the column dG/dy + dG/dy'/hel from a
      // single residual.
      double[] g0 = new double[n], g1 = new double[n], w = new double[n], yy = yv.clone(), dd = ypv.clone();
      res(tt, yv, ypv, g0);
      double r0 = 0;
      for (int i = 0; i < n; i++) {
        w[i] = rt(i) * yv[i] + at(i);
        r0 += sq(ypv[i] * w[i]);
      }
      // Size floor for the banded increments, scaled by the weighted y' and h; it becomes SQU when
      // that is zero.
      r0 = 1000 * U * Math.abs(h) * Math.sqrt(r0);
      r0 = r0 == 0 ? SQU : r0;
      // columns that share no row are perturbed together
      int st = band ? ml + mu + 1 : n;
      for (int g = 0; g < Math.min(st, n); g++) {
        for (int j = g; j < n; j += st) {
          del[j] = band ? Math.max(SQU * Math.abs(yv[j]), r0 / w[j]) : SQU;
          yy[j] += del[j];
          dd[j] += del[j] / hel;
        }
        res(tt, yy, dd, g1);
        for (int j = g; j < n; j += st) {
          yy[j] = yv[j];
          dd[j] = ypv[j];
          int off = band ? ml + mu - j : 0;
          for (int i = band ? Math.max(0, j - mu) : 0; i <= (band ? Math.min(n - 1, j + ml) : n - 1); i++) {
            // Entry (i, j) lands in row i - j + ml + mu, where factorBand expects it.
            p[i + off][j] = (g1[i] - g0[i]) / del[j];
          }
        }
      }
    }
    rc = 1;
    jsnold = 0;
    jsinup = -1;
    newmat = false;
    // A nonzero result means a singular factorization; stiff answers it by halving h.
    return band ? IvpsLuDecomposition.factorBand(lu, n, ml, mu, piv) : IvpsLuDecomposition.factor(lu, n, piv);
  }

  private void solve(double[] b) {
    iw[9]++;
    if (band) {
      IvpsLuDecomposition.solveBand(lu, n, ml, mu, piv, b);
    } else {
      IvpsLuDecomposition.solve(lu, n, piv, b);
    }
  }

  /** g = G(tt, yv, ypv) through the driver's callback for its problem type. */
  private void res(double tt, double[] yv, double[] ypv, double[] g) {
    iw[6]++;
    if (type.equals("IDE")) {
      drv.residide(n, tt, yv, g, ypv, ipar, rpar, ierr);
    } else if (type.equals("ODE")) {
      drv.residode(n, tt, yv, g, ypv, ipar, rpar, ierr);
    } else {
      drv.residdae(n, tt, yv, g, ypv, ipar, rpar, ierr);
    }
    // A driver error escapes as STOP, which mebdfi catches.
    if (ierr[0] != 0) {
      throw STOP;
    }
  }

  /** Sets y[0] = v and y[j] = y[j-1] - yh[j-1] for j = 1..m. */
  private void diffs(double[] v, int m) {
    System.arraycopy(v, 0, y[0], 0, n);
    for (int j = 1; j <= m; j++) {
      for (int i = 0; i < n; i++) {
        y[j][i] = y[j - 1][i] - yh[j - 1][i];
      }
    }
  }

  /** Error weights; index 2 and 3 components are divided by h and h^2. */
  private void scale(double[] v) {
    for (int i = 0; i < n; i++) {
      double s = rt(i) * Math.abs(v[i]) + at(i);
      s /= i >= nind1 ? Math.abs(hused) : 1;
      sc[i] = i >= nind1 + nind2 ? s / Math.abs(hused) : s;
    }
  }

  /** Weighted squared norm of a - b (b may be null). */
  private double nrm(double[] a, double[] b) {
    // A sum of squares without sqrt, so every bound it is compared with (e, bnd, 4n) is squared
    // too.
    double s = 0;
    for (int i = 0; i < n; i++) {
      s += sq((a[i] - (b == null ? 0 : b[i])) / sc[i]);
    }
    return s;
  }

  /** Sum over the first k columns of z with the coefficients c, component i. */
  private double hist(double[][] z, int i, double[] c) {
    // Only columns 1..k-1 are weighted; column 0 enters with weight 1.
    double s = z[0][i];
    for (int j = 1; j < k; j++) {
      s += c[j] * z[j][i];
    }
    return s;
  }

  /**
   * Summing differences 0..k extrapolates the backward-difference polynomial one step ahead.
   */
  private double prdict(int i) {
    double s = 0;
    for (int j = 0; j <= k; j++) {
      s += y[j][i];
    }
    return s;
  }

  private double rt(int i) {
    // itol 4 and 5 read rtol per component; odd itol reads atol per component.
    return itol >= 4 ? rtol[i] : rtol[0];
  }

  private double at(int i) {
    return itol % 2 == 1 ? atol[i] : atol[0];
  }

  private static double sq(double x) {
    return x * x;
  }

  /**
   * Copies the first m rows whole; the row length is taken from the source.
   */
  private static void copy(double[][] from, double[][] to, int m) {
    for (int j = 0; j < m; j++) {
      System.arraycopy(from[j], 0, to[j], 0, from[j].length);
    }
  }
}
