package org.obvotec.nfc.ode;

/**
 * Stand-in for the simulation framework's exception: a system asks the solver to stop.
 */
public class SolverStopException extends Exception {

  private static final long serialVersionUID = 1L;

  public SolverStopException(String message) {
    super(message);
  }
}
