/*
 * Wraps an implicit system with the type string "IDE" for both solve methods of the implicit path.
 */
package org.obvotec.daej.adapter;

import org.obvotec.nfc.ode.ImplicitDifferentialSystem;

public class ImplicitDifferentialSystemIdeAdapter extends ImplicitDifferentialSystemAdapter {

    public ImplicitDifferentialSystemIdeAdapter(ImplicitDifferentialSystem system) {
        super(system, "IDE");
    }

}
