/*
 * Holds 166 int resource id constants in seven blocks: six full runs named A to Z and one shorter
 * run from RES_LOWER_A2 to RES_LOWER_J2. Every block rises strictly and no two blocks overlap, so
 * no two constants share a value. In numeric order the blocks interleave: RES_LOWER, then RES,
 * then RES_LOWER_*0, RES_*0, RES_LOWER_*1, RES_*1 and last RES_LOWER_*2, each block starting just
 * above where the previous one ends. As compile-time constants they can serve as switch case
 * labels. An edit that reuses a value or breaks a block's ascending order would cause a collision.
 */
package app.capture.renbedex;

import atws.app.R;

/**
 * Compile-time int constants. Java copies them into every class that reads them, so changing a
 * value here has no effect until those classes are recompiled. Abstract only blocks direct
 * instantiation; nothing here is meant to be created. The string resources of R are read under
 * this name as well (ResourceIds.passportPromptFrontTop is R.string.passportPromptFrontTop).
 */
public abstract class ResourceIds extends R.string {

    /**
     * Runs 2132086710 to 2132086736 and sits directly above RES_LOWER_Z (2132086709) in numeric
     * order.
     */
    public static final int RES_A = 2132086710;
    public static final int RES_B = 2132086711;
    public static final int RES_C = 2132086712;
    public static final int RES_D = 2132086713;
    public static final int RES_E = 2132086714;
    public static final int RES_F = 2132086715;
    public static final int RES_G = 2132086716;
    public static final int RES_H = 2132086717;
    public static final int RES_I = 2132086718;
    public static final int RES_J = 2132086719;
    public static final int RES_K = 2132086720;
    public static final int RES_L = 2132086721;
    public static final int RES_M = 2132086722;
    public static final int RES_N = 2132086723;
    public static final int RES_O = 2132086724;
    public static final int RES_P = 2132086725;
    public static final int RES_Q = 2132086726;
    public static final int RES_R = 2132086727;
    public static final int RES_S = 2132086728;
    public static final int RES_T = 2132086729;
    public static final int RES_U = 2132086730;
    public static final int RES_V = 2132086731;
    /**
     * The value jumps by two from RES_V (2132086731), so ids here cannot be derived by adding a
     * letter offset to RES_A.
     */
    public static final int RES_W = 2132086733;
    public static final int RES_X = 2132086734;
    public static final int RES_Y = 2132086735;
    public static final int RES_Z = 2132086736;

    /**
     * Runs 2132086775 to 2132086812 and follows RES_LOWER_Z0 (2132086774) numerically. It has
     * several gaps, for example from 2132086779 to 2132086784.
     */
    public static final int RES_A0 = 2132086775;
    public static final int RES_B0 = 2132086776;
    public static final int RES_C0 = 2132086777;
    public static final int RES_D0 = 2132086778;
    public static final int RES_E0 = 2132086779;
    public static final int RES_F0 = 2132086784;
    public static final int RES_G0 = 2132086785;
    public static final int RES_H0 = 2132086791;
    public static final int RES_I0 = 2132086792;
    public static final int RES_J0 = 2132086793;
    public static final int RES_K0 = 2132086795;
    public static final int RES_L0 = 2132086796;
    public static final int RES_M0 = 2132086797;
    public static final int RES_N0 = 2132086798;
    public static final int RES_O0 = 2132086799;
    public static final int RES_P0 = 2132086800;
    public static final int RES_Q0 = 2132086801;
    public static final int RES_R0 = 2132086802;
    public static final int RES_S0 = 2132086804;
    public static final int RES_T0 = 2132086805;
    public static final int RES_U0 = 2132086806;
    public static final int RES_V0 = 2132086807;
    public static final int RES_W0 = 2132086808;
    public static final int RES_X0 = 2132086809;
    public static final int RES_Y0 = 2132086811;
    public static final int RES_Z0 = 2132086812;

    /**
     * Runs 2132086948 to 2132086981 and follows RES_LOWER_Z1 (2132086947). Gaps such as 2132086950
     * to 2132086954 mean a neighbour's value plus one is not a valid guess.
     */
    public static final int RES_A1 = 2132086948;
    public static final int RES_B1 = 2132086949;
    public static final int RES_C1 = 2132086950;
    public static final int RES_D1 = 2132086954;
    public static final int RES_E1 = 2132086956;
    public static final int RES_F1 = 2132086957;
    public static final int RES_G1 = 2132086958;
    public static final int RES_H1 = 2132086959;
    public static final int RES_I1 = 2132086960;
    public static final int RES_J1 = 2132086961;
    public static final int RES_K1 = 2132086962;
    public static final int RES_L1 = 2132086963;
    public static final int RES_M1 = 2132086964;
    public static final int RES_N1 = 2132086965;
    public static final int RES_O1 = 2132086966;
    public static final int RES_P1 = 2132086967;
    public static final int RES_Q1 = 2132086968;
    public static final int RES_R1 = 2132086969;
    public static final int RES_S1 = 2132086970;
    public static final int RES_T1 = 2132086971;
    public static final int RES_U1 = 2132086972;
    public static final int RES_V1 = 2132086973;
    public static final int RES_W1 = 2132086974;
    public static final int RES_X1 = 2132086975;
    public static final int RES_Y1 = 2132086980;
    public static final int RES_Z1 = 2132086981;

    /**
     * This is the lowest block numerically (2132086666 to 2132086709) even though it is declared
     * after the RES blocks. Its top value, 2132086709, is one below RES_A.
     */
    public static final int RES_LOWER_A = 2132086666;
    public static final int RES_LOWER_B = 2132086667;
    public static final int RES_LOWER_C = 2132086668;
    public static final int RES_LOWER_D = 2132086669;
    public static final int RES_LOWER_E = 2132086671;
    public static final int RES_LOWER_F = 2132086672;
    public static final int RES_LOWER_G = 2132086673;
    public static final int RES_LOWER_H = 2132086680;
    public static final int RES_LOWER_I = 2132086681;
    public static final int RES_LOWER_J = 2132086682;
    public static final int RES_LOWER_K = 2132086683;
    public static final int RES_LOWER_L = 2132086684;
    public static final int RES_LOWER_M = 2132086689;
    public static final int RES_LOWER_N = 2132086690;
    public static final int RES_LOWER_O = 2132086691;
    public static final int RES_LOWER_P = 2132086692;
    public static final int RES_LOWER_Q = 2132086693;
    public static final int RES_LOWER_R = 2132086694;
    public static final int RES_LOWER_S = 2132086695;
    public static final int RES_LOWER_T = 2132086696;
    public static final int RES_LOWER_U = 2132086697;
    public static final int RES_LOWER_V = 2132086705;
    public static final int RES_LOWER_W = 2132086706;
    public static final int RES_LOWER_X = 2132086707;
    public static final int RES_LOWER_Y = 2132086708;
    public static final int RES_LOWER_Z = 2132086709;

    /**
     * Runs 2132086738 to 2132086774 and starts two above RES_Z (2132086736). A single jump of
     * twelve comes after RES_LOWER_K0.
     */
    public static final int RES_LOWER_A0 = 2132086738;
    public static final int RES_LOWER_B0 = 2132086739;
    public static final int RES_LOWER_C0 = 2132086740;
    public static final int RES_LOWER_D0 = 2132086741;
    public static final int RES_LOWER_E0 = 2132086742;
    public static final int RES_LOWER_F0 = 2132086743;
    public static final int RES_LOWER_G0 = 2132086744;
    public static final int RES_LOWER_H0 = 2132086745;
    public static final int RES_LOWER_I0 = 2132086746;
    public static final int RES_LOWER_J0 = 2132086747;
    public static final int RES_LOWER_K0 = 2132086748;
    public static final int RES_LOWER_L0 = 2132086760;
    public static final int RES_LOWER_M0 = 2132086761;
    public static final int RES_LOWER_N0 = 2132086762;
    public static final int RES_LOWER_O0 = 2132086763;
    public static final int RES_LOWER_P0 = 2132086764;
    public static final int RES_LOWER_Q0 = 2132086765;
    public static final int RES_LOWER_R0 = 2132086766;
    public static final int RES_LOWER_S0 = 2132086767;
    public static final int RES_LOWER_T0 = 2132086768;
    public static final int RES_LOWER_U0 = 2132086769;
    public static final int RES_LOWER_V0 = 2132086770;
    public static final int RES_LOWER_W0 = 2132086771;
    public static final int RES_LOWER_X0 = 2132086772;
    public static final int RES_LOWER_Y0 = 2132086773;
    public static final int RES_LOWER_Z0 = 2132086774;

    /**
     * Runs 2132086813 to 2132086947, one above RES_Z0. It has the widest gap in the class, from
     * RES_LOWER_E1 (2132086818) to RES_LOWER_F1 (2132086897).
     */
    public static final int RES_LOWER_A1 = 2132086813;
    public static final int RES_LOWER_B1 = 2132086815;
    public static final int RES_LOWER_C1 = 2132086816;
    public static final int RES_LOWER_D1 = 2132086817;
    public static final int RES_LOWER_E1 = 2132086818;
    public static final int RES_LOWER_F1 = 2132086897;
    public static final int RES_LOWER_G1 = 2132086898;
    public static final int RES_LOWER_H1 = 2132086899;
    public static final int RES_LOWER_I1 = 2132086900;
    public static final int RES_LOWER_J1 = 2132086904;
    public static final int RES_LOWER_K1 = 2132086905;
    public static final int RES_LOWER_L1 = 2132086906;
    public static final int RES_LOWER_M1 = 2132086910;
    public static final int RES_LOWER_N1 = 2132086919;
    public static final int RES_LOWER_O1 = 2132086920;
    public static final int RES_LOWER_P1 = 2132086921;
    public static final int RES_LOWER_Q1 = 2132086922;
    public static final int RES_LOWER_R1 = 2132086923;
    public static final int RES_LOWER_S1 = 2132086924;
    public static final int RES_LOWER_T1 = 2132086925;
    public static final int RES_LOWER_U1 = 2132086926;
    public static final int RES_LOWER_V1 = 2132086927;
    public static final int RES_LOWER_W1 = 2132086936;
    public static final int RES_LOWER_X1 = 2132086945;
    public static final int RES_LOWER_Y1 = 2132086946;
    public static final int RES_LOWER_Z1 = 2132086947;

    /**
     * A ten-constant block from 2132086983 to 2132087003, the highest values in the class,
     * starting two above RES_Z1.
     */
    public static final int RES_LOWER_A2 = 2132086983;
    public static final int RES_LOWER_B2 = 2132086986;
    public static final int RES_LOWER_C2 = 2132086987;
    public static final int RES_LOWER_D2 = 2132086990;
    public static final int RES_LOWER_E2 = 2132086991;
    public static final int RES_LOWER_F2 = 2132086992;
    public static final int RES_LOWER_G2 = 2132087000;
    public static final int RES_LOWER_H2 = 2132087001;
    public static final int RES_LOWER_I2 = 2132087002;
    public static final int RES_LOWER_J2 = 2132087003;
}
