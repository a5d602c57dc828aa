package org.obvotec.daej.ivps;

/**
 * RworkForRadau5: the real work of RADAU5, in the style of {@link IworkForRadau5}.
 */
public class RworkForRadau5 {

  /**
   * Create the instance with n.
   * 
   * @param n
   */
  public RworkForRadau5(int n) {
  }
}
