/*
 * Checks that SolutionExporter, given points as the time followed by the state, collects the times
 * into one row and the states into one column per point, and writes each point as a text line.
 */
package org.obvotec.daej.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.obvotec.nfc.matrix.DoubleMatrixAdapter;

import examples.Example;

class SolutionExporterTest {

  @Test
  void pointsBecomeColumnsWithTheTimesInRowOne() {
    final SolutionExporter exporter = new SolutionExporter(new Example.Robertson(false, 1, 0, 0));
    exporter.setDataSeparator(",");
    exporter.export(new double[] {0.0, 1.0, 0.0, 0.0});
    exporter.export(new double[] {0.5, 0.9, 0.05, 0.05});
    exporter.close();

    assertArrayEquals(new double[][] {{0.0, 0.5}}, DoubleMatrixAdapter.getElements(exporter.getTimeSeries()));
    assertArrayEquals(new double[][] {{1.0, 0.9}, {0.0, 0.05}, {0.0, 0.05}}, DoubleMatrixAdapter.getElements(exporter.getSolution()));
    // Each value is left-justified in a 23-character field and joined by the chosen separator, one
    // line per exported point.
    assertEquals(String.format("%-23s,%-23s,%-23s,%-23s\n%-23s,%-23s,%-23s,%-23s\n", 0.0, 1.0, 0.0, 0.0, 0.5, 0.9, 0.05, 0.05),
        exporter.getDataString());
  }
}
