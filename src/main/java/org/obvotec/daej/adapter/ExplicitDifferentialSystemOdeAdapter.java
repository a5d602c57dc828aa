/*
 * Wraps an explicit system with the type string "ODE" for the solveAuto path that uses ODE-typed
 * solvers.
 */
package org.obvotec.daej.adapter;

import org.obvotec.nfc.ode.ExplicitDifferentialSystem;

public class ExplicitDifferentialSystemOdeAdapter extends ExplicitDifferentialSystemAdapter {

    public ExplicitDifferentialSystemOdeAdapter(ExplicitDifferentialSystem system) {
        super(system, "ODE");
    }

}
