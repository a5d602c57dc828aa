package org.obvotec.daej.doublePrecision;

import org.obvotec.daej.ivps.IvpsDdassl;
import org.obvotec.daej.ivps.IworkForDassl;
import org.obvotec.daej.ivps.RworkForDassl;

/**
 * DASSL on a {@link DoubleDassld} driver.
 */
public class DoubleDdassl extends IvpsDdassl {

  public void ddassl(DoubleDassld res, int neq, double[] t, double[] y, double[] yprime, double tout, int[] info, double[] rtol,
      double[] atol, int[] idid, RworkForDassl rwork, int lrw, IworkForDassl iwork, int liw, double[] rpar, int[] ipar, DoubleDassld jac) {
    throw new UnsupportedOperationException("DoubleDdassl.ddassl");
  }
}
