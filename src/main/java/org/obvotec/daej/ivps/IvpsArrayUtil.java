package org.obvotec.daej.ivps;

/**
 * 配列を操作するクラス
 */
public class IvpsArrayUtil {

  private IvpsArrayUtil() {

  }

  /**
   *  1次元の配列を別の1次元の配列の指定位置に格納します。
   *  
   * @param destination 格納先の配列
   * @param index 格納位置
   * @param source 格納する配列
   */
  public static void setValueInArray(double[] destination, int index, double[] source) {

    // Throws if destination has fewer than source.length slots from index onward.
    System.arraycopy(source, 0, destination, index, source.length);
  }

  /**
   *  1次元の配列を別の1次元の配列の指定位置に格納します。
   *  
   * @param destination 格納先の配列
   * @param index 格納位置
   * @param source 格納する配列
   */
  public static void setValueInArray(int[] destination, int index, int[] source) {

    System.arraycopy(source, 0, destination, index, source.length);
  }

  /**
   *  1次元の配列の指定位置から全てを1次元の配列に入れ、それを返します。
   *  
   * @param source 1次元の配列
   * @param index 出したい位置情報
   * 
   * @return 1次元の配列
   */
  public static double[] createOneArray(double[] source, int index) {

    // index must lie in 0..length; index == length gives an empty array.
    final int newRowSize = source.length - index;
    double[] ans = new double[newRowSize];

    for (int i = 0; i < newRowSize; i++) {

      ans[i] = source[index + i];
    }
    return ans;
  }

  /**
   *  1次元の配列の指定位置から全てを1次元の配列に入れ、それを返します。
   *  
   * @param source 1次元の配列
   * @param index 出したい位置情報
   * 
   * @return 1次元の配列
   */
  public static int[] createOneArray(int[] source, int index) {

    final int newRowSize = source.length - index;
    int[] ans = new int[newRowSize];

    for (int i = 0; i < newRowSize; i++) {

      ans[i] = source[index + i];
    }
    return ans;
  }

  /**
   * 1次元の配列の開始位置から終了位置の手前までを1次元の配列に入れ、それを返します。
   * 
   * @param source 1次元の配列
   * @param startIndex 開始位置
   * @param endIndex 終了位置（この位置は含まない）
   * 
   * @return 1次元の配列
   */
  public static double[] createOneArray(double[] source, int startIndex, int endIndex) {

    // endIndex below startIndex throws NegativeArraySizeException.
    final int newRowSize = endIndex - startIndex;
    double[] ans = new double[newRowSize];

    for (int i = 0; i < newRowSize; i++) {

      ans[i] = source[startIndex + i];
    }
    return ans;
  }

  /**
   * 1次元の配列の開始位置から終了位置の手前までを1次元の配列に入れ、それを返します。
   * 
   * @param data 1次元の配列
   * @param startIndex 開始位置
   * @param endIndex 終了位置（この位置は含まない）
   * 
   * @return 1次元の配列
   */
  public static int[] createOneArray(int[] data, int startIndex, int endIndex) {

    final int newRowSize = endIndex - startIndex;
    int[] ans = new int[newRowSize];
    for (int i = 0; i < newRowSize; i++) {
      ans[i] = data[startIndex + i];
    }
    return ans;
  }

  /**
   * 2次元の配列を1次元の配列に指定位置から格納する。
   * 
   * @param destination 格納先の配列
   * @param index 格納位置
   * @param source 格納する配列
   */
  public static void setValueInArray(double[] destination, int index, double[][] source) {

    // Flattens column by column; every row must be at least as long as row 0. A 2x3 array gives
    // a00,a10,a01,a11,a02,a12.
    final int rowSize = source.length;
    final int columnSize = source[0].length;

    int count = index;

    for (int column = 0; column < columnSize; column++) {

      for (int row = 0; row < rowSize; row++) {

        destination[count++] = source[row][column];
      }
    }
  }

  /**
   * 1次元の配列から2次元の配列に変換する。（行数を指定）
   * 
   * @param source 1次元の配列
   * @param index インデックス
   * @param rowSize 行数
   * 
   * @return 2次元の配列
   */
  public static double[][] createTwoArray(double[] source, int index, int rowSize) {

    // Integer division drops the remainder: length 7, index 0 and rowSize 3 give 2 columns, so the
    // last element is ignored.
    final int columnSize = (source.length - index) / rowSize;
    double[][] ans = new double[rowSize][columnSize];

    int count = index;

    for (int column = 0; column < columnSize; column++) {

      for (int row = 0; row < rowSize; row++) {

        ans[row][column] = source[count++];
      }
    }

    return ans;
  }

  /**
   * 1次元の配列から行列に変換する。（行数と列数を指定）
   * 
   * @param source 1次元の配列
   * @param index インデックス
   * @param rowSize 行数
   * @param columnSize 列数
   * 
   * @return 2次元の配列
   */
  public static double[][] createTwoArray(double[] source, int index, int rowSize, int columnSize) {

    // Fills column by column starting at source[index].
    double[][] ans = new double[rowSize][columnSize];

    int count = index;

    for (int column = 0; column < columnSize; column++) {

      for (int row = 0; row < rowSize; row++) {

        if (source.length <= count) {

          break;
        }

        ans[row][column] = source[count++];
      }
    }

    return ans;
  }

  /**
   * 帯行列（列 j の行 i - j + mu に要素 (i, j)）を n x n の行列に展開して返す。
   * 
   * @param band 帯行列
   * @param ml 下側の帯幅
   * @param mu 上側の帯幅
   * 
   * @return 2次元の配列
   */
  public static double[][] createFullArray(double[][] band, int ml, int mu) {

    final int n = band[0].length;
    double[][] ans = new double[n][n];

    for (int column = 0; column < n; column++) {

      for (int row = Math.max(0, column - mu); row <= Math.min(n - 1, column + ml); row++) {

        ans[row][column] = band[row - column + mu][column];
      }
    }
    return ans;
  }

  /**
   * 帯行列（列 j の行 i - j + mu に要素 (i, j)）の要素 (i, j) を返す。帯の外は 0。
   * 
   * @param band 帯行列
   * @param mu 上側の帯幅
   * @param i 行
   * @param j 列
   * 
   * @return 要素 (i, j)
   */
  public static double getBandElement(double[][] band, int mu, int i, int j) {

    final int row = i - j + mu;
    return row >= 0 && row < band.length ? band[row][j] : 0.0;
  }

  /**
   * 2次元の配列を任意の次元から別の配列に移して返す。
   * 
   * @param source 任意のインデックスまでの2次元の配列
   * @param index 始まりの場所
   * 
   * @return 2次元の配列
   */
  public static double[][] createTwoArray(double[][] source, int index) {

    // index is 1-based: columns before index-1 stay zero in the result.
    double[][] ans = new double[source.length][source[0].length];

    for (int column = index - 1; column < source[0].length; column++) {

      for (int row = 0; row < source.length; row++) {

        ans[row][column] = source[row][column];
      }
    }
    return ans;
  }

  /**
   * 2次元の配列を任意の次元から別の2次元の配列に移す
   * 
   * @param source 任意のインデックスまでの2次元の配列
   * @param destination 移すための配列
   * @param index 始まりの場所
   */
  public static void setTwoArray(double[][] source, double[][] destination, int index) {

    // index is 1-based; destination columns before index-1 are left as they were.
    for (int column = index - 1; column < source[0].length; column++) {

      for (int row = 0; row < source.length; row++) {

        destination[row][column] = source[row][column];
      }
    }
  }

  /**
   * 1列の値を別の配列に移す。
   * 
   * @param source 2次元の配列
   * @param n 何列目かの情報
   * 
   * @return 1次元の配列
   */
  public static double[] getColumn(double[][] source, int n) {

    double[] ans = new double[source.length];

    for (int i = 0; i < source.length; i++) {

      ans[i] = source[i][n];
    }

    return ans;
  }

  /**
   * 2次元の配列の任意の列に1次元の配列を移す。
   * 
   * @param destination 2次元の配列
   * @param source 1次元の配列
   * @param n 移す列の情報
   */
  public static void setColumn(double[][] destination, double[] source, int n) {

    for (int i = 0; i < source.length; i++) {

      destination[i][n] = source[i];
    }
  }

  /**
   * 1列の値を別の配列に移す。
   * 
   * @param source 2次元の配列
   * 
   * @return 1次元の配列
   */
  public static double[] getColumn(double[][] source) {

    double[] ans = new double[source.length];

    for (int i = 0; i < source.length; i++) {

      ans[i] = source[i][0];
    }

    return ans;
  }

  /**
   * 2次元の配列の任意の列に1次元の配列を移す。
   * 
   * @param destination 2次元の配列
   * @param source 1次元の配列
   */
  public static void setColumn(double[][] destination, double[] source) {

    for (int i = 0; i < source.length; i++) {

      destination[i][0] = source[i];
    }
  }

  /**
   * 行列から1次元の配列に変換する。（転置して）
   * 
   * @param source 2次元の配列
   * @param rowIndex 開始行
   * @param columnIndex 開始列
   * 
   * @return 1次元の配列
   */
  public static double[] createOneArray(double[][] source, int rowIndex, int columnIndex) {

    final int row = source.length;
    final int column = source[0].length;

    // Takes column columnIndex from row rowIndex down, then every later column in full; 3x4 with
    // rowIndex 1 and columnIndex 1 gives 2 + 3*2 = 8 values.
    double[] buf = new double[row - rowIndex + row * (column - columnIndex - 1)];

    for (int i = rowIndex; i < row; i++) {

      buf[i - rowIndex] = source[i][columnIndex];
    }

    int k = row - rowIndex;

    for (int j = columnIndex + 1; j < column; j++) {

      for (int i = 0; i < row; i++) {

        buf[k] = source[i][j];
        k++;
      }
    }

    return buf;
  }

  /**
   * 1次元の配列から行列に変換する。（転置して）
   * 
   * @param destination 2次元の配列
   * @param source 1次元の配列
   * @param rowIndex 開始行
   * @param columnIndex 開始列
   */
  public static void setValueInArray(double[][] destination, double[] source, int rowIndex, int columnIndex) {

    final int destinationLength = destination.length;
    final int destination0Length = destination[0].length;

    // Reverses createOneArray(double[][], int, int) with the same layout, so source needs as many
    // values as that method returns.
    for (int i = rowIndex; i < destinationLength; i++) {

      destination[i][columnIndex] = source[i - rowIndex];
    }

    int k = destinationLength - rowIndex;

    for (int j = columnIndex + 1; j < destination0Length; j++) {

      for (int i = 0; i < destinationLength; i++) {

        destination[i][j] = source[k];
        k++;
      }
    }
  }
}
