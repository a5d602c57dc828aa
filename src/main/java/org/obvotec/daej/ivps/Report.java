package org.obvotec.daej.ivps;

/**
 * Checks the problem data handed to a driver.
 */
public class Report {

  /**
   * Rejects a problem whose interface date differs from the one the driver expects.
   * 
   * @param driver name of the driver
   * @param solver name of the solver
   * @param pidate interface date of the problem
   * @param ddate interface date expected by the driver
   */
  public void chkdat(String driver, String solver, int pidate, int ddate) {
    if (pidate != ddate) {
      throw new RuntimeException(driver.toUpperCase() + ": ERROR: the problem's interface date " + pidate
          + " does not match " + ddate + " expected with " + solver);
    }
  }
}
