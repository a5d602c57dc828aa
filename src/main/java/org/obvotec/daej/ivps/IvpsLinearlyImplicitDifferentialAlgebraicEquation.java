package org.obvotec.daej.ivps;

import org.obvotec.nfc.dae.BandMatrixCoefficient;

/**
 * IvpsLinearlyImplicitDifferentialAlgebraicEquation
 * 
 */
public interface IvpsLinearlyImplicitDifferentialAlgebraicEquation extends BandMatrixCoefficient {

  /**
   * @return M
   */
  public double[][] getM();

  /**
   * @param t t
   * @param y y
   * @return f
   */
  public double[] getf(double t, double[] y);

}
