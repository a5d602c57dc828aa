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

  public void setSolutionExporter(SolutionExporter exporter) {
    this.exporter = exporter;
  }

  public void radau5(int n, DoubleRadau5d fcn, double[] x, double[] y, double xend, double[] h, double[] rtol, double[] atol, int itol,
      DoubleRadau5d jac, int ijac, int[] mljac, int[] mujac, DoubleRadau5d mas, int imas, int mlmas, int[] mumas, int iout,
      RworkForRadau5 work, int lwork, IworkForRadau5 iwork, int liwork, double[] rpar, int[] ipar, int[] idid) {
    throw new UnsupportedOperationException("DoubleRadau5.radau5");
  }
}
