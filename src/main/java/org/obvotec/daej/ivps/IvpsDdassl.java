package org.obvotec.daej.ivps;

/**
 * DASSL: variable-order, variable-step BDF for G(t, y, y') = 0.
 */
public class IvpsDdassl {

  public void ddassl(IvpsDassld res, int neq, double[] t, double[] y, double[] yprime, double tout, int[] info, double[] rtol,
      double[] atol, int[] idid, RworkForDassl rwork, int lrw, IworkForDassl iwork, int liw, double[] rpar, int[] ipar, IvpsDassld jac) {
    throw new UnsupportedOperationException("IvpsDdassl.ddassl");
  }
}
