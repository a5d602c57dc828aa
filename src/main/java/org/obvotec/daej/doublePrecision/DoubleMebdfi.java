package org.obvotec.daej.doublePrecision;

import org.obvotec.daej.adapter.SolutionExporter;

/**
 * MEBDFI: modified extended BDF for G(t, y, y') = 0.
 */
public class DoubleMebdfi {

  private SolutionExporter exporter;

  public void setSolutionExporter(SolutionExporter exporter) {
    this.exporter = exporter;
  }

  public void mebdfi(int n, double[] t0, double[] h0, double[] y0, double[] yprime, double tout, double tend, int mf, int[] idid, int lout,
      int lwork, double[] work, int liwork, int[] iwork, int[] mbnd, int maxder, int itol, double[] rtol, double[] atol, double[] rpar,
      int[] ipar, DoubleMebdfid pderv, DoubleMebdfid resid, int[] ierr) {
    throw new UnsupportedOperationException("DoubleMebdfi.mebdfi");
  }

  /**
   * Exports [t, y1..yn] when an exporter is set.
   */
  public void Solout(double[] t, double[] y, int n) {
    if (this.exporter == null) {
      return;
    }
    final double[] data = new double[1 + n];
    data[0] = t[0];
    System.arraycopy(y, 0, data, 1, n);
    this.exporter.export(data);
  }
}
