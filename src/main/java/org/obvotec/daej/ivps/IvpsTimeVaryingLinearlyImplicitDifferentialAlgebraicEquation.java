package org.obvotec.daej.ivps;

/**
 * IvpsTimeVaryingLinearlyImplicitDifferentialAlgebraicEquation
 * 
 */
public interface IvpsTimeVaryingLinearlyImplicitDifferentialAlgebraicEquation {

  /**
   * @return M
   */
  public double[][] getM();

  /**
   * @param t t
   * @param y y
   * @return f
   */
  public double[] getF(double t, double[] y);

}
