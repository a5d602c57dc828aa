/*
 * Wraps an explicit system with the type string "DAE" for the solveAuto path that uses DAE
 * solvers.
 */
package org.obvotec.daej.adapter;

import org.obvotec.nfc.ode.ExplicitDifferentialSystem;

public class ExplicitDifferentialSystemDaeAdapter extends ExplicitDifferentialSystemAdapter {

    public ExplicitDifferentialSystemDaeAdapter(ExplicitDifferentialSystem system) {
        super(system, "DAE");
    }

}
