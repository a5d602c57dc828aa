/*
 * Solves Robertson's reaction through named adapters and checks each returned time series and
 * solution at t = 40. check() reads both as matrices with one column per output point, indexed
 * from 1. solveAuto runs each name through Example.solve, and the last test also drives
 * DASSLforIde directly through solve().
 */
package org.obvotec.daej.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.obvotec.nfc.matrix.DoubleMatrix;

import examples.Example;

/**
 * Robertson's reaction from (1, 0, 0) to t = 40 through every adapter, read back as the
 * framework's caller reads it.
 */
class RobertsonAdapterTest {

  /**
   * Each component must match within a relative 1e-4.
   */
  static final double[] REFERENCE = {0.7158270687, 9.185534765e-6, 0.2841637457};

  /**
   * The first point must be t = 0 with the first component 1, and the last t = 40 within 1e-12.
   */
  static void check(DoubleMatrix times, DoubleMatrix solution, String name) {
    final int n = times.getColumnSize();
    assertEquals(n, solution.getColumnSize(), name);
    assertEquals(0, times.getDoubleElement(1, 1), name);
    assertEquals(1, solution.getDoubleElement(1, 1), name);
    assertEquals(40, times.getDoubleElement(1, n), 1e-12, name);
    for (int i = 0; i < 3; i++) {
      assertEquals(REFERENCE[i], solution.getDoubleElement(i + 1, n), 1e-4 * REFERENCE[i], name);
    }
  }

  /**
   * result[0] holds the times and result[1] the solution.
   */
  static void solveAuto(String... names) throws ReflectiveOperationException {
    for (String name : names) {
      final DoubleMatrix[] result = Example.solve(name, 40, 1, 0, 0);
      check(result[0], result[1], name);
    }
  }

  @Test
  void explicitOde() throws ReflectiveOperationException {
    solveAuto("RADAU5forOde", "DASSLforOde", "BIMDforOde");
  }

  @Test
  void explicitDae() throws ReflectiveOperationException {
    solveAuto("RADAU5", "DASSL", "BIMD");
  }

  @Test
  void implicitSystemBySolveAutoAndSolve() throws ReflectiveOperationException {
    solveAuto("DASSLforIde");
    final Example.Robertson system = new Example.Robertson(true, 1, 0, 0);
    final DASSLforIde ide = new DASSLforIde();
    ide.solve(system, 0, 40, system.getInitialState());
    check((DoubleMatrix) ide.getTimeSeries(), (DoubleMatrix) ide.getDifferentialSolution(), "solve");
  }
}
