/*
 * Supplies fixed Android resource ids as int constants, and by extending atws.app.R.drawable it
 * makes that class's static fields reachable under this class's name too. Nothing here is computed
 * or called: the class is abstract and holds only compile-time constants, so the compiler copies
 * each value into any code that reads the field. Every value shares the upper half 0x7F08, which
 * is 2131230720, and the values differ only in the low 16 bits, which the last four hex digits of
 * each name spell out.
 */
package app.resources;

/**
 * Android resource identifiers; each constant is named after its hexadecimal id. The drawables of
 * the app are read through it by their names as well (R.drawable).
 */
public abstract class ResourceIds extends atws.app.R.drawable {
	/**
	 * A worked check of the naming rule: 0x7F0801B5 splits into 0x7F080000, which is 2131230720,
	 * plus 0x01B5, which is 437, giving 2131231157. Any edit to a name or a value has to keep this
	 * sum true, because code that reads the field by name gets the value, not the name.
	 */
	public static final int RES_7F0801B5 = 2131231157;

	public static final int RES_7F0802DD = 2131231453;

	public static final int RES_7F08033C = 2131231548;

	public static final int RES_7F0803B1 = 2131231665;

	public static final int RES_7F08045B = 2131231835;

	public static final int RES_7F080633 = 2131232307;

	/**
	 * This id sits one above RES_7F0801B5 (2131231158 against 2131231157), so neighbouring hex
	 * names map to neighbouring ints. Declaration order does not follow id order, and nothing
	 * depends on it, since each field is resolved by name.
	 */
	public static final int RES_7F0801B6 = 2131231158;

	public static final int RES_7F0802DE = 2131231454;

	public static final int RES_7F08033D = 2131231549;

	public static final int RES_7F0803B3 = 2131231667;

	public static final int RES_7F08045D = 2131231837;

	public static final int RES_7F080637 = 2131232311;

	public static final int RES_7F0801BE = 2131231166;

	public static final int RES_7F0802DF = 2131231455;

	public static final int RES_7F080344 = 2131231556;

	public static final int RES_7F0803B4 = 2131231668;

	public static final int RES_7F08045E = 2131231838;

	public static final int RES_7F08063D = 2131232317;

	public static final int RES_7F0801BF = 2131231167;

	public static final int RES_7F0802E0 = 2131231456;

	public static final int RES_7F08034A = 2131231562;

	public static final int RES_7F0803B5 = 2131231669;

	public static final int RES_7F08045F = 2131231839;

	public static final int RES_7F08063F = 2131232319;

	/**
	 * 0x021B is 539, and 2131230720 + 539 = 2131231259. The values stay positive because the top
	 * byte 0x7F is below 0x80; an id whose top byte reached 0x80 would not fit in a positive Java
	 * int.
	 */
	public static final int RES_7F08021B = 2131231259;

	public static final int RES_7F0802E1 = 2131231457;

	public static final int RES_7F08034B = 2131231563;

	public static final int RES_7F0803BB = 2131231675;

	public static final int RES_7F080460 = 2131231840;

	public static final int RES_7F080644 = 2131232324;

	public static final int RES_7F08021D = 2131231261;

	public static final int RES_7F0802E2 = 2131231458;

	public static final int RES_7F08034C = 2131231564;

	public static final int RES_7F0803C3 = 2131231683;

	public static final int RES_7F080463 = 2131231843;

	public static final int RES_7F080649 = 2131232329;

	public static final int RES_7F080229 = 2131231273;

	public static final int RES_7F0802E3 = 2131231459;

	public static final int RES_7F08034E = 2131231566;

	public static final int RES_7F0803C4 = 2131231684;

	public static final int RES_7F080464 = 2131231844;

	/**
	 * 0x0650 is 1616, so 2131230720 + 1616 = 2131232336. Fields declared later may hold smaller
	 * ids than this one, because the rows of declarations interleave several id ranges.
	 */
	public static final int RES_7F080650 = 2131232336;

	public static final int RES_7F08022A = 2131231274;

	public static final int RES_7F0802E4 = 2131231460;

	public static final int RES_7F08034F = 2131231567;

	public static final int RES_7F0803C5 = 2131231685;

	public static final int RES_7F08046B = 2131231851;

	public static final int RES_7F080651 = 2131232337;

	public static final int RES_7F080236 = 2131231286;

	public static final int RES_7F0802E5 = 2131231461;

	public static final int RES_7F080351 = 2131231569;

	public static final int RES_7F0803CF = 2131231695;

	public static final int RES_7F080476 = 2131231862;

	public static final int RES_7F080652 = 2131232338;

	public static final int RES_7F080237 = 2131231287;

	public static final int RES_7F0802E6 = 2131231462;

	/**
	 * 0x0352 is 850, giving 2131231570. Because it is static final with a constant initializer,
	 * this field can serve as a switch case label, as can the others. If two fields ever shared a
	 * value, a switch that used both would fail to compile with duplicate labels.
	 */
	public static final int RES_7F080352 = 2131231570;

	public static final int RES_7F0803D0 = 2131231696;

	public static final int RES_7F080477 = 2131231863;

	public static final int RES_7F080653 = 2131232339;

	public static final int RES_7F080238 = 2131231288;

	public static final int RES_7F0802E7 = 2131231463;

	public static final int RES_7F080353 = 2131231571;

	public static final int RES_7F0803D6 = 2131231702;

	public static final int RES_7F080478 = 2131231864;

	public static final int RES_7F080654 = 2131232340;

	public static final int RES_7F080239 = 2131231289;

	public static final int RES_7F0802E8 = 2131231464;

	public static final int RES_7F080354 = 2131231572;

	public static final int RES_7F0803D7 = 2131231703;

	/**
	 * 0x048B is 1163, so the value is 2131230720 + 1163 = 2131231883. A change to it takes effect
	 * only in classes that are recompiled, since the compiler has already inlined the old number
	 * into them.
	 */
	public static final int RES_7F08048B = 2131231883;

	public static final int RES_7F080655 = 2131232341;

	public static final int RES_7F08023E = 2131231294;

	public static final int RES_7F0802E9 = 2131231465;

	public static final int RES_7F080355 = 2131231573;

	public static final int RES_7F0803D8 = 2131231704;

	public static final int RES_7F08049B = 2131231899;

	public static final int RES_7F080656 = 2131232342;

	/**
	 * 0x0240 is 576, and 2131230720 + 576 = 2131231296. Only the low 16 bits vary between fields,
	 * so comparing two ids by the last four hex digits of their names gives the same order as
	 * comparing the ints.
	 */
	public static final int RES_7F080240 = 2131231296;

	public static final int RES_7F0802EA = 2131231466;

	public static final int RES_7F080356 = 2131231574;

	public static final int RES_7F0803DC = 2131231708;

	public static final int RES_7F0804AA = 2131231914;

	public static final int RES_7F080658 = 2131232344;

	public static final int RES_7F08024E = 2131231310;

	public static final int RES_7F0802EB = 2131231467;

	public static final int RES_7F080357 = 2131231575;

	public static final int RES_7F0803E9 = 2131231721;

	public static final int RES_7F0804B0 = 2131231920;

	/**
	 * 0x0663 is 1635, giving 2131232355. A mistyped digit in a value would still compile, and the
	 * field would then refer to whatever resource the build assigned that id, or to none.
	 */
	public static final int RES_7F080663 = 2131232355;

	public static final int RES_7F08024F = 2131231311;

	public static final int RES_7F0802EC = 2131231468;

	public static final int RES_7F08035A = 2131231578;

	public static final int RES_7F0803EA = 2131231722;

	public static final int RES_7F0804B4 = 2131231924;

	public static final int RES_7F08066A = 2131232362;

	public static final int RES_7F080256 = 2131231318;

	public static final int RES_7F0802ED = 2131231469;

	public static final int RES_7F080360 = 2131231584;

	public static final int RES_7F0803ED = 2131231725;

	public static final int RES_7F0804B5 = 2131231925;

	public static final int RES_7F080674 = 2131232372;

	public static final int RES_7F080258 = 2131231320;

	public static final int RES_7F0802EE = 2131231470;

	public static final int RES_7F080361 = 2131231585;

	public static final int RES_7F0803EF = 2131231727;

	public static final int RES_7F0804B6 = 2131231926;

	public static final int RES_7F080679 = 2131232377;

	public static final int RES_7F08025D = 2131231325;

	public static final int RES_7F0802EF = 2131231471;

	public static final int RES_7F080362 = 2131231586;

	public static final int RES_7F0803F8 = 2131231736;

	public static final int RES_7F0804B7 = 2131231927;

	/**
	 * 0x06AA is 1706, so the value is 2131232426. The next two fields in this column, RES_7F0806AB
	 * and RES_7F0806AC, continue at 2131232427 and 2131232428.
	 */
	public static final int RES_7F0806AA = 2131232426;

	public static final int RES_7F08025F = 2131231327;

	public static final int RES_7F0802F0 = 2131231472;

	public static final int RES_7F080363 = 2131231587;

	public static final int RES_7F0803FB = 2131231739;

	public static final int RES_7F0804BE = 2131231934;

	public static final int RES_7F0806AB = 2131232427;

	public static final int RES_7F080263 = 2131231331;

	public static final int RES_7F0802F1 = 2131231473;

	public static final int RES_7F080364 = 2131231588;

	public static final int RES_7F080406 = 2131231750;

	public static final int RES_7F0804BF = 2131231935;

	public static final int RES_7F0806AC = 2131232428;

	public static final int RES_7F080265 = 2131231333;

	public static final int RES_7F0802F2 = 2131231474;

	/**
	 * 0x036D is 877, giving 2131231597. Fields inherited from R.drawable can also be read as
	 * ResourceIds.name. A field here with the same name as one there would hide it for any code
	 * that goes through this class.
	 */
	public static final int RES_7F08036D = 2131231597;

	public static final int RES_7F080407 = 2131231751;

	public static final int RES_7F0804D2 = 2131231954;

	public static final int RES_7F0806AE = 2131232430;

	public static final int RES_7F080267 = 2131231335;

	public static final int RES_7F0802F3 = 2131231475;

	public static final int RES_7F080371 = 2131231601;

	public static final int RES_7F080408 = 2131231752;

	public static final int RES_7F0804D8 = 2131231960;

	public static final int RES_7F0806AF = 2131232431;

	public static final int RES_7F080275 = 2131231349;

	public static final int RES_7F0802F4 = 2131231476;

	public static final int RES_7F080372 = 2131231602;

	public static final int RES_7F080409 = 2131231753;

	public static final int RES_7F0804D9 = 2131231961;

	public static final int RES_7F0806B1 = 2131232433;

	public static final int RES_7F080277 = 2131231351;

	public static final int RES_7F0802F5 = 2131231477;

	public static final int RES_7F080373 = 2131231603;

	public static final int RES_7F08040A = 2131231754;

	public static final int RES_7F0804DA = 2131231962;

	public static final int RES_7F0806B2 = 2131232434;

	public static final int RES_7F080278 = 2131231352;

	public static final int RES_7F0802F6 = 2131231478;

	public static final int RES_7F080374 = 2131231604;

	public static final int RES_7F08040B = 2131231755;

	public static final int RES_7F0804DC = 2131231964;

	public static final int RES_7F0806B3 = 2131232435;

	/**
	 * This field holds the smallest id in the class: 0x00F4 is 244, so 2131230720 + 244 =
	 * 2131230964.
	 */
	public static final int RES_7F0800F4 = 2131230964;

	public static final int RES_7F080280 = 2131231360;

	public static final int RES_7F0802F7 = 2131231479;

	public static final int RES_7F080375 = 2131231605;

	public static final int RES_7F08040C = 2131231756;

	public static final int RES_7F0804E2 = 2131231970;

	public static final int RES_7F0806B4 = 2131232436;

	/**
	 * 0x0107 is 263, giving 2131230983. The leading zero of the low half is kept in the name, so
	 * every name carries all eight hex digits.
	 */
	public static final int RES_7F080107 = 2131230983;

	public static final int RES_7F080281 = 2131231361;

	public static final int RES_7F0802F8 = 2131231480;

	public static final int RES_7F080378 = 2131231608;

	public static final int RES_7F080411 = 2131231761;

	public static final int RES_7F0804E3 = 2131231971;

	/**
	 * This field holds the largest id in the class: 0x06CA is 1738, and 2131230720 + 1738 =
	 * 2131232458. All values therefore fall between 2131230964 and this one.
	 */
	public static final int RES_7F0806CA = 2131232458;

	public static final int RES_7F08010A = 2131230986;

	public static final int RES_7F08028A = 2131231370;

	public static final int RES_7F0802F9 = 2131231481;

	public static final int RES_7F080379 = 2131231609;

	public static final int RES_7F080412 = 2131231762;

	public static final int RES_7F0804E4 = 2131231972;

	public static final int RES_7F080116 = 2131230998;

	public static final int RES_7F080290 = 2131231376;

	public static final int RES_7F0802FA = 2131231482;

	public static final int RES_7F080389 = 2131231625;

	public static final int RES_7F080414 = 2131231764;

	public static final int RES_7F0804E7 = 2131231975;

	public static final int RES_7F080117 = 2131230999;

	public static final int RES_7F080291 = 2131231377;

	public static final int RES_7F0802FB = 2131231483;

	public static final int RES_7F08038A = 2131231626;

	public static final int RES_7F080415 = 2131231765;

	public static final int RES_7F0804E9 = 2131231977;

	public static final int RES_7F080118 = 2131231000;

	public static final int RES_7F080294 = 2131231380;

	public static final int RES_7F0802FC = 2131231484;

	/**
	 * 0x038E is 910, giving 2131231630. That lies between RES_7F080389 (2131231625) and
	 * RES_7F080391 (2131231633), which are declared on either side of it in this column.
	 */
	public static final int RES_7F08038E = 2131231630;

	public static final int RES_7F080416 = 2131231766;

	public static final int RES_7F0804EC = 2131231980;

	public static final int RES_7F080119 = 2131231001;

	public static final int RES_7F08029E = 2131231390;

	public static final int RES_7F0802FD = 2131231485;

	public static final int RES_7F080391 = 2131231633;

	public static final int RES_7F080417 = 2131231767;

	public static final int RES_7F0804EE = 2131231982;

	public static final int RES_7F08011A = 2131231002;

	public static final int RES_7F0802A2 = 2131231394;

	public static final int RES_7F0802FE = 2131231486;

	public static final int RES_7F080394 = 2131231636;

	public static final int RES_7F080418 = 2131231768;

	/**
	 * 0x050D is 1293, giving 2131232013. The class is abstract, so it cannot itself be
	 * instantiated, and its fields are reached statically.
	 */
	public static final int RES_7F08050D = 2131232013;

	public static final int RES_7F08012D = 2131231021;

	public static final int RES_7F0802A4 = 2131231396;

	public static final int RES_7F0802FF = 2131231487;

	public static final int RES_7F080395 = 2131231637;

	public static final int RES_7F080419 = 2131231769;

	public static final int RES_7F08050E = 2131232014;

	public static final int RES_7F08013A = 2131231034;

	public static final int RES_7F0802A7 = 2131231399;

	public static final int RES_7F080300 = 2131231488;

	public static final int RES_7F080397 = 2131231639;

	public static final int RES_7F08041A = 2131231770;

	public static final int RES_7F08050F = 2131232015;

	public static final int RES_7F08013C = 2131231036;

	public static final int RES_7F0802AC = 2131231404;

	public static final int RES_7F080303 = 2131231491;

	public static final int RES_7F08039F = 2131231647;

	public static final int RES_7F08041B = 2131231771;

	/**
	 * 0x05CD is 1485, so 2131230720 + 1485 = 2131232205. Code that passes this value to the
	 * Android Resources API gets whichever resource the build gave this id.
	 */
	public static final int RES_7F0805CD = 2131232205;

	public static final int RES_7F08013D = 2131231037;

	public static final int RES_7F0802B0 = 2131231408;

	public static final int RES_7F08030F = 2131231503;

	public static final int RES_7F0803A1 = 2131231649;

	public static final int RES_7F08041C = 2131231772;

	public static final int RES_7F0805DA = 2131232218;

	public static final int RES_7F08013E = 2131231038;

	public static final int RES_7F0802B1 = 2131231409;

	public static final int RES_7F080315 = 2131231509;

	public static final int RES_7F0803A2 = 2131231650;

	public static final int RES_7F08041D = 2131231773;

	public static final int RES_7F0805E0 = 2131232224;

	public static final int RES_7F080140 = 2131231040;

	public static final int RES_7F0802B5 = 2131231413;

	public static final int RES_7F080319 = 2131231513;

	public static final int RES_7F0803A3 = 2131231651;

	public static final int RES_7F080421 = 2131231777;

	public static final int RES_7F0805E6 = 2131232230;

	public static final int RES_7F08014D = 2131231053;

	public static final int RES_7F0802B6 = 2131231414;

	public static final int RES_7F08031A = 2131231514;

	public static final int RES_7F0803A4 = 2131231652;

	public static final int RES_7F08042B = 2131231787;

	/**
	 * 0x05EB is 1515, giving 2131232235. Writing the value as the hex literal 0x7F0805EB would
	 * produce the same int, so either form matches the name.
	 */
	public static final int RES_7F0805EB = 2131232235;

	public static final int RES_7F08014E = 2131231054;

	public static final int RES_7F0802B8 = 2131231416;

	public static final int RES_7F080325 = 2131231525;

	public static final int RES_7F0803A5 = 2131231653;

	public static final int RES_7F080433 = 2131231795;

	public static final int RES_7F0805F2 = 2131232242;

	public static final int RES_7F08014F = 2131231055;

	public static final int RES_7F0802B9 = 2131231417;

	public static final int RES_7F080326 = 2131231526;

	public static final int RES_7F0803A6 = 2131231654;

	public static final int RES_7F080434 = 2131231796;

	public static final int RES_7F0805F3 = 2131232243;

	public static final int RES_7F080152 = 2131231058;

	public static final int RES_7F0802C0 = 2131231424;

	public static final int RES_7F080329 = 2131231529;

	public static final int RES_7F0803A7 = 2131231655;

	public static final int RES_7F080435 = 2131231797;

	public static final int RES_7F0805F5 = 2131232245;

	public static final int RES_7F080158 = 2131231064;

	public static final int RES_7F0802C4 = 2131231428;

	/**
	 * 0x032A is 810, so the value is 2131231530. Adding 0x10000 to any of these values would move
	 * it into the next type byte, 0x7F09, so the offset from 2131230720 has to stay under 65536.
	 */
	public static final int RES_7F08032A = 2131231530;

	public static final int RES_7F0803A8 = 2131231656;

	public static final int RES_7F080440 = 2131231808;

	public static final int RES_7F0805FC = 2131232252;

	public static final int RES_7F080159 = 2131231065;

	public static final int RES_7F0802C5 = 2131231429;

	public static final int RES_7F08032E = 2131231534;

	public static final int RES_7F0803A9 = 2131231657;

	public static final int RES_7F080442 = 2131231810;

	public static final int RES_7F080600 = 2131232256;

	public static final int RES_7F08015A = 2131231066;

	public static final int RES_7F0802CC = 2131231436;

	public static final int RES_7F080330 = 2131231536;

	public static final int RES_7F0803AA = 2131231658;

	public static final int RES_7F080448 = 2131231816;

	/**
	 * 0x0609 is 1545, giving 2131232265. Hex digits A to F are upper case in the names, so the
	 * next field in this column is RES_7F08060A, not RES_7F08060a.
	 */
	public static final int RES_7F080609 = 2131232265;

	public static final int RES_7F080163 = 2131231075;

	public static final int RES_7F0802CD = 2131231437;

	public static final int RES_7F080332 = 2131231538;

	public static final int RES_7F0803AB = 2131231659;

	public static final int RES_7F080454 = 2131231828;

	public static final int RES_7F08060A = 2131232266;

	public static final int RES_7F08016B = 2131231083;

	public static final int RES_7F0802D9 = 2131231449;

	public static final int RES_7F080337 = 2131231543;

	public static final int RES_7F0803AC = 2131231660;

	public static final int RES_7F080456 = 2131231830;

	public static final int RES_7F08060B = 2131232267;

	/**
	 * 0x0190 is 400, giving 2131231120. That is 32 below RES_7F0801B0's 2131231152, since 0x1B0 −
	 * 0x190 = 0x20 = 32.
	 */
	public static final int RES_7F080190 = 2131231120;

	public static final int RES_7F0802DA = 2131231450;

	public static final int RES_7F080339 = 2131231545;

	public static final int RES_7F0803AD = 2131231661;

	public static final int RES_7F080458 = 2131231832;

	public static final int RES_7F08060D = 2131232269;

	/**
	 * 0x01B0 is 432, giving 2131231152, which is five below RES_7F0801B5.
	 */
	public static final int RES_7F0801B0 = 2131231152;

	public static final int RES_7F0802DB = 2131231451;

	public static final int RES_7F08033A = 2131231546;

	public static final int RES_7F0803AE = 2131231662;

	public static final int RES_7F080459 = 2131231833;

	public static final int RES_7F08060E = 2131232270;

	public static final int RES_7F0801B2 = 2131231154;

	public static final int RES_7F0802DC = 2131231452;

	public static final int RES_7F08033B = 2131231547;

	public static final int RES_7F0803B0 = 2131231664;

	public static final int RES_7F08045A = 2131231834;

	/**
	 * This is the last declared field: 0x061A is 1562, and 2131230720 + 1562 = 2131232282. New ids
	 * can go anywhere in the class, as long as each name and value agree.
	 */
	public static final int RES_7F08061A = 2131232282;
}
