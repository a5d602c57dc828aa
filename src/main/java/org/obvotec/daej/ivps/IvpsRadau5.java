package org.obvotec.daej.ivps;

/**
 * RADAU5: the 3-stage Radau IIA method of order 5 for M y' = f(x, y).
 */
public class IvpsRadau5 {

  public void radau5(int n, IvpsRadau5d fcn, double[] x, double[] y, double xend, double[] h, double[] rtol, double[] atol, int itol,
      IvpsRadau5d jac, int ijac, int[] mljac, int[] mujac, IvpsRadau5d mas, int imas, int mlmas, int[] mumas, int iout,
      RworkForRadau5 work, int lwork, IworkForRadau5 iwork, int liwork, double[] rpar, int[] ipar, int[] idid) {
    throw new UnsupportedOperationException("IvpsRadau5.radau5");
  }
}
