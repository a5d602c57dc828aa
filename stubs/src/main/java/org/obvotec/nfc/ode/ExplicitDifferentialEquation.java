package org.obvotec.nfc.ode;

/**
 * Stand-in for the simulation framework's type of that name; this library only names it.
 */
public interface ExplicitDifferentialEquation {
}
