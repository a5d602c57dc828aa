package org.obvotec.daej.doublePrecision;

import org.obvotec.daej.ivps.IvpsArrayUtil;
import org.obvotec.daej.ivps.IworkForDassl;
import org.obvotec.daej.ivps.RworkForDassl;
import org.obvotec.nfc.matrix.DoubleMatrix;

/**
 * Driver that solves test set problems with DASSL.
 * 
 */
public class DoubleDassld extends AbstractDoubleDaejDifferentialAlgebraicEquationSolver {

	private int ldjac;

	private int ldmas;

	private double mas[][];

	private IworkForDassl information;

	/**
	 * @param problem problem to be solved
	 */
	public DoubleDassld(DoubleDaejDifferentialAlgebraicEquation problem) {
		this.problem = problem;
		final int neqn = problem.getNumberOfEquation();
		this.rtol = new double[neqn];
		this.atol = new double[neqn];
		this.rtol[0] = 1e-6;
		this.atol[0] = 1e-6;
		this.h0 = 1e-6;
		this.solver = "DASSL";
		this.driver = "dassld";
	}

	@Override
	protected final void solve(double[] t, boolean isReadingTolerance, boolean isPrintingSolution) {

		final int neqn = this.problem.getNumberOfEquation();
		final String type = this.problem.getType();
		final boolean numjac = this.problem.isNumjac();
		final int[] ind = this.problem.getInd();
		final int mljac = this.problem.getMljac();
		final int mujac = this.problem.getMujac();
		int mlmas = this.problem.getMlmas();
		int mumas = this.problem.getMumas();
		boolean nummas = this.problem.isNummas();
		final int ndisc = this.problem.getNdisc();

		final int maxord = 5;
		// Real work length for DASSL with a dense iteration matrix, e.g. neqn = 3 gives 40 + 9*3 +
		// 9 = 76; liw likewise gives 23.
		final int lrw = 40 + (maxord + 4) * neqn + neqn * neqn;
		final int liw = 20 + neqn;

		final int[] ipar = new int[2];
		final double rpar[] = new double[1];
		final DoubleMatrix Rpar = new DoubleMatrix(rpar);

		final double[] y = new double[neqn];
		final DoubleMatrix Y = new DoubleMatrix(y);
		final double[] yprime = new double[neqn];
		final DoubleMatrix Yprime = new DoubleMatrix(yprime);

		this.information = new IworkForDassl(neqn);

		final RworkForDassl realWork = new RworkForDassl(neqn, maxord);

		final int info[] = new int[15];

		// Return after every step (so each step can be exported) and never step past
		// realWork.tstop, which is set to each interval end below.
		info[2] = 1;
		info[3] = 1;

		this.reporter.chkdat(this.driver, this.solver, this.problem.getPidate(), this.problem.getPidate());

		if (type.equals("IDE")) {
			for (int i = 1; i <= neqn; i++) {
				if (ind[i - 1] > 1) {
					throw new RuntimeException("DASSLD: ERROR: DASSL can not solve higher index problems");
				}
			}
		} else if (type.equals("ODE")) {

			// An ODE is handled as a DAE with an identity mass, so the mass is treated as banded
			// with zero width; this lets band mode in info[5] depend on mljac alone.
			nummas = false;
			mlmas = 0;
			mumas = 0;

		} else if (type.equals("DAE")) {

			nummas = false;
			for (int i = 1; i <= neqn; i++) {
				if (ind[i - 1] > 1) {
					throw new RuntimeException("DASSLD: ERROR: DASSL can not solve higher index problems");
				}
			}

			// Band storage of the mass needs mlmas + mumas + 1 rows, e.g. mlmas = 1, mumas = 2
			// gives 4; otherwise the full neqn x neqn matrix is kept.
			if (mlmas < neqn) {
				this.ldmas = mlmas + mumas + 1;
			} else {
				this.ldmas = neqn;
			}

			this.mas = new double[this.ldmas][neqn];
			DoubleMatrix Mas = new DoubleMatrix(this.mas);
			int[] ierr = new int[1];
			this.problem.meval(this.ldmas, neqn, t[0], Y, Yprime, Mas, ierr, Rpar, ipar);

		} else {
			throw new RuntimeException("DASSLD: ERROR: unknown Test Set problem type " + type);
		}

		if (!numjac) {
			info[4] = 1;
		}

		// Band mode requires both the Jacobian and the mass to be banded, because the iteration
		// matrix combines both.
		if (mljac < neqn && mlmas < neqn) {
			info[5] = 1;
			this.information.ml[0] = mljac;
			this.information.mu[0] = mujac;
		}

		// Band storage keeps mljac extra rows above the band for pivoting fill-in, e.g. mljac = 1,
		// mujac = 2 gives 2 + 2 + 1 = 5 rows per column; in full mode pd has neqn rows.
		if (info[5] == 1) {
			this.ldjac = 2 * mljac + mujac + 1;
		} else {
			this.ldjac = neqn;
		}

		boolean[] consis = new boolean[1];
		this.problem.init(neqn, t[0], Y, Yprime, consis);
		this.ty.setElement(1, 1, t[0]);

		for (int i = 0; i < y.length; i++) {
			this.ty.setElement(i + 2, 1, y[i]);
		}

		if (type.equals("ODE")) {

			int[] ierr = new int[1];
			ierr[0] = 0;

			// Setting yprime = f(t0, y0) makes the start consistent, so DASSL need not compute
			// initial derivatives.
			this.problem.feval(neqn, t[0], Y, Yprime, Yprime, ierr, Rpar, ipar);

			if (ierr[0] != 0) {
				throw new RuntimeException("DASSLD: ERROR: DASSLD could not evaluate f(t(0))");
			}

			consis[0] = true;
		}

		// Asks DASSL to compute a consistent initial yprime, since init did not supply one.
		if (!consis[0]) {
			info[10] = 1;
		}

		// setTolerances may switch between scalar and vector tolerances; only element 0 of rtol
		// and atol is used while tolvec is false.
		boolean[] tolflag = new boolean[] { this.tolvec };
		this.problem.setTolerances(neqn, this.rtol, this.atol, tolflag);
		this.tolvec = tolflag[0];

		if (this.tolvec) {
			info[1] = 1;
		}

		final int[] icount = new int[15];

		for (int i = 11; i <= 15; i++) {
			icount[i - 1] = 0;
		}

		this.information.nst[0] = 0;
		this.information.nre[0] = 0;
		this.information.nje[0] = 0;
		this.information.etf[0] = 0;
		this.information.ctf[0] = 0;

		this.InitSolout(t, y, neqn);

		final DoubleDdassl ddassl = new DoubleDdassl();

		long startTime = System.nanoTime();

		/* This is the outer loop for the discontinuities */
		for (int i = 0; i <= ndisc; i++) {

			// Stopping exactly at each interval end keeps steps from crossing a discontinuity.
			realWork.tstop[0] = t[i + 1];

			int[] idid;
			// tt carries the time in and out over the interval; the caller's time points stay as given.
			double[] tt = new double[1];
			tt[0] = t[i];
			// IDID = 1 means one intermediate step was taken; any other value ends this interval.
			while (true) {
				idid = new int[1];
				ddassl.ddassl(this, neqn, tt, y, yprime, t[i + 1], info, this.rtol, this.atol, idid, realWork,
						lrw, this.information, liw, rpar, ipar, this);

				if (idid[0] != 1) {
					break;
				}
				this.Solout(realWork, y, neqn);
				// Continues the same integration on the next call instead of restarting.
				info[0] = 1;
			}

			if (idid[0] < 0) {
				throw new RuntimeException("DASSLD: ERROR: DASSL returned IDID = " + idid[0]);
			}

			this.Solout(realWork, y, neqn);
			// Resets so the next interval starts fresh from the current y after the discontinuity.
			info[0] = 0;
			// Counters are summed per interval and written back after the loop, so the totals
			// cover every interval.
			icount[10] += this.information.nst[0];
			icount[11] += this.information.nre[0];
			icount[12] += this.information.nje[0];
			icount[13] += this.information.etf[0];
			icount[14] += this.information.ctf[0];

			// Column i + 2 of ty holds the state at the end of interval i; row 1 is the time, rows
			// 2..neqn+1 are y.
			this.ty.setElement(1, i + 2, t[i + 1]);
			for (int j = 0; j < y.length; j++) {
				this.ty.setElement(j + 2, i + 2, y[j]);
			}
		}

		long stopTime = System.nanoTime();
		this.cpuTime = (stopTime - startTime) * 1e-9;

		/* store the counters accumulated over all intervals */
		this.information.nst[0] = icount[10];
		this.information.nre[0] = icount[11];
		this.information.nje[0] = icount[12];
		this.information.etf[0] = icount[13];
		this.information.ctf[0] = icount[14];
	}

	/**
	 * IDERES = ideres
	 * 
	 * Evaluates the residual of an implicit problem into delta.
	 * 
	 * @param t
	 * @param y
	 * @param yprime
	 * @param delta
	 * @param ires
	 * @param rpar
	 * @param ipar
	 */
	void ideres(double t, final double[] y, final double[] yprime, final double[] delta, final int[] ires, final double[] rpar, final int[] ipar) {
		final DoubleMatrix Y = new DoubleMatrix(y);
		final DoubleMatrix Yprime = new DoubleMatrix(yprime);
		final DoubleMatrix Delta = new DoubleMatrix(delta);
		final DoubleMatrix Rpar = new DoubleMatrix(rpar);
		final int neqn = this.problem.getNumberOfEquation();

		this.problem.feval(neqn, t, Y, Yprime, Delta, ires, Rpar, ipar);
	}

	/**
	 * IDEJAC = idejac
	 * 
	 * Jacobian of an implicit problem; not supported.
	 */
	void idejac(final double t, final double[] y, final double[] yprime, final double[] pd, final double cj, final double[] rpar, final int[] ipar) {

		throw new RuntimeException("DASSLD: ERROR: idejac not yet implemented");
	}

	/**
	 * ODERES = oderes
	 * 
	 * Evaluates the residual of an ODE problem: delta = f(t, y) - y'.
	 */
	void oderes(final double t, final double[] y, final double[] yprime, final double[] delta, final int[] ires, final double[] rpar, final int[] ipar) {
		final DoubleMatrix Y = new DoubleMatrix(y);
		final DoubleMatrix Yprime = new DoubleMatrix(yprime);
		final DoubleMatrix Delta = new DoubleMatrix(delta);
		final DoubleMatrix Rpar = new DoubleMatrix(rpar);
		final int neqn = this.problem.getNumberOfEquation();

		this.problem.feval(neqn, t, Y, Yprime, Delta, ires, Rpar, ipar);

		for (int i = 1; i <= neqn; i++) {
			delta[i - 1] = delta[i - 1] - yprime[i - 1];
		}
	}

	/**
	 * ODEJAC = odejac
	 * 
	 * Computes the iteration matrix of an ODE problem, df/dy - cj * I, in full or band storage.
	 */
	void odejac(final double t, final double[] y, final double[] yprime, final double[] pd, final double cj, final double[] rpar, final int[] ipar) {
		final DoubleMatrix Y = new DoubleMatrix(y);
		final DoubleMatrix Yprime = new DoubleMatrix(yprime);
		final DoubleMatrix Rpar = new DoubleMatrix(rpar);
		final int neqn = this.problem.getNumberOfEquation();
		final int mljac = this.problem.getMljac();
		final int mujac = this.problem.getMujac();
		final int[] ierr = new int[1];
		ierr[0] = 0;

		// Compute the Jacobian, JFJ, as a full or band matrix
		if (mljac < neqn) {
			final double[][] dfdy = IvpsArrayUtil.createTwoArray(pd, mljac, this.ldjac);
			final DoubleMatrix Dfdy = new DoubleMatrix(dfdy);
			this.problem.jeval(this.ldjac, neqn, t, Y, Yprime, Dfdy, ierr, Rpar, ipar);
			IvpsArrayUtil.setValueInArray(pd, mljac, dfdy);
		} else {
			final double[][] dfdy = IvpsArrayUtil.createTwoArray(pd, 0, this.ldjac);
			final DoubleMatrix Dfdy = new DoubleMatrix(dfdy);
			this.problem.jeval(this.ldjac, neqn, t, Y, Yprime, Dfdy, ierr, Rpar, ipar);
			IvpsArrayUtil.setValueInArray(pd, 0, dfdy);
		}

		if (ierr[0] != 0) {
			throw new RuntimeException("DASSLD: ERROR: DASSL can not handle JEVAL IERR");
		}

		// Modify PD so that cj * M is subtracted from the Jacobian matrix
		if (mljac < neqn) {
			for (int j = 1; j <= neqn; j++) {
				// In band storage the diagonal of column j sits at row mljac + mujac, e.g. row 3
				// of 5 for mljac = 1, mujac = 2.
				pd[(j - 1) * this.ldjac + mljac + mujac] = pd[(j - 1) * this.ldjac + mljac + mujac] - cj;
			}
		} else {
			for (int j = 1; j <= neqn; j++) {
				pd[(j - 1) * this.ldjac + j - 1] = pd[(j - 1) * this.ldjac + j - 1] - cj;
			}
		}
	}

	/**
	 * DAERES = daeres
	 * 
	 * Evaluates the residual of a DAE problem: delta = f(t, y) - M y'.
	 */
	void daeres(final double t, final double[] y, final double[] yprime, final double[] delta, final int[] ires, final double[] rpar, final int[] ipar) {
		final DoubleMatrix Y = new DoubleMatrix(y);
		final DoubleMatrix Yprime = new DoubleMatrix(yprime);
		final DoubleMatrix Delta = new DoubleMatrix(delta);
		final DoubleMatrix Rpar = new DoubleMatrix(rpar);
		final int neqn = this.problem.getNumberOfEquation();
		final int mlmas = this.problem.getMlmas();
		final int mumas = this.problem.getMumas();

		this.problem.feval(neqn, t, Y, Yprime, Delta, ires, Rpar, ipar);

		if (mlmas < neqn) {
			for (int j = 1; j <= neqn; j++) {
				// The bounds keep i within the band, where M(i, j) is stored at row mumas + i - j
				// of column j.
				for (int i = Math.max(1, j - mumas); i <= Math.min(neqn, j + mlmas); i++) {
					delta[i - 1] = delta[i - 1] - mas[mumas + 1 - j + i - 1][j - 1] * yprime[j - 1];
				}
			}
		} else {
			for (int j = 1; j <= neqn; j++) {
				for (int i = 1; i <= neqn; i++) {
					delta[i - 1] = delta[i - 1] - mas[i - 1][j - 1] * yprime[j - 1];
				}
			}
		}
	}

	/**
	 * DAEJAC = daejac
	 * 
	 * Computes the iteration matrix of a DAE problem, df/dy - cj * M, in full or band storage.
	 */
	void daejac(final double t, final double[] y, final double[] yprime, final double[] pd, final double cj, final double[] rpar, final int[] ipar) {
		final DoubleMatrix Y = new DoubleMatrix(y);
		final DoubleMatrix Yprime = new DoubleMatrix(yprime);
		final DoubleMatrix Rpar = new DoubleMatrix(rpar);
		final int neqn = this.problem.getNumberOfEquation();
		final int mljac = this.problem.getMljac();
		final int mujac = this.problem.getMujac();
		final int mlmas = this.problem.getMlmas();
		final int mumas = this.problem.getMumas();
		final int[] ierr = new int[1];
		ierr[0] = 0;

		// Compute the Jacobian, JFJ, as a full or band matrix
		if (mljac < neqn && mlmas < neqn) {
			final double[][] dfdy = IvpsArrayUtil.createTwoArray(pd, mljac, this.ldjac);
			final DoubleMatrix Dfdy = new DoubleMatrix(dfdy);
			this.problem.jeval(this.ldjac, neqn, t, Y, Yprime, Dfdy, ierr, Rpar, ipar);
			IvpsArrayUtil.setValueInArray(pd, mljac, dfdy);
		} else if (mljac < neqn) {
			// A full mass puts DASSL in full mode, so the banded Jacobian is spread into full pd.
			final double[][] dfdy = new double[mljac + mujac + 1][neqn];
			this.problem.jeval(mljac + mujac + 1, neqn, t, Y, Yprime, new DoubleMatrix(dfdy), ierr, Rpar, ipar);
			IvpsArrayUtil.setValueInArray(pd, 0, IvpsArrayUtil.createFullArray(dfdy, mljac, mujac));
		} else {
			final double[][] dfdy = IvpsArrayUtil.createTwoArray(pd, 0, this.ldjac);
			final DoubleMatrix Dfdy = new DoubleMatrix(dfdy);
			this.problem.jeval(this.ldjac, neqn, t, Y, Yprime, Dfdy, ierr, Rpar, ipar);
			IvpsArrayUtil.setValueInArray(pd, 0, dfdy);
		}

		if (ierr[0] != 0) {
			throw new RuntimeException("DASSLD: ERROR: DASSL can not handle JEVAL IERR");
		}

		// Modify PD so that cj * M is subtracted from the Jacobian matrix
		if (mljac < neqn && mlmas < neqn) {
			for (int j = 1; j <= neqn; j++) {
				// Band row i of column j stands for full row i + j - mumas - 1; the bounds keep
				// that row between 1 and neqn.
				final int iMin = Math.max(1, mumas + 1 + 1 - j);
				final int iMax = Math.min(mlmas + mumas + 1, mumas + 1 + neqn - j);
				for (int i = iMin; i <= iMax; i++) {
					// Shifts from mass band storage to Jacobian band storage, whose diagonal is
					// mljac + mujac rows down instead of mumas.
					final int k = (j - 1) * this.ldjac + mljac + mujac - mumas + i - 1;
					pd[k] -= cj * this.mas[i - 1][j - 1];
				}
			}
		} else if (mlmas < neqn) {
			for (int j = 1; j <= neqn; j++) {
				final int iMin = Math.max(1, mumas + 1 + 1 - j);
				final int iMax = Math.min(mlmas + mumas + 1, mumas + 1 + neqn - j);
				for (int i = iMin; i <= iMax; i++) {
					// Full-storage row of band element i in column j is j + i - mumas - 1
					// (1-based).
					final int k = (j - 1) * this.ldjac + j - 1 + i - mumas - 1;
					pd[k] -= cj * this.mas[i - 1][j - 1];
				}
			}
		} else {
			for (int j = 1; j <= neqn; j++) {
				for (int i = 1; i <= neqn; i++) {
					final int k = (j - 1) * this.ldjac + i - 1;
					pd[k] -= cj * this.mas[i - 1][j - 1];
				}
			}
		}
	}

	/**
	 * Exports the initial point to the exporter, if one is set.
	 * 
	 * @param t
	 * @param y
	 * @param neqn
	 */
	void InitSolout(final double[] t, final double[] y, final int neqn) {
		// Exported rows have the form [t, y1 .. yneqn].
		if (exporter == null) {
			return;
		}
		double data[] = new double[1 + neqn];
		data[0] = t[0];
		for (int i = 1; i <= neqn; i++) {
			data[i] = y[i - 1];
		}
		this.exporter.export(data);
	}

	/**
	 * Exports the current point to the exporter, if one is set.
	 */
	void Solout(final RworkForDassl realWork, final double[] y, final int nindsol) {
		if (exporter == null) {
			return;
		}
		double data[] = new double[1 + nindsol];
		// Uses the time DASSL actually reached, which after an intermediate return lies before the
		// interval end.
		data[0] = realWork.tn[0];
		for (int i = 1; i <= nindsol; i++) {
			data[i] = y[i - 1];
		}
		this.exporter.export(data);
	}

}
