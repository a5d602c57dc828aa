package org.obvotec.daej.ivps;

/**
 * {@link IvpsJacobianMatrix}
 * 
 */
public interface IvpsJacobianMatrix {

  /**
   * Computes the Jacobian matrix with the given state variable.
   * 
   * @param x is the state variable.
   * @return the Jacobian matrix.
   */
  public abstract double[][] getJacobianMatrix(double[] x);

  /**
   * @return the upper bandwidth
   */
  public abstract int getUpperBandWidthOfJacobianMatrix();

  /**
   * @return the lower bandwidth
   */
  public abstract int getLowerBandWidthOfJacobianMatrix();

}
