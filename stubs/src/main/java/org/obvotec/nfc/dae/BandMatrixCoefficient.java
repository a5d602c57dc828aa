package org.obvotec.nfc.dae;

/**
 * Stand-in for the simulation framework's marker of problems with band matrix coefficients. No
 * member of it is called.
 */
public interface BandMatrixCoefficient {
}
