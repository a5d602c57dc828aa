package org.obvotec.daej.ivps;

/**
 * BiMD: blended implicit methods of orders 4 to 12 for M y' = f(t, y).
 */
public class IvpsBimd {

  public void bimd(int m, IvpsBimdd fcn, double[] t0, double tend, double[] y0, double[] h, double[] rtol, double[] atol, int itol,
      IvpsBimdd jac, int ijac, int mljac, int mujac, IvpsBimdd mas, int imas, int mlmas, int mumas, IvpsBimdd solout, int iout,
      double[] work, int lwork, int[] iwork, int liwork, double[] rpar, int[] ipar, int[] idid) {
    throw new UnsupportedOperationException("IvpsBimd.bimd");
  }
}
