package org.obvotec.daej.ivps;

/**
 * LU decomposition with partial pivoting, full and banded, shared by the integrators.
 * 
 * Full matrices are a[i][j] (row i, column j). Banded matrices are abd[2ml+mu+1][n] with a(i, j)
 * at abd[i - j + ml + mu][j]; the first ml rows are room for fill-in. Indices are 0-based; pivots
 * are 0-based row numbers.
 */
public class IvpsLuDecomposition {

  /**
   * Factors a in place.
   * 
   * @return 0, or the 1-based column of a zero pivot
   */
  public static int factor(double[][] a, int n, int[] ipvt) {
    int info = 0;
    for (int k = 0; k < n; k++) {
      int l = k;
      for (int i = k + 1; i < n; i++) {
        if (Math.abs(a[i][k]) > Math.abs(a[l][k])) {
          l = i;
        }
      }
      ipvt[k] = l;
      if (a[l][k] == 0.0) {
        info = k + 1;
        continue;
      }
      double[] row = a[l];
      a[l] = a[k];
      a[k] = row;
      for (int i = k + 1; i < n; i++) {
        a[i][k] /= a[k][k];
        final double m = a[i][k];
        if (m != 0.0) {
          for (int j = k + 1; j < n; j++) {
            a[i][j] -= m * a[k][j];
          }
        }
      }
    }
    return info;
  }

  /**
   * Solves a x = b with the factors of {@link #factor}; b is overwritten by x.
   */
  public static void solve(double[][] a, int n, int[] ipvt, double[] b) {
    // factor swaps whole rows, so all interchanges come before the elimination
    for (int k = 0; k < n; k++) {
      final double t = b[ipvt[k]];
      b[ipvt[k]] = b[k];
      b[k] = t;
    }
    for (int k = 0; k < n; k++) {
      for (int i = k + 1; i < n; i++) {
        b[i] -= a[i][k] * b[k];
      }
    }
    for (int k = n - 1; k >= 0; k--) {
      b[k] /= a[k][k];
      for (int i = 0; i < k; i++) {
        b[i] -= a[i][k] * b[k];
      }
    }
  }

  /**
   * Factors the band matrix abd in place.
   * 
   * @return 0, or the 1-based column of a zero pivot
   */
  public static int factorBand(double[][] abd, int n, int ml, int mu, int[] ipvt) {
    final int m = ml + mu;
    int info = 0;
    for (int j = 0; j < n; j++) {
      for (int i = 0; i < ml; i++) {
        abd[i][j] = 0.0;
      }
    }
    int ju = 0;
    for (int k = 0; k < n; k++) {
      final int lm = Math.min(ml, n - 1 - k);
      int l = m;
      for (int i = m + 1; i <= m + lm; i++) {
        if (Math.abs(abd[i][k]) > Math.abs(abd[l][k])) {
          l = i;
        }
      }
      ipvt[k] = l - m + k;
      if (abd[l][k] == 0.0) {
        info = k + 1;
        continue;
      }
      ju = Math.min(Math.max(ju, mu + ipvt[k]), n - 1);
      // swap rows k and ipvt[k] in columns k..ju, then eliminate below the diagonal
      for (int j = k; j <= ju; j++) {
        final int r = l - (j - k);
        final int d = m - (j - k);
        final double t = abd[r][j];
        abd[r][j] = abd[d][j];
        abd[d][j] = t;
      }
      final double p = abd[m][k];
      for (int i = 1; i <= lm; i++) {
        abd[m + i][k] /= p;
      }
      for (int j = k + 1; j <= ju; j++) {
        final int d = m - (j - k);
        final double t = abd[d][j];
        if (t != 0.0) {
          for (int i = 1; i <= lm; i++) {
            abd[d + i][j] -= t * abd[m + i][k];
          }
        }
      }
    }
    return info;
  }

  /**
   * Solves a x = b with the factors of {@link #factorBand}; b is overwritten by x.
   */
  public static void solveBand(double[][] abd, int n, int ml, int mu, int[] ipvt, double[] b) {
    final int m = ml + mu;
    for (int k = 0; k < n; k++) {
      final int lm = Math.min(ml, n - 1 - k);
      final double t = b[ipvt[k]];
      b[ipvt[k]] = b[k];
      b[k] = t;
      for (int i = 1; i <= lm; i++) {
        b[k + i] -= abd[m + i][k] * t;
      }
    }
    for (int k = n - 1; k >= 0; k--) {
      b[k] /= abd[m][k];
      final int lm = Math.min(k, m);
      for (int i = 1; i <= lm; i++) {
        b[k - i] -= abd[m - i][k] * b[k];
      }
    }
  }
}
