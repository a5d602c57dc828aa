package org.obvotec.daej.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.obvotec.nfc.matrix.DoubleMatrix;

import examples.Example;

class DasslAdapterTest {

  static final double[] REFERENCE = {0.7158270687, 9.185534765e-6, 0.2841637457};

  static void check(DoubleMatrix times, DoubleMatrix solution, String name) {
    int n = times.getColumnSize();
    assertEquals(0, times.getDoubleElement(1, 1), name);
    assertEquals(40, times.getDoubleElement(1, n), 1e-12, name);
    for (int i = 0; i < 3; i++) {
      assertEquals(REFERENCE[i], solution.getDoubleElement(i + 1, n), 1e-4 * REFERENCE[i], name);
    }
  }

  @Test
  void robertsonToForty() throws ReflectiveOperationException {
    for (String name : new String[] {"DASSLforOde", "DASSL", "DASSLforIde"}) {
      DoubleMatrix[] result = Example.solve(name, 40, 1, 0, 0);
      check(result[0], result[1], name);
    }
    Example.Robertson system = new Example.Robertson(true, 1, 0, 0);
    DASSLforIde ide = new DASSLforIde();
    ide.solve(system, 0, 40, system.getInitialState());
    check((DoubleMatrix) ide.getTimeSeries(), (DoubleMatrix) ide.getDifferentialSolution(), "solve");
  }
}
