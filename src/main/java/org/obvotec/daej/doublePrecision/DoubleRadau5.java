/*
 * Puts RADAU5 on DoubleRadau5d drivers. radau5 stores the three drivers and starts the inherited
 * integrate, unwrapping the band widths held in one-element arrays. f and jacobian choose the ODE
 * or DAE callbacks by imas, mass reads the mass matrix from the DAE callback, and output sends
 * each point to a SolutionExporter.
 */
package org.obvotec.daej.doublePrecision;

import org.obvotec.daej.adapter.SolutionExporter;
import org.obvotec.daej.ivps.IvpsRadau5;
import org.obvotec.daej.ivps.IworkForRadau5;
import org.obvotec.daej.ivps.RworkForRadau5;

/**
 * RADAU5 on a {@link DoubleRadau5d} driver.
 */
public class DoubleRadau5 extends IvpsRadau5 {

  private SolutionExporter exporter;

  /**
   * Set on every radau5 call and used by the hooks during integrate.
   */
  private DoubleRadau5d fcn, jac, mas;

  public void setSolutionExporter(SolutionExporter exporter) {
    this.exporter = exporter;
  }

  public void radau5(int n, DoubleRadau5d fcn, double[] x, double[] y, double xend, double[] h, double[] rtol, double[] atol, int itol,
      DoubleRadau5d jac, int ijac, int[] mljac, int[] mujac, DoubleRadau5d mas, int imas, int mlmas, int[] mumas, int iout,
      RworkForRadau5 work, int lwork, IworkForRadau5 iwork, int liwork, double[] rpar, int[] ipar, int[] idid) {
    this.fcn = fcn;
    this.jac = jac;
    this.mas = mas;
    // Only element 0 of mljac, mujac and mumas is passed on.
    integrate(n, x, y, xend, h, rtol, atol, itol, ijac, mljac[0], mujac[0], imas, mlmas, mumas[0], iout, work, iwork, rpar, ipar, idid);
  }

  @Override
  protected void f(double x, double[] y, double[] f) {
    // imas, n, rpar and ipar are inherited fields that integrate fills before any callback.
    if (this.imas == 0) {
      this.fcn.odef(this.n, x, y, f, this.rpar, this.ipar);
    } else {
      this.fcn.daef(this.n, x, y, f, this.rpar, this.ipar);
    }
  }

  @Override
  protected void jacobian(double x, double[] y, double[][] dfy, int ldfy) {
    if (this.imas == 0) {
      this.jac.odejac(this.n, x, y, dfy, ldfy, this.rpar, this.ipar);
    } else {
      this.jac.daejac(this.n, x, y, dfy, ldfy, this.rpar, this.ipar);
    }
  }

  @Override
  protected void mass(double[][] am, int lmas) {
    this.mas.daemas(this.n, am, lmas, this.rpar, this.ipar);
  }

  /** Exports [x, y1..yn] when an exporter is set. */
  @Override
  protected void output(double x, double[] y) {
    // With no exporter the point is dropped; otherwise it goes out as a fresh [x, y1..yn] array.
    if (this.exporter != null) {
      final double[] p = new double[this.n + 1];
      p[0] = x;
      System.arraycopy(y, 0, p, 1, this.n);
      this.exporter.export(p);
    }
  }
}
