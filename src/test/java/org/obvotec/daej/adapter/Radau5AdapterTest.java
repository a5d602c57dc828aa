package org.obvotec.daej.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.obvotec.nfc.matrix.DoubleMatrix;

import examples.Example;

class Radau5AdapterTest {

  @Test
  void robertsonAsOdeAndAsDaeTo40() throws ReflectiveOperationException {
    final double[] reference = {0.7158270687, 9.185534765e-6, 0.2841637457};
    for (String solver : new String[] {"RADAU5forOde", "RADAU5"}) {
      final DoubleMatrix[] r = Example.solve(solver, 40.0, 1, 0, 0);
      final int m = r[0].getColumnSize();
      assertTrue(m > 10 && r[1].getColumnSize() == m && r[1].getRowSize() == 3, solver);
      assertEquals(0.0, r[0].getDoubleElement(1, 1));
      assertEquals(1.0, r[1].getDoubleElement(1, 1));
      assertEquals(40.0, r[0].getDoubleElement(1, m));
      for (int i = 0; i < 3; i++) {
        assertEquals(1.0, r[1].getDoubleElement(i + 1, m) / reference[i], 1e-4, solver);
      }
    }
  }
}
