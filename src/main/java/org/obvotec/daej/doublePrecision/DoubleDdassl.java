/*
 * Puts DASSL on DoubleDassld drivers. ddassl stores the residual and Jacobian drivers, then starts
 * the inherited integrate with the problem type taken from the residual driver. The res and jac
 * hooks compare that type with "IDE" and "ODE" and call the matching callbacks. Any other type
 * string goes to the DAE callbacks.
 */
package org.obvotec.daej.doublePrecision;

import org.obvotec.daej.ivps.IvpsDdassl;
import org.obvotec.daej.ivps.IworkForDassl;
import org.obvotec.daej.ivps.RworkForDassl;

/**
 * DASSL on a {@link DoubleDassld} driver.
 */
public class DoubleDdassl extends IvpsDdassl {

  private DoubleDassld resDriver;

  private DoubleDassld jacDriver;

  public void ddassl(DoubleDassld res, int neq, double[] t, double[] y, double[] yprime, double tout, int[] info, double[] rtol,
      double[] atol, int[] idid, RworkForDassl rwork, int lrw, IworkForDassl iwork, int liw, double[] rpar, int[] ipar, DoubleDassld jac) {
    this.resDriver = res;
    this.jacDriver = jac;
    // The type read here becomes the inherited type field that both hooks test.
    integrate(res.problem.getType(), neq, t, y, yprime, tout, info, rtol, atol, idid, rwork, iwork, rpar, ipar);
  }

  @Override
  protected void res(double t, double[] y, double[] yp, double[] delta, int[] ires, double[] rpar, int[] ipar) {
    // Anything but "IDE" or "ODE" is treated as a DAE residual.
    if (type.equals("IDE")) {
      resDriver.ideres(t, y, yp, delta, ires, rpar, ipar);
    } else if (type.equals("ODE")) {
      resDriver.oderes(t, y, yp, delta, ires, rpar, ipar);
    } else {
      resDriver.daeres(t, y, yp, delta, ires, rpar, ipar);
    }
  }

  @Override
  protected void jac(double t, double[] y, double[] yp, double[] pd, double cj, double[] rpar, int[] ipar) {
    // cj, the iteration-matrix coefficient, is passed through unchanged; the dispatch matches res.
    if (type.equals("IDE")) {
      jacDriver.idejac(t, y, yp, pd, cj, rpar, ipar);
    } else if (type.equals("ODE")) {
      jacDriver.odejac(t, y, yp, pd, cj, rpar, ipar);
    } else {
      jacDriver.daejac(t, y, yp, pd, cj, rpar, ipar);
    }
  }
}
