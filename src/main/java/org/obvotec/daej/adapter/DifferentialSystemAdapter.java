/*
 * Wraps a differential system as a double-precision DAE equation, filling in the type string, the
 * equation count and the per-equation index array that subclasses and the solver share.
 */
package org.obvotec.daej.adapter;

import org.obvotec.daej.doublePrecision.AbstractDoubleDaejDifferentialAlgebraicEquation;
import org.obvotec.nfc.matrix.IntMatrix;
import org.obvotec.nfc.ode.DifferentialSystem;
import org.obvotec.tool.control.system.DynamicSystem;

public abstract class DifferentialSystemAdapter extends AbstractDoubleDaejDifferentialAlgebraicEquation {

    protected DifferentialSystem system;

    public DifferentialSystemAdapter(DifferentialSystem system, String type) {
        this.system = system;
        this.fullnm = "";
        this.problm = "";
        this.type = type;

        // Only a DynamicSystem reports a size, taken from its initial state's row count; any other
        // system counts as a single equation.
        if (system instanceof DynamicSystem) {
           this.numberOfEquation = ((DynamicSystem)system).getInitialState().getRowSize();
        } else {
            this.numberOfEquation = 1;
        }
        
        final IntMatrix index = system.getIndex();
        final int[] validIndex = new int[this.numberOfEquation];
        // For example, 3 equations with a 2-element index give {index(1), index(2), 0}.
        for (int i = 0; i < this.numberOfEquation; i++) {
            try {
                validIndex[i] = index.getIntElement(i + 1);
            } catch (ArrayIndexOutOfBoundsException e) {
                // equations beyond the size of the index get index 0
                validIndex[i] = 0;
            }
        }
        this.ind = validIndex;
        
        this.ndisc = 0;
    }
}
