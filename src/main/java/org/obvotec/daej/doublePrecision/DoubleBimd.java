package org.obvotec.daej.doublePrecision;

import org.obvotec.daej.adapter.SolutionExporter;
import org.obvotec.daej.ivps.IvpsBimd;

/**
 * BiMD on a {@link DoubleBimdd} driver.
 */
public class DoubleBimd extends IvpsBimd {

  private SolutionExporter exporter;

  public void setSolutionExporter(SolutionExporter exporter) {
    this.exporter = exporter;
  }

  public void bimd(int m, DoubleBimdd fcn, double[] t0, double tend, double[] y0, double[] h, double[] rtol, double[] atol, int itol,
      DoubleBimdd jac, int ijac, int mljac, int mujac, DoubleBimdd mas, int imas, int mlmas, int mumas, DoubleBimdd solout, int iout,
      double[] work, int lwork, int[] iwork, int liwork, double[] rpar, int[] ipar, int[] idid) {
    throw new UnsupportedOperationException("DoubleBimd.bimd");
  }
}
