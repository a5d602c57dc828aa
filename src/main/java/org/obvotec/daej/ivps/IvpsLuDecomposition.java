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
      swap(b, k, ipvt[k]);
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
      swap(b, k, ipvt[k]);
      for (int i = 1; i <= lm; i++) {
        b[k + i] -= abd[m + i][k] * b[k];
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

  /**
   * Factors the complex matrix ar + i ai in place as {@link #factor} does, pivoting on |re| + |im|.
   * 
   * @return 0, or the 1-based column of a zero pivot
   */
  public static int factorComplex(double[][] ar, double[][] ai, int n, int[] ipvt) {
    int info = 0;
    for (int k = 0; k < n; k++) {
      int l = k;
      for (int i = k + 1; i < n; i++) {
        if (Math.abs(ar[i][k]) + Math.abs(ai[i][k]) > Math.abs(ar[l][k]) + Math.abs(ai[l][k])) {
          l = i;
        }
      }
      ipvt[k] = l;
      if (ar[l][k] == 0.0 && ai[l][k] == 0.0) {
        info = k + 1;
        continue;
      }
      double[] row = ar[l];
      ar[l] = ar[k];
      ar[k] = row;
      row = ai[l];
      ai[l] = ai[k];
      ai[k] = row;
      final double d = ar[k][k] * ar[k][k] + ai[k][k] * ai[k][k], pr = ar[k][k] / d, pi = -ai[k][k] / d;
      for (int i = k + 1; i < n; i++) {
        final double mr = ar[i][k] * pr - ai[i][k] * pi, mi = ar[i][k] * pi + ai[i][k] * pr;
        ar[i][k] = mr;
        ai[i][k] = mi;
        if (mr != 0.0 || mi != 0.0) {
          for (int j = k + 1; j < n; j++) {
            ar[i][j] -= mr * ar[k][j] - mi * ai[k][j];
            ai[i][j] -= mr * ai[k][j] + mi * ar[k][j];
          }
        }
      }
    }
    return info;
  }

  /**
   * Solves (ar + i ai) x = br + i bi with the factors of {@link #factorComplex}; b is overwritten
   * by x.
   */
  public static void solveComplex(double[][] ar, double[][] ai, int n, int[] ipvt, double[] br, double[] bi) {
    for (int k = 0; k < n; k++) {
      swap(br, k, ipvt[k]);
      swap(bi, k, ipvt[k]);
    }
    for (int k = 0; k < n; k++) {
      for (int i = k + 1; i < n; i++) {
        br[i] -= ar[i][k] * br[k] - ai[i][k] * bi[k];
        bi[i] -= ar[i][k] * bi[k] + ai[i][k] * br[k];
      }
    }
    for (int k = n - 1; k >= 0; k--) {
      divide(br, bi, k, ar[k][k], ai[k][k]);
      for (int i = 0; i < k; i++) {
        br[i] -= ar[i][k] * br[k] - ai[i][k] * bi[k];
        bi[i] -= ar[i][k] * bi[k] + ai[i][k] * br[k];
      }
    }
  }

  /**
   * Factors the complex band matrix ar + i ai in place as {@link #factorBand} does.
   * 
   * @return 0, or the 1-based column of a zero pivot
   */
  public static int factorBandComplex(double[][] ar, double[][] ai, int n, int ml, int mu, int[] ipvt) {
    final int m = ml + mu;
    int info = 0;
    for (int j = 0; j < n; j++) {
      for (int i = 0; i < ml; i++) {
        ar[i][j] = 0.0;
        ai[i][j] = 0.0;
      }
    }
    int ju = 0;
    for (int k = 0; k < n; k++) {
      final int lm = Math.min(ml, n - 1 - k);
      int l = m;
      for (int i = m + 1; i <= m + lm; i++) {
        if (Math.abs(ar[i][k]) + Math.abs(ai[i][k]) > Math.abs(ar[l][k]) + Math.abs(ai[l][k])) {
          l = i;
        }
      }
      ipvt[k] = l - m + k;
      if (ar[l][k] == 0.0 && ai[l][k] == 0.0) {
        info = k + 1;
        continue;
      }
      ju = Math.min(Math.max(ju, mu + ipvt[k]), n - 1);
      for (int j = k; j <= ju; j++) {
        final int r = l - (j - k), d = m - (j - k);
        double t = ar[r][j];
        ar[r][j] = ar[d][j];
        ar[d][j] = t;
        t = ai[r][j];
        ai[r][j] = ai[d][j];
        ai[d][j] = t;
      }
      final double s = ar[m][k] * ar[m][k] + ai[m][k] * ai[m][k], pr = ar[m][k] / s, pi = -ai[m][k] / s;
      for (int i = m + 1; i <= m + lm; i++) {
        final double r = ar[i][k], q = ai[i][k];
        ar[i][k] = r * pr - q * pi;
        ai[i][k] = r * pi + q * pr;
      }
      for (int j = k + 1; j <= ju; j++) {
        final int d = m - (j - k);
        final double tr = ar[d][j], ti = ai[d][j];
        if (tr != 0.0 || ti != 0.0) {
          for (int i = 1; i <= lm; i++) {
            ar[d + i][j] -= tr * ar[m + i][k] - ti * ai[m + i][k];
            ai[d + i][j] -= tr * ai[m + i][k] + ti * ar[m + i][k];
          }
        }
      }
    }
    return info;
  }

  /**
   * Solves (ar + i ai) x = br + i bi with the factors of {@link #factorBandComplex}; b is
   * overwritten by x.
   */
  public static void solveBandComplex(double[][] ar, double[][] ai, int n, int ml, int mu, int[] ipvt, double[] br, double[] bi) {
    final int m = ml + mu;
    for (int k = 0; k < n; k++) {
      final int lm = Math.min(ml, n - 1 - k);
      swap(br, k, ipvt[k]);
      swap(bi, k, ipvt[k]);
      for (int i = 1; i <= lm; i++) {
        br[k + i] -= ar[m + i][k] * br[k] - ai[m + i][k] * bi[k];
        bi[k + i] -= ar[m + i][k] * bi[k] + ai[m + i][k] * br[k];
      }
    }
    for (int k = n - 1; k >= 0; k--) {
      divide(br, bi, k, ar[m][k], ai[m][k]);
      final int lm = Math.min(k, m);
      for (int i = 1; i <= lm; i++) {
        br[k - i] -= ar[m - i][k] * br[k] - ai[m - i][k] * bi[k];
        bi[k - i] -= ar[m - i][k] * bi[k] + ai[m - i][k] * br[k];
      }
    }
  }

  private static void swap(double[] b, int i, int j) {
    final double t = b[i];
    b[i] = b[j];
    b[j] = t;
  }

  // b[k] /= (dr + i di)
  private static void divide(double[] br, double[] bi, int k, double dr, double di) {
    final double d = dr * dr + di * di, r = br[k];
    br[k] = (r * dr + bi[k] * di) / d;
    bi[k] = (bi[k] * dr - r * di) / d;
  }
}
