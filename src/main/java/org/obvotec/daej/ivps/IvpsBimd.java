/*
 * Integrates M y' = f in blocks of k points with blended implicit methods. run is one loop per
 * block: it probes whether the Jacobian changed, decides whether to recompute it and whether to
 * refactor Theta = M - h gamma J, and builds a starting profile. It then runs the blended Newton
 * iteration over the block, estimates the error, accepts or rejects, picks the next step and
 * order, and cuts the step to land on tend. The matrices, weights and band data are fields shared
 * by the helpers, iwork collects statistics and pivots, and drivers are reached only through the
 * overridable hooks. idid: 0 done, -1 bad input, -2 step limit, -3 step too small, -4 repeated
 * singular Theta, -5 repeated non-convergence, -6 callback error.
 */
package org.obvotec.daej.ivps;

import java.util.Arrays;

/**
 * BiMD: blended implicit methods of orders 4, 6, 8, 10 and 12 (block sizes 3, 4, 6, 8, 10) with
 * variable step and order for M y' = f(t, y), M constant and possibly singular (DAE index up to 3).
 * The core calls the driver through the protected hooks f, jac, mas and out.
 */
public class IvpsBimd {

  /**
   * Block size for order index q = 0..4; the order is 2q + 4.
   */
  private static final int[] KS = {3, 4, 6, 8, 10};
  /**
   * Constants indexed by q. GAM is the gamma in Theta, V1 and V22 scale the error estimates, and
   * CSCAL limits the weights of higher-index components. FDJ0, CF1, CF2, RHOT and RHOI enter the
   * Jacobian reuse, factor reuse and order change tests.
   */
  private static final double[] GAM = {.7387, .8482, .7285, .6745, .6433}, RHOT = {.5021, .8975, .9178, .9287, .9361},
      RHOI = {.9201, 1.2475, 1.7294, 2.0414, 2.2621}, V1 = {1 / 15., 4 / 45., 81 / 2800., 73 / 4619., 62 / 9913.},
      V22 = {2 / 3., 5 / 6., .7, 761 / 1260., 671 / 1260.}, CSCAL = {16, 40, 160, 900, 7000},
      FDJ0 = {2e-2, 1e-2, 1e-3, 2e-4, 3e-5}, CF1 = {-1.4487, -1.4983, -1.4662, -1.4290, -1.3964},
      CF2 = {2.3593, 3.1163, 3.5197, 3.7538, 3.9104};
  // Per order: rows 0..k-1 DB, rows k..2k-1 A2, row 2k b2 (DA = [-1 | I] - A2)
  private static final double[][] C4 = {{0.06807407407407408, 0.15296666666666667, -0.30833333333333335, 0.075},
      {0.42735925925925927, 1.1333333333333333, -0.20536666666666667, -0.06666666666666667},
      {0.375, 1.125, 1.125, -0.3637},
      {-0.7478197530864198, 0.45142777777777776, 0.3283111111111111, -0.031919135802469134},
      {0.1732753086419753, -0.8207777777777778, 0.4103888888888889, 0.2371135802469136},
      {-0.24623333333333333, 1.10805, -2.2161, 1.3542833333333333},
      {0.2735925925925926, -0.02735925925925926, 0.0}};
  /**
   * For k = 4: rows 0..3 hold DB (5 entries, j = 0..4), rows 4..7 hold A2, and row 8 holds b2,
   * read at i = 0..3.
   */
  private static final double[][] C6 = {{0.005235329861111111, 0.34902222222222223, -0.8166666666666667, 0.44722222222222224, -0.10138888888888889},
      {0.35809861111111113, 1.0222222222222221, -0.0482, -0.3111111111111111, 0.07777777777777778},
      {0.48187838541666667, 1.1083333333333334, 1.15, -0.4898666666666667, 0.004166666666666667},
      {0.3111111111111111, 1.4222222222222223, 0.5333333333333333, 1.4222222222222223, -0.5370888888888888},
      {-0.7711662109375, 0.3666697916666667, 0.46717265625, -0.066265625, 0.0035893880208333335},
      {-0.039759375, -0.35341666666666666, -0.1590375, 0.63615, -0.08393645833333334},
      {0.1432994140625, 0.013253125, -0.96416484375, 0.569884375, 0.2377279296875},
      {0.21205, -1.1309333333333333, 2.5446, -3.3928, 1.7670833333333333},
      {0.26837578125, 0.0530125, -0.10271171875, 0.0}};
  private static final double[][] C8 = {{0.14131140689300412, 0.19927777777777778, -0.39618055555555554, 0.12407407407407407, 0.03784722222222222, -0.044444444444444446, 0.010532407407407407},
      {0.477533215755438, 1.3701587301587301, -0.4150079365079365, -0.05502645502645503, 0.09126984126984126, -0.05206349206349206, 0.010529100529100529},
      {0.299640625, 1.62, 0.084375, 0.8215, -0.759375, 0.27, -0.041875},
      {0.21062580834803057, 1.5034920634920634, 0.33015873015873015, 1.693121693121693, -0.620563492063492, 0.08126984126984127, -0.013544973544973546},
      {0.3403636555702528, 1.3801587301587301, 0.6728670634920635, 1.1283068783068784, 1.1068948412698412, -0.32056349206349205, -0.013012566137566137},
      {0.29285714285714287, 1.542857142857143, 0.19285714285714287, 1.9428571428571428, 0.19285714285714287, 1.542857142857143, -0.43564285714285716},
      {-0.6091678401491769, 0.2595843364197531, 0.328134162808642, 0.11304741083676269, -0.13947458526234568, 0.05677353395061729, -0.008897018604252401},
      {0.40622119341563784, -1.226758024691358, 0.7442391975308642, -0.06795336076817558, 0.22034876543209878, -0.08993827160493827, 0.013840500685871057},
      {0.043634114583333335, -0.02731875, -0.3756328125, -0.15177083333333333, 0.63174609375, -0.13659375, 0.0159359375},
      {-0.20086213991769547, 0.42450864197530863, -0.2878024691358025, -0.3917311385459534, 0.0989320987654321, 0.3957283950617284, -0.03877338820301783},
      {0.03332868762860082, 0.041034336419753084, -0.43072000385802467, 1.0573992626886146, -1.7330683352623457, 0.906690200617284, 0.12533585176611797},
      {0.12141666666666667, -0.8742, 2.731875, -4.8566666666666665, 5.46375, -4.371, 1.784825},
      {0.1990821116255144, -0.15589300411522633, -0.022765625, 0.086940329218107, -0.023515110596707817, 0.0}};
  private static final double[][] C10 = {{0.27974188321864163, 0.43007713968130634, -0.8263829187787521, 0.6568911682453349, -0.28069357340190676, -0.017993091013924347, 0.08669578492495159, -0.04021452698536032, 0.0064477401456568125},
      {0.3977655613254386, 1.6865070026974789, -1.3166924988591655, 1.5939088072421406, -1.692650559317226, 1.1939088072421407, -0.5421924988591655, 0.14364985984033604, -0.016898031421840945},
      {0.16665730064390866, 1.6373163493252778, -0.1146474012099012, 1.4925180167055168, -1.73204261016761, 1.1513930167055166, -0.5052724012099012, 0.13061992075384932, -0.015071909737088308},
      {0.2842827188553565, 1.5060619098714336, 0.3203177069843737, 1.7043381310047976, -0.5573036161369495, 0.045078871745538415, 0.024021410688077355, -0.01774761393809013, 0.003276652800462324},
      {0.3624000511461724, 1.5831382434805055, 0.06055797982881316, 2.1761310641518974, -0.006198469740136407, 0.4860060641518975, -0.33006702017118683, 0.07644181490907681, -0.00813430259114783},
      {0.2526116870210923, 1.6351844980416408, -0.1302886002886003, 2.589148629148629, -0.615007215007215, 2.189148629148629, -0.7047886002886002, 0.09232735518449804, -0.011540919398062255},
      {0.28243783571487757, 1.560320840425007, 0.14637127147543813, 1.989954216308383, 0.23690618794785462, 1.3150699570491238, 1.0594499751791417, -0.25897082624165957, -0.013913079590162924},
      {0.27908289241622575, 1.6615167548500882, -0.2618694885361552, 2.9618342151675483, -1.2811287477954145, 2.9618342151675483, -0.2618694885361552, 1.6615167548500882, -0.39541710758377424},
      {-0.16837689216658472, -0.8269389911447252, 1.9277244845032693, -1.783382646004359, 1.4260097722957532, -0.8339545876026153, 0.3278081615010897, -0.07706764499346415, 0.008178343611636331},
      {0.3430971727371216, -1.1671658848353794, 1.0645152984619142, -0.9247203979492188, 1.2884878730773925, -0.9145655721028646, 0.3998050994873047, -0.10066451416015625, 0.011210925283886137},
      {-0.3139313650342325, 0.9604163169520242, -1.9336660546660422, 1.825029739554723, -1.152395068332553, 0.9398828437328338, -0.4197220182220141, 0.10623039221763611, -0.011844786202375378},
      {-0.033395654296875, 0.07969538690476191, -0.04953359375, -0.2936885416666667, -0.2305419921875, 0.687146875, -0.19637786458333334, 0.04075104166666667, -0.004055657087053572},
      {0.2008199948258698, -0.5741141156128474, 0.9344392856558164, -1.0585579364299773, 0.4654449404031038, -0.5339597618579864, 0.6862019841074943, -0.13363620018959046, 0.013361809098117409},
      {-0.07399994843800863, 0.1910934343610491, -0.23323851013183594, 0.08615134684244792, 0.34079561233520506, -1.0275091918945312, 0.5068204966227213, 0.22551947021484375, -0.015632709911891394},
      {-0.03344402192160487, 0.17540564052263896, -0.5823807042479515, 1.327349272330602, -2.1050800469766062, 2.4489345633983612, -2.3974935680826506, 1.0833805676937103, 0.08332829728350043},
      {0.0843125, -0.7708571428571429, 3.147666666666667, -7.5544, 11.80375, -12.590666666666667, 9.443, -5.396, 1.8331946428571428},
      {0.0309303939640522, -0.12180644989013673, 0.11402971819043159, 0.013173828125, -0.07477542516589165, 0.02870453643798828, 0.007873621731996537, 0.0}};
  private static final double[][] C12 = {{0.3886511017048409, 0.6759174036853367, -1.630313399807119, 2.410981970326333, -2.7420890940146454, 2.294269423840502, -1.3794328440146455, 0.5764283988977617, -0.1576683105214049, 0.025065617971050978, -0.0017173063958705298},
      {0.25114249557306584, 1.7872809390238584, -1.786465460175264, 3.0310044252527915, -4.3400337583017325, 4.476234513489415, -3.320774499042473, 1.730686964935331, -0.6022130792228831, 0.12576418417377022, -0.01193356127451988},
      {0.18705725502023757, 1.6686939539747956, -0.2791395339580082, 2.00625066198326, -2.621378837042134, 2.2342037115934175, -1.3887225870421336, 0.60642566198326, -0.17578015895800822, 0.03025645397479548, -0.002328100754622405},
      {0.36876731616863695, 1.6854693696523761, -0.37057336273022545, 3.265068061930807, -2.8150174328939035, 2.321560037638469, -1.5317174328939034, 0.7050680619308071, -0.21628764844451118, 0.03975508393809048, -0.003312369064003051},
      {0.2788328416416698, 1.7514215594706473, -0.6628864218286706, 4.01591508489997, -3.0707925912557243, 4.010394220177063, -3.0888770819964653, 1.5667583388682245, -0.5350032373048611, 0.11003873319198755, -0.010306328676341611},
      {0.20830410711403533, 1.7076564853689036, -0.46838275558863796, 3.509020681569701, -2.232929049889834, 4.1118005741535155, -2.2362290498898343, 0.9490206815697012, -0.31409704130292365, 0.06194219965461795, -0.005551362822604653},
      {0.30696948398138474, 1.6848047534270982, -0.3633136165021888, 3.2194587386560425, -1.6965662957344942, 3.383927780190035, -0.46391004573449424, 0.5330337386560425, -0.2599542415021888, 0.0463672534270982, -0.003847469941475252},
      {0.2863690656134195, 1.72516752351175, -0.5482979475136338, 3.7256434391074915, -2.6177948896903147, 4.565833585441428, -1.5985356304310552, 2.425325978790031, -0.6506455665612528, 0.0636507686616619, -0.006365076866166191},
      {0.2578610954240839, 1.697727342669132, -0.41621835451109346, 3.3422370406010113, -1.8682228567660553, 3.5187022495478377, -0.5055666067660552, 1.5076834691724397, 1.0564267347746208, -0.23972444304515383, -0.011660011052627475},
      {0.2683414836192614, 1.7753594142483031, -0.8104357062690396, 4.549462882796216, -4.351551226551226, 7.137646304312971, -4.351551226551226, 4.549462882796216, -0.8104357062690396, 1.7753594142483031, -0.3749585163807386},
      {0.2385047024214545, -2.2105048944991776, 5.22119163762315, -7.9955184668856, 9.93123048778735, -9.263795268275857, 6.3206136585249, -3.0590507715224, 0.9951354094057875, -0.1952935685246, 0.017487073944991778},
      {-0.039735735449258666, 0.017112800130844444, -1.1436013002944, 2.355740089412267, -2.341392200686933, 2.007571179326123, -1.3107559115690666, 0.6174962287957333, -0.19725511674026666, 0.038207595076266664, -0.0033876280013084444},
      {-0.26879614023839615, 0.9384193589180667, -2.29237168256565, 3.1578591023389335, -3.66020475931985, 3.919075568947056, -2.815394839546567, 1.4019439010024, -0.4645360456414125, 0.0923558546946, -0.008350318589180667},
      {0.27046430821512535, -0.9310079634375111, 2.1407179177344, -4.0507874093056, 4.598306808046933, -3.868856135725056, 2.9011389831424, -1.4559755563690666, 0.4834857294336, -0.09618409470293333, 0.008697412967708444},
      {0.0252500634765625, -0.08156922743055556, 0.15959847005208333, -0.19863802083333335, -0.07433968098958334, -0.44327390625, 0.8439124348958333, -0.30394010416666667, 0.08776420084635417, -0.016154296875, 0.0013900672743055555},
      {-0.19322467317367467, 0.6553186339669334, -1.4537894264256, 2.5232478692010667, -3.1509378283264, 2.561724315193344, -2.079181885550933, 1.5015062296576, -0.4409879816064, 0.08370503340373334, -0.007380286339669333},
      {0.08789426687683717, -0.29376606700637775, 0.63282927576435, -1.0499781569144, 1.2139208101168166, -0.850146977712144, -0.0663222376999, -0.030313972010933332, 0.4115066939410875, -0.06043758769206667, 0.0048139523367304446},
      {0.041771022507008, -0.15693472285582222, 0.4143697930922667, -0.8891433358677333, 1.4672072949930666, -1.8888496698600106, 1.9788270855509333, -1.9494880963242667, 0.8602357816064, 0.1277874999296, -0.005782652771441778},
      {-0.0582709853907455, 0.2549558995186, -0.80627264891685, 1.9847735980744, -3.61821284747265, 4.932488733573744, -5.1140018983151, 4.1590172563176, -2.9930306622292124, 1.1959689888354, 0.062584566004814},
      {0.06433, -0.7147777777777777, 3.6185625, -11.028, 22.5155, -32.42232, 33.77325, -25.732, 14.47425, -6.433, 1.8842052777777778},
      {-0.10339296167214, 0.01600683556864, 0.09116151922514, -0.09207968523264, -0.0087951171875, 0.06614453006336, -0.03027007892286, -0.01365125006336, 0.01745433995186, 0.0}};
  /**
   * Indexed by q, like KS.
   */
  private static final double[][][] C = {C4, C6, C8, C10, C12};

  /** 0 = ODE (M = I), 1 = DAE: selects the driver's callbacks. */
  protected int imas;
  /**
   * lm and um are the band of M (0 for an ODE, so mv copies its input). n1 counts index-1
   * components and n12 index-1 and index-2 components; indexd is the highest index present.
   */
  private IvpsBimdd fd, jd, md, od;
  private int m, mljac, mujac, mlmas, mumas, lm, um, n1, n12, indexd;
  private boolean bj;
  /**
   * dfy holds J (banded in row i - j + mujac), am holds M, and lu the factors of Theta.
   */
  private double[][] dfy, am, lu;
  private double[] w, rpar;
  private int[] ip, iw, ipar;
  /**
   * One error flag shared by all callbacks; it is cleared before each call.
   */
  private final int[] ie = new int[1];

  public void bimd(int m, IvpsBimdd fcn, double[] t0, double tend, double[] y0, double[] h, double[] rtol, double[] atol, int itol,
      IvpsBimdd jac, int ijac, int mljac, int mujac, IvpsBimdd mas, int imas, int mlmas, int mumas, IvpsBimdd solout, int iout,
      double[] work, int lwork, int[] iwork, int liwork, double[] rpar, int[] ipar, int[] idid) {
    fd = fcn;
    jd = jac;
    md = mas;
    od = solout;
    run(m, t0, tend, y0, h, rtol, atol, itol, ijac, mljac, mujac, imas, mlmas, mumas, iout, work, lwork, iwork, liwork, rpar, ipar, idid);
  }

  /** f(t, y) into f. */
  protected void f(int m, double t, double[] y, double[] f, int[] ierr, double[] rpar, int[] ipar) {
    if (imas == 0) {
      fd.odef(m, t, y, f, ierr, rpar, ipar);
    } else {
      fd.daef(m, t, y, f, ierr, rpar, ipar);
    }
  }

  /** Jacobian df/dy into dfy (band row i - j + mujac when banded). */
  protected void jac(int m, double t, double[] y, double[][] dfy, int ldjac, int[] ierr, double[] rpar, int[] ipar) {
    if (imas == 0) {
      jd.odejac(m, t, y, dfy, ldjac, ierr, rpar, ipar);
    } else {
      jd.daejac(m, t, y, dfy, ldjac, ierr, rpar, ipar);
    }
  }

  /** Mass matrix into am (band row i - j + mumas when banded); called once. */
  protected void mas(int m, double[][] am, int ldmas, int[] ierr, double[] rpar, int[] ipar) {
    md.daemas(m, am, ldmas, ierr, rpar, ipar);
  }

  /**
   * After each accepted block: t[j], y[j], f[j] are point j + 1 of the block, dd the Newton
   * coefficients of its interpolant; irtrn[0] < 0 stops.
   */
  protected void out(int m, int k, int ord, double t0, double[] t, double[][] y, double[][] f, double[][] dd, double[] rpar, int[] ipar,
      int[] irtrn) {
    od.solout(m, k, ord, t0, t, y, f, dd, rpar, ipar, irtrn);
  }

  private boolean bad;

  /**
   * Reports and marks bad input but keeps going, so one call lists every wrong value.
   */
  private void chk(boolean c, String s) {
    if (c) {
      System.err.println("BiMD: wrong input: " + s);
      bad = true;
    }
  }

  /**
   * A zero entry in work or iwork selects the default.
   */
  private static double def(double v, double d) {
    return v == 0 ? d : v;
  }

  /** The integrator, shared by the entry methods. */
  protected void run(int m, double[] t0, double tend, double[] y0, double[] hh, double[] rtol, double[] atol, int itol, int ijac,
      int mljac, int mujac, int imas, int mlmas, int mumas, int iout, double[] work, int lwork, int[] iwork, int liwork,
      double[] rpar, int[] ipar, int[] idid) {
    this.m = m;
    this.imas = imas;
    this.mljac = mljac;
    this.mujac = mujac;
    this.mlmas = mlmas;
    this.mumas = mumas;
    this.rpar = rpar;
    this.ipar = ipar;
    // The Jacobian counts as banded only when mljac < m.
    bj = mljac < m;
    lm = imas == 0 ? 0 : Math.min(mlmas, m);
    um = imas == 0 ? 0 : Math.min(mumas, m);
    final boolean ode = imas == 0;
    final double rt = rtol[0];
    // inputs and defaults
    bad = false;
    final double ur = def(work[0], 1e-16), span = tend - t0[0];
    // hmax defaults to an eighth of the interval and never exceeds it.
    final double hmax = work[1] <= 0 ? span / 8 : Math.min(work[1], span);
    final double[] fn = new double[5];
    final int[] itmax = new int[5];
    for (int q = 0; q < 5; q++) {
      fn[q] = def(work[2 + q], .1);
      // Default iteration limits are 10, 12, 14, 16 and 18 for q = 0..4.
      itmax[q] = iwork[3 + q] == 0 ? 10 + 2 * q : iwork[3 + q];
      chk(fn[q] <= 0 || fn[q] >= 1 || itmax[q] <= 0, "FACNEWT or ITMAX");
    }
    final double fsmall = def(work[7], 1e-2), frestr = def(work[8], 5e-2), facl = def(work[9], .12), facr = def(work[10], 10);
    final double sfty = def(work[11], .05), sfup = def(work[12], sfty / 2), sfdn = def(work[13], sfty);
    chk(ur <= 0 || ur >= 1, "UROUND");
    chk(fsmall <= 0 || fsmall >= 1 || frestr <= 0 || frestr >= 1, "FACNSMALL or FACNRESTR");
    // facl >= facr is rejected only when facr was given.
    chk(facl < 0 || facr <= 0 || work[10] != 0 && facl >= facr, "FACL or FACR");
    chk(sfty <= 0 || sfup <= 0 || sfdn <= 0, "SFTY");
    final int maxstep = iwork[0] == 0 ? 100000 : iwork[0];
    // Orders are rounded down to even; iwork[2] = 9 gives 8, so qmax = 8/2 - 2 = 2 and blocks of
    // 6.
    final int omin = iwork[1] == 0 ? 4 : iwork[1] / 2 * 2, omax = iwork[2] == 0 ? 12 : iwork[2] / 2 * 2;
    chk(maxstep <= 0, "MAXSTEP");
    chk(omin < 4 || omax > 12 || omin > omax, "ORDMIN or ORDMAX");
    final int qmin = Math.max(omin / 2 - 2, 0), qmax = Math.min(Math.max(omax / 2 - 2, 0), 4);
    n1 = iwork[8];
    n12 = n1 + iwork[9];
    // An ODE, or no index counts at all, treats every component as index 1.
    if (ode || iwork[8] == 0 && iwork[9] == 0 && iwork[10] == 0) {
      n1 = n12 = m;
    } else {
      chk(n1 <= 0 || n12 + iwork[10] != m, "index variables");
    }
    // For m = 3, n1 = 2 and n12 = 3, indexd = 2.
    indexd = n1 == m ? 1 : n12 == m ? 2 : 3;
    chk(hh[0] < 0, "H");
    chk(rt <= ur, "RTOL");
    // itol 0 reads one scalar atol; otherwise one per component.
    for (int i = 0; i < (itol == 0 ? 1 : m); i++) {
      chk(atol[i] <= 0, "ATOL");
    }
    chk(!ode && (mlmas > mljac || mumas > mujac), "MLMAS or MUMAS");
    final int kmax = KS[qmax], ldj = bj ? mljac + mujac + 1 : m, ldm = ode ? 1 : mlmas < m ? mlmas + mumas + 1 : m;
    chk(lwork < 14 + kmax + m * (9 + 5 * kmax + ldj + (bj ? ldj + mljac : m) + ldm) || liwork < m + 40, "LWORK or LIWORK");
    if (bad) {
      idid[0] = -1;
      return;
    }
    iw = iwork;
    // Statistics slots 11..39 start at zero; factor later copies the pivots to iwork[40..].
    Arrays.fill(iwork, 11, 40, 0);
    dfy = new double[ldj][m];
    lu = new double[bj ? ldj + mljac : m][m];
    ip = new int[m];
    w = new double[m];
    double t = t0[0], h = Math.min(hh[0] == 0 ? 1e-6 : hh[0], hmax);
    ie[0] = 0;
    if (!ode) {
      am = new double[ldm][m];
      // M is read once and reused, so it has to be constant.
      mas(m, am, ldm, ie, rpar, ipar);
    }
    // yb[j] are the block points; yb[0] is the caller's y0 array itself, so every accepted block
    // writes y0 in place. fb holds f at those points, z the corrections, and dd the divided
    // differences of the last block.
    final double[][] yb = new double[11][], fb = new double[11][m], z = new double[10][m], dd = new double[11][m];
    for (int j = 1; j < 11; j++) {
      yb[j] = new double[m];
    }
    yb[0] = y0;
    final double[] f0 = fb[0], a = new double[m], b = new double[m], c = new double[m], d = new double[m], s2 = new double[m],
        z3 = new double[m], pe = new double[m], dp = new double[m], dr = new double[m];
    double[] E = new double[m], Ep = new double[m], Epp = new double[m];
    if (ie[0] != 0 || !fev(t, y0, f0)) {
      idid[0] = -6;
      return;
    }
    // A start step lost in t's rounding is raised; for t = 1 and ur = 1e-16, h < 1e-15 becomes
    // 2e-15.
    if (h < 10 * ur * t) {
      h = 20 * ur * t;
    }
    // probe vector for the Jacobian-change test
    double x = 0.3141592654, pm = 0;
    for (int i = 0; i < m; i++) {
      x = 4 * x * (1 - x);
      pe[i] = x < .5 ? x + .5 : x;
      pm = Math.max(pm, pe[i]);
    }
    for (int i = 0; i < m; i++) {
      pe[i] /= pm;
    }
    // rmu0 grows with the tolerance's digits: rt = 1e-6 gives 0.06, and rt >= 0.1 gives 0.01.
    final double rmu0 = .01 * Math.abs(Math.log10(Math.min(rt, .1)));
    // Costs of one solve (cs) and one factorization (cf), banded or full, compared by phi.
    final double cs = bj ? 2. * m * (mljac + mujac) : 2. * m * m, cf = bj ? 2. * m * mljac * mujac : 2. * m * m * m / 3;
    final int[] irtrn = {1};
    // k0 is the size of the previous block, used for extrapolation. nfconv counts consecutive
    // convergence failures and nferr consecutive error failures. nfcons caps growth after
    // failures, and minit is the minimum iteration count for a DAE.
    int q = qmin, qn = q, k = KS[q], k0 = k, nsteps = 0, nacc = 0, nord = 0, nerror = 0, minit = indexd, it = 0, itp = 0, nfconv = 0,
        nfcons = 0, nferr = 0;
    double g = GAM[q], rho = 0, rhop = 0, h0 = 0, h00 = 0, hj0 = 0, rhoj = 0, hfatt = h, rhof = 0, err = 0, errp = 0, errup = 0,
        nj0 = 0, nj00 = 0, miny0 = 1.01, fminy0 = 0, maxf0 = 0;
    boolean succ = true, reqj = true, reqf = true, ordchg = false, extrap = false, extrap0 = false, extraps = false,
        restrict = false, last = false, error = false, qinf = false, qinfj = false, qinff = false, truejac = true,
        caljac = false, linear = false, pok = false, rok = false;
    try {
      for (;;) {
        // Jacobian: change probe, then keep or recompute (ODE; a DAE recomputes every step)
        if (ode && m > 5 && (succ || caljac)) {
          double sc = 0;
          for (int i = 0; i < m; i++) {
            sc = Math.max(sc, Math.abs(y0[i]));
          }
          sc = 1e-3 * (1 + sc);
          for (int i = 0; i < m; i++) {
            a[i] = y0[i] + sc * pe[i];
          }
          pok = fev(t, a, b);
          if (pok) {
            nj00 = nj0;
            nj0 = 0;
            for (int i = 0; i < m; i++) {
              dp[i] = (b[i] - f0[i]) / sc;
              nj0 = Math.max(nj0, Math.abs(dp[i]));
            }
          }
        }
        double dj = 0;
        for (int i = 0; i < m; i++) {
          // dj measures how far the probe moved since the last Jacobian (dr).
          dj = Math.max(dj, Math.abs(dp[i] - dr[i]));
        }
        final boolean probes = pok && rok, calj;
        // A retry keeps its caljac choice, and a DAE or a requested Jacobian always recomputes. An
        // unchanged probe marks the problem as linear and skips it, while an order change or no
        // extrapolation recomputes. Fast convergence keeps J; otherwise the probe drift is checked
        // against the state recorded when J was last evaluated.
        if (!succ) {
          calj = caljac;
        } else if (!ode || reqj) {
          calj = true;
          linear = false;
        } else if (linear = probes && dj <= 100 * ur * nj00) {
          calj = false;
        } else if (ordchg || !extrap) {
          calj = true;
        } else if (rho < (5 - q) * 1e-3 || it < 3) {
          calj = false;
        } else {
          calj = !(probes && (rho < .05 || it < 4)
              && (qinf ? dj <= (5 - q) * 1e-2 * nj00 : !qinfj && rhoj < 1 && hj0 * dj <= FDJ0[q] * rhoj / RHOT[q]));
        }
        if (calj) {
          iw[12]++;
          if (ijac != 0) {
            ie[0] = 0;
            jac(m, t, y0, dfy, ldj, ie, rpar, ipar);
            if (ie[0] != 0) {
              idid[0] = -6;
              return;
            }
          } else {
            for (int j = 0; j < m; j++) {
              // The increment is sqrt(ur * max(1e-5, |yj|)); for ur = 1e-16 and yj = 1 it is 1e-8.
              final double yj = y0[j], del = Math.sqrt(ur * Math.max(1e-5, Math.abs(yj)));
              y0[j] = yj + del;
              ie[0] = 0;
              f(m, t, y0, a, ie, rpar, ipar);
              y0[j] = yj;
              if (ie[0] != 0) {
                return;
              }
              for (int i = 0; i < m; i++) {
                final int r = bj ? i - j + mujac : i;
                // In a banded Jacobian, rows outside the band are skipped.
                if (r >= 0 && r < ldj) {
                  dfy[r][j] = (a[i] - f0[i]) / del;
                }
              }
            }
          }
          // Small ODEs take nj0 as the largest mean absolute row of J; larger ones store the probe
          // taken with this Jacobian for the next dj.
          if (ode && m <= 5) {
            nj0 = 0;
            for (int i = 0; i < m; i++) {
              double sum = 0;
              for (int j = 0; j < m; j++) {
                sum += Math.abs(jv(i, j));
              }
              nj0 = Math.max(nj0, sum / m);
            }
          } else {
            System.arraycopy(dp, 0, dr, 0, m);
            nj00 = nj0;
            rok = pok;
          }
        }
        truejac = calj || !succ;
        // factor Theta = M - h gamma J, or reuse the old factors
        final double r = h / hfatt;
        boolean fact;
        // Refactor after a failure, an order change or a new J, for a DAE, a small system, slow
        // convergence, or a step ratio outside a band around 1. The last branch predicts whether
        // the old factors would still converge fast enough at the new h.
        if (!succ || reqf || ordchg || calj || m < 2 * k || !ode || rho > .05 && it >= 4
            || (qinf ? Math.abs(r - 1) > (5 - q) * 1e-2 : r > 1.1 - .01 * q || r < .9 + .01 * q)) {
          fact = true;
        } else if (qinf) {
          fact = false;
        } else if (qinff || rhof >= 1) {
          fact = true;
        } else if (r >= 1 || it == 1) {
          fact = false;
        } else {
          final double al = m / (6 * k * it * Math.log(rho) / Math.log(rho * h / h0)) + 1;
          final double cc = RHOT[q] / (g * rhof) * Math.pow((.9 + .01 * q) * rhof, 1 / al);
          final double disc = CF1[q] * CF1[q] - CF2[q] + cc * cc;
          fact = r < (disc >= 0 ? -(CF1[q] + Math.sqrt(disc)) : 1);
        }
        reqj = reqf = ordchg = false;
        // A singular Theta halves h; more than 5 halvings give -4, and a step negligible against t
        // gives -3.
        for (int ns = 0; fact && factor(h * g) != 0;) {
          h *= .5;
          last = false;
          if (++ns > 5) {
            idid[0] = -4;
            return;
          }
          if (.1 * Math.abs(h) <= Math.abs(t) * ur) {
            idid[0] = -3;
            return;
          }
        }
        // weights, stop factor of the iteration
        final double c2 = Math.min(1, rt / (100 * ur * CSCAL[q])), c3 = Math.min(1, rt / (100 * ur * CSCAL[q] * CSCAL[q]));
        // Index-2 weights are scaled by min(1, c2 h) and index-3 by min(1, c3 h^2), so
        // higher-index errors are measured relative to the step.
        for (int i = 0; i < m; i++) {
          w[i] = (i < n1 ? 1 : i < n12 ? Math.min(1, c2 * h) : Math.min(1, c3 * h * h))
              / ((itol == 0 ? atol[0] : atol[i]) + rt * Math.abs(y0[i]));
        }
        // After an accepted block, the smallest |y| and its scaled rate are found; a DAE takes the
        // rate from the difference to the previous block's last point.
        if (succ && nacc > 0) {
          miny0 = Double.MAX_VALUE;
          maxf0 = 0;
          for (int i = 0; i < n1; i++) {
            final double v = Math.abs(ode ? f0[i] : (y0[i] - yb[k0 - 1][i]) / h0) * w[i] * (itol == 0 ? atol[0] : atol[i]);
            if (Math.abs(y0[i]) < miny0) {
              miny0 = Math.abs(y0[i]);
              fminy0 = v;
            }
            maxf0 = Math.max(maxf0, v);
          }
        }
        double fne = fn[q];
        // A near-zero, slowly moving component tightens the Newton stop to at most 0.1, or to
        // fsmall.
        if (miny0 < 1e-2 && fminy0 < .1) {
          fne = Math.min(.1, fne);
          if (fminy0 < 1e-5 && maxf0 < 1e-2) {
            fne = Math.min(fne, fsmall);
          }
        }
        if (restrict) {
          fne = Math.min(fne, frestr);
        }
        // The stop never goes below ur/rt, which is reachable in floating point.
        final double nstop = Math.max(fne, ur / rt);
        // initial profile: constant or extrapolated from the last block
        if (nfconv > 10) {
          idid[0] = -5;
          return;
        }
        // Horner evaluation of the last block's Newton form at tau = k0 + j h/h0; with k0 = 3 and
        // h = h0, point 1 sits at tau = 4, one past the old block. After two failures the constant
        // y0 is used instead.
        for (int j = 1; j <= k; j++) {
          final double tau = k0 + j * h / h0;
          for (int i = 0; i < m; i++) {
            double v = dd[k0][i];
            for (int l = k0 - 1; l >= 0; l--) {
              v = dd[l][i] + (tau - l) * v;
            }
            yb[j][i] = !extrap || nfconv > 1 ? y0[i] : v;
          }
        }
        // blended iteration: Z1 = T\(M(y_i - y_0 - A2 y) - h DB f), Z_i = T\(M(Z1 + A2 y) - h(b2_i f_0 + gamma f_i))
        final double[][] cq = C[q];
        // ex is the exponent 1/(k+1) of the step formula; v2 and v3 scale the index-2 and index-3
        // errors.
        final double ex = 1. / (k + 1), v2 = g * ex, v3 = g * g * V22[q];
        boolean fail = false;
        double nerr = 1;
        it = 0;
        rho = 0;
        do {
          final double ne0 = nerr;
          it++;
          for (int j = 1; j <= k && !fail; j++) {
            fail = !fev(t + j * h, yb[j], fb[j]);
          }
          if (fail) {
            break;
          }
          nerr = 0;
          for (int i = 0; i < k; i++) {
            for (int l = 0; l < m; l++) {
              double sa = 0, sb = 0;
              // sa is row k + i of C (A2) applied to the points, and sb is row i (DB) applied to
              // the f values.
              for (int j = 0; j <= k; j++) {
                sa += cq[k + i][j] * yb[j][l];
                sb += cq[i][j] * fb[j][l];
              }
              a[l] = yb[i + 1][l] - y0[l] - sa;
              b[l] = sa;
              c[l] = h * sb;
            }
            mv(a, d);
            for (int l = 0; l < m; l++) {
              d[l] -= c[l];
            }
            solve(d);
            for (int l = 0; l < m; l++) {
              d[l] += b[l];
            }
            mv(d, z[i]);
            for (int l = 0; l < m; l++) {
              z[i][l] -= h * (cq[2 * k][i] * f0[l] + g * fb[i + 1][l]);
            }
            solve(z[i]);
            // nerr is the largest weighted RMS correction over the block's points.
            nerr = Math.max(nerr, nrm(z[i]));
          }
          if (Double.isNaN(nerr)) {
            fail = true;
            break;
          }
          // The rate is the first norm itself, then the ratio of the second to the first, then a
          // running geometric mean.
          rho = it == 1 ? nerr : it == 2 ? nerr / ne0 : Math.sqrt(rho * nerr / ne0);
          for (int i = 0; i < k; i++) {
            for (int l = 0; l < m; l++) {
              yb[i + 1][l] -= z[i][l];
            }
          }
        } while (nerr > nstop && it <= itmax[q] && (it <= indexd + 1 || rho <= .99) || !ode && it < minit);
        // Iterations and blocks tried per order.
        iw[15 + q] += it;
        iw[20 + q]++;
        if (!fail && nerr <= nstop) {
          // f is evaluated again at the converged points; those values give the error estimate and
          // the next f0.
          for (int j = 1; j <= k && !fail; j++) {
            fail = !fev(t + j * h, yb[j], fb[j]);
          }
          if (!fail) {
            // error estimates of the current method
            diff(fb, k, h, E);
            System.arraycopy(E, 0, s2, 0, m);
            solve(s2);
            mv(s2, a);
            for (int l = 0; l < m; l++) {
              z3[l] = (q == 0 ? 1 : 2) * E[l] - a[l];
            }
            solve(z3);
            if (q > 0) {
              mv(z3, a);
              for (int l = 0; l < m; l++) {
                z3[l] = E[l] - a[l];
              }
              solve(z3);
            }
            for (int l = 0; l < m; l++) {
              // Each estimate is scaled according to the component's index class.
              s2[l] *= l < n1 ? V1[q] : l < n12 ? v2 : v3;
              z3[l] *= l < n12 ? v2 : v3 / (q == 0 ? 2 : 3);
            }
            errup = nrm(z3);
            err = Math.max(nrm(s2), errup);
            // qinf marks blocks where the second estimate (z3) dominates; it steers the order and
            // reuse choices.
            qinf = errup >= err && err != 0;
            fail = Double.isNaN(err);
          }
        }
        if (fail) {
          extrap0 = extraps = false;
        }
        if (fail || nerr > nstop) {
          // convergence failure
          iw[35 + q]++;
          // A convergence failure halves h, lowers the order when possible, and asks for a new
          // Jacobian if the current one was stale.
          nfconv++;
          nfcons = Math.max(nfcons + 1, 2);
          nferr = 0;
          h *= .5;
          if (q > qmin) {
            qn = q - 1;
          }
          succ = last = false;
          caljac = !truejac;
          truejac = true;
          if (nfconv == 1) {
            // Only the first failure decides whether later retries still extrapolate: the earlier
            // block extrapolated, the iteration ran out of iterations, and the rate stayed below
            // 0.99.
            extraps = extrap0 && it > itmax[q] && rho < .99;
          }
          extrap = extraps;
          restrict = false;
          minit = 1;
        } else {
          nfconv = 0;
          minit = indexd;
          final double er = err;
          // A DAE stuck near err >= 1 for more than three failures, with err barely changing, is
          // forced through as 0.9.
          if (!ode && nferr > 3 && Math.abs(err - errp) < 1e-4 && err >= 1) {
            err = .9;
          }
          errp = er;
          // With k = 3, err = 0.0032 and sfty 0.05: (15.625)^0.25 = 1.99, so hn is about 1.99 h.
          double hn = err == 0 ? facr * h : h * Math.pow(sfty / err, ex);
          if (err >= 1) {
            // error test failed
            iw[30 + q]++;
            nfcons = Math.max(nfcons + 1, 2);
            nferr++;
            // Rejected: shrink by (0.1/err)^ex, but by no more than facl. A second consecutive
            // rejection also drops the order and halves hn.
            hn = h * Math.pow(.1 / err, ex);
            if (error && q > qmin) {
              qn = q - 1;
              h = Math.max(hn / 2, facl * h);
            } else {
              h = Math.max(hn, facl * h);
            }
            error = true;
            succ = last = false;
            caljac = !truejac;
          } else {
            // step accepted
            iw[25 + q]++;
            nacc++;
            nferr = 0;
            nord++;
            nfcons = Math.max(nfcons - 1, 0);
            boolean mov = false, mov1 = false;
            // mov is set when any component moved noticeably, and mov1 when an index-1 one did. No
            // index-1 movement restricts the next Newton stop; any movement turns on
            // extrapolation.
            for (int i = 0; i < m; i++) {
              final double a0 = Math.abs(y0[i]), dl = Math.abs(yb[k][i] - y0[i]) / (1 + a0);
              if (dl >= Math.min(1e-2, 100 * (a0 <= .1 ? itol == 0 ? atol[0] : atol[i] : rt))) {
                mov = true;
                mov1 |= i < n1;
              }
            }
            restrict = !mov1;
            extrap0 = extrap = mov;
            if (extrap || iout == 1) {
              for (int i = 0; i < m; i++) {
                for (int j = 0; j <= k; j++) {
                  dd[j][i] = yb[j][i];
                }
                for (int j = 1; j <= k; j++) {
                  for (int l = k; l >= j; l--) {
                    // After this, dd[j] holds the j-th divided difference on the unit grid of
                    // points 0..k.
                    dd[l][i] = (dd[l][i] - dd[l - 1][i]) / j;
                  }
                }
              }
            }
            if (iout == 1) {
              final double[] tj = new double[k];
              for (int j = 0; j < k; j++) {
                tj[j] = t + (j + 1) * h;
              }
              // The order passed is 2q + 4; the points go out as copies of rows 1..k.
              out(m, k, 2 * q + 4, t, tj, Arrays.copyOfRange(yb, 1, k + 1), Arrays.copyOfRange(fb, 1, k + 1), dd, rpar, ipar, irtrn);
              // A negative irtrn from out stops the integration at once.
              if (irtrn[0] < 0) {
                return;
              }
            }
            final double tk = t + k * h;
            if (last) {
              t = tk;
              System.arraycopy(yb[k], 0, y0, 0, m);
              idid[0] = 0;
              return;
            }
            // step size and order for the next block
            double rath = hn / h;
            // Fewer than two iterations leave no measured rate, so 1e-3 stands in and the later
            // logarithms stay finite.
            if (it < 2) {
              rho = 1e-3;
            }
            final double ratrho = rhop / rho;
            // h and the rate are recorded whenever J or Theta was refreshed; the reuse tests
            // compare against them.
            if (truejac) {
              hj0 = h;
              rhoj = it <= 1 ? 1 : rho;
              qinfj = qinf;
            }
            if (fact) {
              hfatt = h;
              rhof = it <= 1 ? 1 : rho;
              qinff = qinf;
            }
            // Labelled block: each break leaves with the chosen qn and hn.
            dec: {
              if (error && q > qmin) {
                // Two accepted blocks in a row right after error rejections lower the order and
                // halve hn.
                if (++nerror >= 2) {
                  qn = q - 1;
                  hn = Math.min(h, hn) / 2;
                  break dec;
                }
              } else {
                nerror = 0;
              }
              error = false;
              // Slow convergence (rho > 0.5^(k/3), 0.25 for k = 6) tries the lower order, using
              // its own error estimate for hd.
              if (rho > Math.pow(.5, k / 3.)) {
                if (q == qmin || it <= indexd + 2) {
                  break dec;
                }
                diff(fb, KS[q - 1], h, a);
                solve(a);
                for (int l = 0; l < m; l++) {
                  a[l] *= l < n1 && !qinf ? V1[q - 1] : l < n12 ? g / (KS[q - 1] + 1) : g * g * V22[q - 1];
                }
                final double ed = nrm(a);
                double hd = ed == 0 ? hn : h * Math.pow(sfdn / ed, 1. / (KS[q - 1] + 1));
                if (qinf && indexd == 1 && hd < hn) {
                  break dec;
                }
                qn = q - 1;
                hn = qinf ? hd : Math.min(hd, hn);
                break dec;
              }
              // A raise is considered only with no pending failure, below qmax, after 3 blocks at
              // this order, with hn/h in (0.8, 1.25) and the next block short of tend.
              if (nfcons != 0 || q >= qmax || nord < 3 || rath <= .8 || rath >= 1.25 || tk + k * hn >= tend) {
                break dec;
              }
              final int ku = KS[q + 1];
              final double eu = 1. / (ku + 1);
              // For a nearly exact ODE block, the higher order's error comes from up(),
              // extrapolated from the history of E.
              if (errup < 10 * ur && !qinf && it < 3 && rho < 10 * ur && ode) {
                final double eup = up(q, g, h, h0, h00, E, Ep, Epp, a), hu = eup == 0 ? facr * h : h * Math.pow(sfup / eup, eu);
                if (tk + ku * hu < tend && phi(q, cs, cf, hn, hu, it, it) < 1) {
                  qn = q + 1;
                  hn = hu;
                }
                break dec;
              }
              boolean toD = qinf;
              if (!toD && rho >= Math.pow(rmu0, k / 3.) && it > indexd) {
                toD = true;
                // On a steady ODE step, toD stays set only if nj0 |f| is at least twice |df/dt|,
                // with df/dt taken as a finite difference in t.
                if (ode && Math.abs(rath - 1) < .1 && Math.abs(ratrho - 1) < .1 && tk != 0 && fev(tk * (1 + 1e-5), yb[k], a)) {
                  double nf0 = 0, nf = 0;
                  for (int l = 0; l < m; l++) {
                    nf0 = Math.max(nf0, Math.abs(a[l] - fb[k][l]) / (1e-5 * tk));
                    nf = Math.max(nf, Math.abs(fb[k][l]));
                  }
                  toD = nj0 * nf >= 2 * nf0;
                }
              }
              if (!toD) {
                final double hu = errup == 0 ? facr * h : h * Math.pow(sfup / errup, eu);
                if (tk + ku * hu >= tend) {
                  break dec;
                }
                final double lr = it * Math.log(rho);
                // nu estimates the iteration count at the new step and order from the measured
                // rate; phi < 1 means order q + 1 costs less per unit time.
                if (phi(q, cs, cf, hn, hu, nu(lr / Math.log(rho * rath)), nu(lr / Math.log(rho * RHOT[q + 1] / RHOT[q] * hu / h))) < 1) {
                  qn = q + 1;
                  hn = hu;
                  break dec;
                }
              }
              // recovery of an order reduction
              boolean sr = rath > .95 && rath < 1.05;
              if (indexd <= 1 || it > indexd + 1 || itp > indexd + 1) {
                sr = sr && ratrho > .95 && ratrho < 1.05;
              }
              if (!(qinf || sr && (7 - q) * errup >= err) || h / h0 <= .8 || h / h0 >= 1.25
                  || q > 0 && (h0 / h00 <= .8 || h0 / h00 >= 1.25)) {
                break dec;
              }
              if (qinf && (!fact || !truejac && !linear)) {
                reqj = !linear;
                reqf = true;
                break dec;
              }
              if (!qinf) {
                if (ode) {
                  hn *= Math.pow(V1[q] / v2, ex);
                } else {
                  for (int l = 0; l < n1; l++) {
                    s2[l] *= v2 / V1[q];
                  }
                  final double e2 = nrm(s2);
                  hn = e2 == 0 ? facr * h : h * Math.pow(sfty / e2, ex);
                }
                rath = hn / h;
              }
              final double eup = up(q, g, h, h0, h00, E, Ep, Epp, a), hu = eup == 0 ? facr * h : h * Math.pow(sfup / eup, eu);
              final double lr = it * Math.log(rho);
              if (tk + ku * hu < tend
                  && phi(q, cs, cf, hn, hu, nu(lr / Math.log(rho / rath)), nu(lr / Math.log(rho * h / hu * RHOI[q + 1] / RHOI[q]))) < 1) {
                qn = q + 1;
                hn = hu;
              }
            }
            // advance
            System.arraycopy(yb[k], 0, y0, 0, m);
            System.arraycopy(fb[k], 0, f0, 0, m);
            t = tk;
            if (q < qmax) {
              // E, Ep and Epp rotate as a three-block history for up().
              final double[] e = Epp;
              Epp = Ep;
              Ep = E;
              E = e;
            }
            h00 = h0;
            h0 = h;
            // After recent failures, the step may not grow.
            if (nfcons > 0) {
              hn = Math.min(h, hn);
            }
            // hn is kept within [facl h, facr h] and below hmax.
            h = Math.min(Math.min(Math.max(hn, facl * h), facr * h), hmax);
            rhop = rho;
            itp = it;
            k0 = k;
            succ = true;
          }
        }
        // An order change resets the order counters and sets ordchg, which forces a new J and
        // factorization.
        if (qn != q) {
          q = qn;
          k = KS[q];
          g = GAM[q];
          nord = nerror = 0;
          error = false;
          minit = indexd;
          rhop = 0;
          ordchg = true;
        }
        // end of the interval, or the step that reaches it
        nsteps++;
        // Done once what is left of the interval is lost in t's rounding.
        if (.1 * Math.abs(tend - t) / k <= Math.abs(t) * ur) {
          idid[0] = 0;
          return;
        }
        if (.1 * Math.abs(h) <= Math.abs(t) * ur) {
          idid[0] = -3;
          return;
        }
        if (nsteps >= maxstep) {
          idid[0] = -2;
          return;
        }
        final double tn = t + k * h;
        // For a DAE, when one more block would leave less than a block, h becomes (tend - t)/(2k),
        // so two equal blocks finish.
        if (!ode && tn < tend && tend - tn < k * h) {
          h = (tend - t) / (2 * k);
        }
        // A block that would pass tend is shrunk to end exactly on it and marked last.
        if (tn >= tend) {
          h = (tend - t) / k;
          last = true;
        }
      }
    } finally {
      // Every return, failures included, writes the current t and h back.
      t0[0] = t;
      hh[0] = h;
    }
  }

  private double nu(double v) {
    // No fewer iterations than the highest index are assumed.
    return v > indexd ? v : indexd;
  }

  /** Cost ratio of the next higher order against the current one. */
  private static double phi(int q, double cs, double cf, double hn, double hu, double nu, double nuu) {
    final int k = KS[q], ku = KS[q + 1];
    // Ratio of work per unit time, order q + 1 against order q.
    return hn / hu * k / ku * (cs * (2 * ku * nuu + 3) + cf) / (cs * (2 * k * nu + (q == 0 ? 2 : 3)) + cf);
  }

  /** Scaled norm of the higher-order estimate from the history E, Ep, Epp; x is work space. */
  private double up(int q, double g, double h, double h0, double h00, double[] e, double[] ep, double[] epp, double[] x) {
    final int k = KS[q];
    final double d1 = Math.pow(h / h0, k + 1), d2 = Math.pow(h / h00, k + 1), c0 = h0 + h00, c2 = h + h0, c1 = c0 + c2;
    // The factors account for the three unequal steps h, h0 and h00; order 4 uses only E and Ep.
    final double cc = q == 0 ? 2. / k * h / c2 : 8 * h * h / (k * k * c0 * c1 * c2);
    final double vu = g / (KS[q + 1] + 1), vu3 = g * g * V22[q + 1];
    for (int l = 0; l < m; l++) {
      x[l] = cc * (q == 0 ? e[l] - d1 * ep[l] : c0 * e[l] - c1 * d1 * ep[l] + c2 * d2 * epp[l]);
    }
    solve(x);
    for (int l = 0; l < m; l++) {
      x[l] *= l < n12 ? vu : vu3;
    }
    return nrm(x);
  }

  /** o = h times the k-th forward difference of f[0..k]. */
  private void diff(double[][] f, int k, double h, double[] o) {
    Arrays.fill(o, 0);
    // Alternating binomial weights; for k = 2 this gives h (f0 - 2 f1 + f2).
    double c = k % 2 == 0 ? h : -h;
    for (int j = 0; j <= k; j++) {
      for (int l = 0; l < m; l++) {
        o[l] += c * f[j][l];
      }
      c = -c * (k - j) / (j + 1);
    }
  }

  private boolean fev(double t, double[] y, double[] f) {
    // Each f evaluation is counted in iwork[11]; false means the driver set its error flag.
    iw[11]++;
    ie[0] = 0;
    f(m, t, y, f, ie, rpar, ipar);
    return ie[0] == 0;
  }

  private double nrm(double[] v) {
    double s = 0;
    for (int i = 0; i < m; i++) {
      s += v[i] * w[i] * v[i] * w[i];
    }
    // Weighted RMS, the norm every Newton stop and error bound in run uses.
    return Math.sqrt(s / m);
  }

  private double jv(int i, int j) {
    return bj ? IvpsArrayUtil.getBandElement(dfy, mujac, i, j) : dfy[i][j];
  }

  private double ms(int i, int j) {
    // An ODE gives the identity, and mlmas >= m means am is full; otherwise am is read as a band.
    if (imas == 0 || mlmas >= m) {
      return imas == 0 ? i == j ? 1 : 0 : am[i][j];
    }
    return IvpsArrayUtil.getBandElement(am, mumas, i, j);
  }

  /** o = M x. */
  private void mv(double[] x, double[] o) {
    for (int i = 0; i < m; i++) {
      double s = 0;
      // Only the band lm, um is summed; for an ODE that is just the diagonal 1.
      for (int j = Math.max(0, i - lm); j <= Math.min(m - 1, i + um); j++) {
        s += ms(i, j) * x[j];
      }
      o[i] = s;
    }
  }

  private int factor(double hg) {
    iw[13]++;
    for (int j = 0; j < m; j++) {
      for (int i = 0; i < m; i++) {
        final double v = ms(i, j) - hg * jv(i, j);
        if (!bj) {
          lu[i][j] = v;
        } else if (i - j <= mljac && j - i <= mujac) {
          // Banded entries go to row i - j + mljac + mujac, leaving the top mljac rows free for
          // fill-in during pivoting.
          lu[i - j + mljac + mujac][j] = v;
        }
      }
    }
    final int r = bj ? IvpsLuDecomposition.factorBand(lu, m, mljac, mujac, ip) : IvpsLuDecomposition.factor(lu, m, ip);
    // Pivots are also copied into iwork from index 40 on.
    System.arraycopy(ip, 0, iw, 40, m);
    return r;
  }

  private void solve(double[] b) {
    // Solves are counted in iwork[14].
    iw[14]++;
    if (bj) {
      IvpsLuDecomposition.solveBand(lu, m, mljac, mujac, ip, b);
    } else {
      IvpsLuDecomposition.solve(lu, m, ip, b);
    }
  }
}
