package org.obvotec.daej.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.obvotec.nfc.matrix.DoubleMatrix;
import org.obvotec.nfc.matrix.DoubleMatrixAdapter;

import examples.Example;

class BimdAdapterTest {

  @Test
  void robertsonOdeAndDaeReachTheReferenceAtForty() throws ReflectiveOperationException {
    final double[] ref = {0.7158270687, 9.185534765e-6, 0.2841637457};
    for (String solver : new String[] {"BIMDforOde", "BIMD"}) {
      final DoubleMatrix[] r = Example.solve(solver, 40, 1, 0, 0);
      final double[] t = DoubleMatrixAdapter.getElements(r[0])[0];
      final double[][] y = DoubleMatrixAdapter.getElements(r[1]);
      final int n = t.length;
      assertEquals(0, t[0]);
      assertEquals(40, t[n - 1], 1e-9);
      assertEquals(n, y[0].length);
      for (int i = 0; i < 3; i++) {
        assertEquals(i == 0 ? 1 : 0, y[i][0]);
        assertEquals(ref[i], y[i][n - 1], 1e-4 * ref[i], solver);
      }
    }
  }
}
