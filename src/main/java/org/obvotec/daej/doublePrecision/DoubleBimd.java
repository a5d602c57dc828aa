/*
 * Puts the BiMD integrator on DoubleBimdd drivers. bimd stores the three drivers and runs the
 * inherited integrator, whose hooks call back into this class. f and jac choose the ODE or DAE
 * callbacks by the imas value that run set, and mas always uses the DAE mass callback. out sends
 * each accepted block's points to a SolutionExporter.
 */
package org.obvotec.daej.doublePrecision;

import org.obvotec.daej.adapter.SolutionExporter;
import org.obvotec.daej.ivps.IvpsBimd;

/**
 * BiMD on a {@link DoubleBimdd} driver.
 */
public class DoubleBimd extends IvpsBimd {

  private SolutionExporter exporter;
  /**
   * Set on every bimd call before run starts, and read only by the hook overrides below.
   */
  private DoubleBimdd fd, jd, md;

  public void setSolutionExporter(SolutionExporter exporter) {
    this.exporter = exporter;
  }

  public void bimd(int m, DoubleBimdd fcn, double[] t0, double tend, double[] y0, double[] h, double[] rtol, double[] atol, int itol,
      DoubleBimdd jac, int ijac, int mljac, int mujac, DoubleBimdd mas, int imas, int mlmas, int mumas, DoubleBimdd solout, int iout,
      double[] work, int lwork, int[] iwork, int liwork, double[] rpar, int[] ipar, int[] idid) {
    this.fd = fcn;
    this.jd = jac;
    this.md = mas;
    // run stores imas before its first callback, so the hooks dispatch on the mode of this call.
    run(m, t0, tend, y0, h, rtol, atol, itol, ijac, mljac, mujac, imas, mlmas, mumas, iout, work, lwork, iwork, liwork, rpar, ipar, idid);
  }

  @Override
  protected void f(int m, double t, double[] y, double[] f, int[] ierr, double[] rpar, int[] ipar) {
    if (this.imas == 0) {
      this.fd.odef(m, t, y, f, ierr, rpar, ipar);
    } else {
      this.fd.daef(m, t, y, f, ierr, rpar, ipar);
    }
  }

  @Override
  protected void jac(int m, double t, double[] y, double[][] dfy, int ldjac, int[] ierr, double[] rpar, int[] ipar) {
    if (this.imas == 0) {
      this.jd.odejac(m, t, y, dfy, ldjac, ierr, rpar, ipar);
    } else {
      this.jd.daejac(m, t, y, dfy, ldjac, ierr, rpar, ipar);
    }
  }

  @Override
  protected void mas(int m, double[][] am, int ldmas, int[] ierr, double[] rpar, int[] ipar) {
    this.md.daemas(m, am, ldmas, ierr, rpar, ipar);
  }

  /** Exports [t_j, y_j] for every point of the block. */
  @Override
  protected void out(int m, int k, int ord, double t0, double[] t, double[][] y, double[][] f, double[][] dd, double[] rpar, int[] ipar,
      int[] irtrn) {
    // With no exporter the loop does not run. Each of the k block points gets a fresh array of
    // length m + 1, holding t then y.
    for (int j = 0; this.exporter != null && j < k; j++) {
      final double[] p = new double[m + 1];
      p[0] = t[j];
      System.arraycopy(y[j], 0, p, 1, m);
      this.exporter.export(p);
    }
  }
}
