package org.obvotec.nfc.ode;

/**
 * Stand-in for the simulation framework's solver base: only the trial flag this library sets.
 */
public class EquationSolver {

  private static boolean trial;

  /**
   * @param trial true while the system is evaluated for trial values, false for exported points
   */
  public static void setTrial(boolean trial) {
    EquationSolver.trial = trial;
  }
}
