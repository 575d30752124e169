/*
 * Defines numeric field identifiers as Integer constants and keeps two registries. The first is a
 * reflective map from each public static final Integer constant's value to a field name, filled
 * once at class load. The second maps a number to its MarketDataField instance and is filled by
 * every constructor call. fromTag looks up an instance by number and, on a miss, creates and
 * registers one, so callers such as ListenerRegistry get one object per number. Many constants are
 * aliases that share a number, so anything keyed by number treats them as a single field.
 */
package app.impact.icons;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import utils.CommonUtils2;

/**
 * Each instance is an IntLabeledValue whose value is the tag number and whose label is its name.
 * instanceId gives each instance a serial number taken from instanceCount.
 */
public class MarketDataField extends IntLabeledValue {
	
	/**
	 * Raw tag numbers. The aliases and named fields below assign these same Integer objects, so
	 * comparing an alias with its source by equals or by identity gives the same answer.
	 */
	public static final Integer tag0 = 0;
	public static final Integer tag1 = 1;
	public static final Integer tag2 = 2;
	public static final Integer tag3 = 3;
	public static final Integer tag4 = 4;
	public static final Integer tag5 = 5;
	public static final Integer tag6 = 6;
	public static final Integer tag7 = 7;
	public static final Integer tag464 = 464;
	public static final Integer tag8 = 8;
	public static final Integer tag9 = 9;
	public static final Integer tag10 = 10;
	public static final Integer tag11 = 11;
	public static final Integer tag12 = 12;
	public static final Integer tag14 = 14;
	public static final Integer tag15 = 15;
	public static final Integer tag16 = 16;
	public static final Integer tag17 = 17;
	public static final Integer tag18 = 18;
	public static final Integer tag19 = 19;
	public static final Integer tag20 = 20;
	/**
	 * An alias must stay below the constant it copies. Static fields initialize in text order, and
	 * Java rejects a simple-name forward reference in an initializer.
	 */
	public static final Integer tag0Alias = tag0;
	public static final Integer tag23 = 23;
	public static final Integer tag27 = 27;
	public static final Integer tag28 = 28;
	public static final Integer tag29 = 29;
	public static final Integer tag30 = 30;
	public static final Integer tag31 = 31;
	public static final Integer tag32 = 32;
	public static final Integer tag33 = 33;
	public static final Integer tag34 = 34;
	public static final Integer tag35 = 35;
	public static final Integer tag36 = 36;
	public static final Integer tag37 = 37;
	public static final Integer tag38 = 38;
	public static final Integer tag39 = 39;
	public static final Integer tag40 = 40;
	public static final Integer tag41 = 41;
	public static final Integer tag42 = 42;
	public static final Integer tag43 = 43;
	public static final Integer tag44 = 44;
	public static final Integer tag45 = 45;
	public static final Integer tag46 = 46;
	public static final Integer tag47 = 47;
	public static final Integer tag48 = 48;
	public static final Integer tag49 = 49;
	public static final Integer tag50 = 50;
	public static final Integer tag51 = 51;
	public static final Integer tag53 = 53;
	public static final Integer tag54 = 54;
	public static final Integer tag56 = 56;
	public static final Integer tag57 = 57;
	public static final Integer tag58 = 58;
	public static final Integer tag59 = 59;
	public static final Integer tag60 = 60;
	public static final Integer tag64 = 64;
	public static final Integer tag65 = 65;
	public static final Integer tag66 = 66;
	public static final Integer tag67 = 67;
	public static final Integer tag68 = 68;
	public static final Integer tag69 = 69;
	public static final Integer tag70 = 70;
	public static final Integer tag71 = 71;
	public static final Integer tag72 = 72;
	public static final Integer tag73 = 73;
	public static final Integer tag74 = 74;
	public static final Integer tag76 = 76;
	public static final Integer tag77 = 77;
	public static final Integer tag78 = 78;
	public static final Integer tag79 = 79;
	public static final Integer tag80 = 80;
	public static final Integer tag81 = 81;
	public static final Integer tag82 = 82;
	public static final Integer tag83 = 83;
	public static final Integer tag84 = 84;
	public static final Integer tag85 = 85;
	public static final Integer tag86 = 86;
	public static final Integer tag87 = 87;
	public static final Integer tag88 = 88;
	public static final Integer tag89 = 89;
	public static final Integer tag90 = 90;
	public static final Integer tag91 = 91;
	public static final Integer tag93 = 93;
	public static final Integer tag94 = 94;
	public static final Integer tag95 = 95;
	public static final Integer tag96 = 96;
	public static final Integer tag97 = 97;
	public static final Integer tag99 = 99;
	public static final Integer tag618 = 618;
	public static final Integer tag98 = 98;
	public static final Integer tag100 = 100;
	public static final Integer tag102 = 102;
	public static final Integer tag103 = 103;
	public static final Integer tag135 = 135;
	public static final Integer tag157 = 157;
	public static final Integer tag158 = 158;
	public static final Integer tag160 = 160;
	public static final Integer tag161 = 161;
	public static final Integer tag163 = 163;
	public static final Integer tag164 = 164;
	public static final Integer tag162 = 162;
	public static final Integer tag165 = 165;
	public static final Integer tag166 = 166;
	public static final Integer tag167 = 167;
	public static final Integer tag168 = 168;
	public static final Integer tag169 = 169;
	public static final Integer tag170 = 170;
	public static final Integer tag171 = 171;
	public static final Integer tag172 = 172;
	public static final Integer tag173 = 173;
	public static final Integer tag175 = 175;
	public static final Integer tag177 = 177;
	public static final Integer tag181 = 181;
	public static final Integer tag182 = 182;
	public static final Integer tag183 = 183;
	public static final Integer tag184 = 184;
	public static final Integer tag185 = 185;
	public static final Integer tag180 = 180;
	public static final Integer tag186 = 186;
	public static final Integer tag224 = 224;
	public static final Integer tag228 = 228;
	public static final Integer tag230 = 230;
	public static final Integer tag231 = 231;
	public static final Integer tag249 = 249;
	public static final Integer tag253 = 253;
	public static final Integer tag280 = 280;
	public static final Integer tag424 = 424;
	public static final Integer tag426 = 426;
	public static final Integer tag432 = 432;
	public static final Integer tag437 = 437;
	public static final Integer tag447 = 447;
	public static final Integer tag448 = 448;
	public static final Integer tag450 = 450;
	public static final Integer tag451 = 451;
	public static final Integer tag452 = 452;
	public static final Integer tag453 = 453;
	public static final Integer tag455 = 455;
	public static final Integer tag456 = 456;
	public static final Integer tag465 = 465;
	public static final Integer tag469 = 469;
	public static final Integer tag470 = 470;
	public static final Integer tag471 = 471;
	public static final Integer tag472 = 472;
	public static final Integer tag473 = 473;
	public static final Integer tag474 = 474;
	public static final Integer tag475 = 475;
	public static final Integer tag476 = 476;
	public static final Integer tag477 = 477;
	public static final Integer tag478 = 478;
	public static final Integer tag101 = 101;
	public static final Integer tag617 = 617;
	public static final Integer tag650 = 650;
	public static final Integer tag479 = 479;
	public static final Integer tag480 = 480;
	public static final Integer tag466 = 466;
	public static final Integer tag467 = 467;
	public static final Integer tag468 = 468;
	public static final Integer tag561 = 561;
	public static final Integer tag562 = 562;
	public static final Integer tag563 = 563;
	public static final Integer tag564 = 564;
	public static final Integer tag566 = 566;
	public static final Integer tag567 = 567;
	public static final Integer tag568 = 568;
	public static final Integer tag569 = 569;
	public static final Integer tag570 = 570;
	public static final Integer tag572 = 572;
	public static final Integer tag573 = 573;
	public static final Integer tag575 = 575;
	public static final Integer tag576 = 576;
	public static final Integer tag577 = 577;
	public static final Integer tag579 = 579;
	public static final Integer tag578 = 578;
	public static final Integer tag580 = 580;
	public static final Integer tag586 = 586;
	public static final Integer tag589 = 589;
	public static final Integer tag590 = 590;
	public static final Integer tag591 = 591;
	public static final Integer tag602 = 602;
	public static final Integer tag615 = 615;
	public static final Integer tag616 = 616;
	public static final Integer tag619 = 619;
	public static final Integer tag565 = 565;
	public static final Integer tag660 = 660;
	public static final Integer tag661 = 661;
	public static final Integer tag662 = 662;
	public static final Integer tag663 = 663;
	public static final Integer tag664 = 664;
	public static final Integer tag665 = 665;
	public static final Integer tag666 = 666;
	public static final Integer tag667 = 667;
	public static final Integer tag668 = 668;
	public static final Integer tag669 = 669;
	public static final Integer tag670 = 670;
	public static final Integer tag671 = 671;
	public static final Integer tag672 = 672;
	public static final Integer tag677 = 677;
	public static final Integer tag673 = 673;
	public static final Integer tag674 = 674;
	public static final Integer tag675 = 675;
	public static final Integer tag676 = 676;
	public static final Integer tag682 = 682;
	public static final Integer tag683 = 683;
	public static final Integer tag684 = 684;
	public static final Integer tag685 = 685;
	public static final Integer tag686 = 686;
	public static final Integer tag687 = 687;
	public static final Integer tag688 = 688;
	public static final Integer tag689 = 689;
	public static final Integer tag694 = 694;
	public static final Integer tag695 = 695;
	public static final Integer tag696 = 696;
	public static final Integer tag698 = 698;
	public static final Integer tag699 = 699;
	public static final Integer tag700 = 700;
	public static final Integer tag701 = 701;
	public static final Integer tag702 = 702;
	public static final Integer tag703 = 703;

	/*
	 * Named fields. A name stands for the number of the value it is read as: the tags above, the
	 * quote and position numbers that control.Record reads (11 to 95, 471, and its own 9001 up),
	 * and the dictionary numbers of app.xml.tags.AlertFieldIds (10001 up, written here as numbers:
	 * that class reads this one while it loads). Fields that neither reads have this client's own
	 * numbers from 9601 up. Several names may stand for one number.
	 */
	public static final Integer top0 = tag0;
	/**
	 * The top and Tag_ names copy raw tags, so each one adds another name for a number that
	 * namesByTag already holds. Which name nameOf reports for that number depends on reflection
	 * order.
	 */
	public static final Integer top2 = tag2;
	public static final Integer top14 = tag14;
	public static final Integer top18 = tag18;
	public static final Integer top19 = tag19;
	public static final Integer top46 = tag46;
	public static final Integer top48 = tag48;
	public static final Integer top50 = tag50;
	public static final Integer top93 = tag93;
	public static final Integer top100 = tag100;
	public static final Integer top135 = tag135;
	public static final Integer top424 = tag424;
	public static final Integer top426 = tag426;
	public static final Integer top447 = tag447;
	public static final Integer top478 = tag478;
	public static final Integer top565 = tag565;
	public static final Integer top578 = tag578;
	public static final Integer top579 = tag579;
	public static final Integer top617 = tag617;
	public static final Integer top694 = tag694;
	public static final Integer Tag_5 = tag5;
	public static final Integer Tag_6 = tag6;
	public static final Integer Tag_10 = tag10;
	public static final Integer Tag_14 = tag14;
	public static final Integer Tag_15 = tag15;
	public static final Integer Tag_16 = tag16;
	public static final Integer Tag_17 = tag17;
	public static final Integer Tag_18 = tag18;
	public static final Integer Tag_45 = tag45;
	public static final Integer Tag_51 = tag51;
	public static final Integer Tag_478 = tag478;
	public static final Integer Tag_565 = tag565;
	public static final Integer Tag_573 = tag573;
	public static final Integer Tag_586 = tag586;
	public static final Integer Tag_670 = tag670;
	public static final Integer Tag_671 = tag671;
	public static final Integer Tag_672 = tag672;
	public static final Integer Tag_673 = tag673;
	public static final Integer Tag_674 = tag674;
	public static final Integer Tag_677 = tag677;
	/**
	 * tag0 now has three more names, tag0Alias, top0 and tag0Order, all equal to 0, so any of them
	 * registers and looks up the same field.
	 */
	public static final Integer tag0Order = tag0;

	// contract
	public static final Integer COMPANY_NAME = tag17;
	/**
	 * SYMBOL, top18 and Tag_18 all equal 18, which is one of the four numbers
	 * ListenerRegistry.register adds when a provider's defaults contain -1.
	 */
	public static final Integer SYMBOL = tag18;
	public static final Integer LISTING_EXCHANGE = tag19;
	public static final Integer DESCRIPTION = tag480;
	public static final Integer REAL_EXPIRATION_DATE = tag478;
	/**
	 * A name given a literal here gets its own Integer object, and the aliases that assign it
	 * share that object.
	 */
	public static final Integer SEC_TYPE = 10524;
	public static final Integer CURRENCY = 10126;
	/**
	 * CASH_CURRENCY is CURRENCY itself, so a map or listener registry keyed by number cannot tell
	 * the two apart.
	 */
	public static final Integer CASH_CURRENCY = CURRENCY;
	public static final Integer LOCAL_SYMBOL = 10314;
	public static final Integer EXCHANGE = 10181;
	public static final Integer CONTRACT_MONTH = 10112;
	public static final Integer TRADING_CLASS1 = 10647;
	public static final Integer STRIKE = 10594;
	/**
	 * Four names share STRIKE's number, so registering a listener under any one of them is a
	 * single registration.
	 */
	public static final Integer STRIKE_3 = STRIKE;
	public static final Integer STRIKE_PRICE = STRIKE;
	public static final Integer FD_OPTION_EXERCISE_PRICE = STRIKE;
	public static final Integer RIGHT = 10512;
	public static final Integer OPTION_RIGHT = RIGHT;
	public static final Integer EXPIRATION = 10198;
	/**
	 * EXPIRATION, EXPIRY_2, EXPIRATION_DATE and OPTION_EXERCISE_EXPIRATION are one number, and all
	 * four compete for its single namesByTag entry.
	 */
	public static final Integer EXPIRY_2 = EXPIRATION;
	public static final Integer EXPIRATION_DATE = EXPIRATION;
	public static final Integer OPTION_EXERCISE_EXPIRATION = EXPIRATION;
	public static final Integer CONTRACT_DESCRIPTION = 10106;
	public static final Integer SYMBOL_DESC = CONTRACT_DESCRIPTION;
	public static final Integer CONTRACT_DESCRIPTION_1 = 10107;
	public static final Integer CONTRACT_DESCRIPTION_2 = 10108;
	public static final Integer CONTRACT_DESCRIPTION_4 = 10109;
	public static final Integer CONTRACT_ID_2 = 10111;
	/**
	 * CONTRACT_ID_2 through CONTRACT_ID_5 share one number.
	 */
	public static final Integer CONTRACT_ID_3 = CONTRACT_ID_2;
	public static final Integer CONTRACT_ID_4 = CONTRACT_ID_2;
	public static final Integer CONTRACT_ID_5 = CONTRACT_ID_2;
	public static final Integer INSTRUMENT_NAME = 10259;
	public static final Integer IS_EVENT_TRADING = 10261;
	public static final Integer SHORTABLE = 10561;
	public static final Integer RECORD_STATUS = 10587;
	public static final Integer CONTRACT_CLARIFICATION = tag471;
	public static final Integer LEG_INFO = 9306;
	public static final Integer newsId = 9332;

	// quote
	public static final Integer BID_PRICE = tag698;
	/**
	 * BID, bid and bidPrice are BID_PRICE. Although they are separate Java fields, they map to one
	 * number, and nameOf reports only one of the four.
	 */
	public static final Integer BID = BID_PRICE;
	public static final Integer bid = BID_PRICE;
	public static final Integer bidPrice = BID_PRICE;
	public static final Integer ASK_PRICE = tag699;
	public static final Integer ASK = ASK_PRICE;
	public static final Integer ask = ASK_PRICE;
	public static final Integer askPrice = ASK_PRICE;
	public static final Integer BID_SIZE = tag700;
	public static final Integer ASK_SIZE = tag701;
	public static final Integer BID_EXCHANGE_NAME = tag702;
	public static final Integer ASK_EXCHANGE_NAME = tag703;
	public static final Integer EC_YES_ASK_PRICE = tag664;
	public static final Integer EC_NO_ASK_PRICE = tag668;
	public static final Integer MARKET_VALUE = tag11;
	public static final Integer avgVolume = tag30;
	public static final Integer OPEN = tag43;
	public static final Integer open = OPEN;
	public static final Integer CALENDAR_DAYS_TO_LTD = tag60;
	public static final Integer TIME_VALUE_PCT = tag95;
	/**
	 * LAST, LAST_PRICE, last and lastPrice share one number, as do the change, close, high and low
	 * groups below.
	 */
	public static final Integer LAST = 10722;
	public static final Integer LAST_PRICE = LAST;
	public static final Integer last = LAST;
	public static final Integer lastPrice = LAST;
	public static final Integer LAST_SIZE = 10723;
	public static final Integer CHANGE = 10716;
	public static final Integer CHANGE_PRICE = CHANGE;
	public static final Integer change = CHANGE;
	public static final Integer CHANGE_PERCENT = 10717;
	public static final Integer CHANGE_PRECENT = CHANGE_PERCENT;
	public static final Integer changePercent = CHANGE_PERCENT;
	public static final Integer CLOSE = 10718;
	public static final Integer CLOSE_PRICE = CLOSE;
	public static final Integer closePrice = CLOSE;
	public static final Integer prevClose = CLOSE;
	public static final Integer HIGH = 10720;
	public static final Integer DAY_HIGH = HIGH;
	public static final Integer high = HIGH;
	public static final Integer LOW = 10724;
	public static final Integer DAY_LOW = LOW;
	public static final Integer low = LOW;
	public static final Integer VOLUME = 10728;
	public static final Integer volume = VOLUME;
	public static final Integer EVENT_CTRL_MID_POINT = 9001;
	public static final Integer HIGH_52_WEEKS = 9003;
	public static final Integer high52Week = HIGH_52_WEEKS;
	public static final Integer LOW_52_WEEKS = 9004;
	public static final Integer low52Week = LOW_52_WEEKS;
	public static final Integer WEEK_OPEN = 9005;
	public static final Integer OPEN_INTEREST = 9006;
	public static final Integer IMPLIED_VOLATILITY = 9007;
	public static final Integer impliedVolatility = IMPLIED_VOLATILITY;
	public static final Integer IV_CHANGE = 9008;
	public static final Integer ivPercentile = 9009;
	public static final Integer HISTORICAL_VOLATILITY = 9010;
	public static final Integer histVolatility = HISTORICAL_VOLATILITY;
	public static final Integer MARKETCAP = 9011;
	public static final Integer marketCap = MARKETCAP;
	public static final Integer PE = 9012;
	public static final Integer pe = PE;
	public static final Integer eps = 9013;
	public static final Integer DIVIDEND_YIELD = 9014;
	/**
	 * DIVIDEND is an alias of DIVIDEND_YIELD, not a separate number.
	 */
	public static final Integer DIVIDEND = DIVIDEND_YIELD;
	public static final Integer DIVIDEND_AMOUNT = 9015;
	public static final Integer dividendAmount = DIVIDEND_AMOUNT;
	public static final Integer DIVIDEND_DATE = 9016;
	public static final Integer dividendFrequency = 9017;
	public static final Integer LAST_YIELD = 9018;
	public static final Integer FD_BREAK_EVEN_TODAY = 9024;
	public static final Integer FD_BREAK_EVEN_TODAY_MODEL = 9025;
	public static final Integer FD_BREAK_EVEN_EXPIRATION = 9026;
	public static final Integer FD_BREAK_EVEN_EXPIRATION_MODEL = 9027;
	public static final Integer LAST_TICK = 9034;

	// position
	public static final Integer POSITION = 10726;
	public static final Integer AVG_COST = tag12;
	public static final Integer AVERAGE_PRICE = AVG_COST;
	public static final Integer AVG_PRICE_53 = AVG_COST;
	public static final Integer UNREALIZED_PNL = tag47;
	public static final Integer FORMATTED_UNREALIZED_PNL = UNREALIZED_PNL;
	public static final Integer REALIZED_P_L = tag56;
	public static final Integer UNREALIZED_PNL_PCT = tag57;
	public static final Integer UNREALIZED_PNL_PERC = UNREALIZED_PNL_PCT;
	public static final Integer DAILY_PNL = 10135;
	public static final Integer DAILY_PNL_PCT = 9102;
	public static final Integer EXTERNAL_POSITION_HOLDER = 10201;
	public static final Integer OPTION_EXERCISE_SHORT_DESCRIPTION = 9115;
	public static final Integer OPTION_EXERCISE_ZIGZAG = 9116;
	public static final Integer RELATED_POSITIONS_SYMBOL_LIST = 10448;

	// orders and trades
	public static final Integer ACCOUNT_ID_55 = 10004;
	public static final Integer ORDER_ACTION_52 = 10389;
	public static final Integer ORDER_SIDE = ORDER_ACTION_52;
	public static final Integer ORDER_TYPE_1 = 10415;
	public static final Integer LIMIT_PRICE = 10223;
	public static final Integer STOP_PRICE_55 = 10592;
	public static final Integer TRADE_DETAILS_FIELD = 10149;
	public static final Integer EVENT_CTRL_DISPLAY_LABEL = 10166;
	public static final Integer EVENT_CTRL_ORDER_DESC = 10392;

	// this client's own numbers
	public static final Integer AVG_PRICE_IN_USD = 9601;
	public static final Integer STOCK_BASE_FIELD = 9602;
	public static final Integer STOCK_EXTRA_FIELD = 9603;
	public static final Integer HEADER_CHAIN_SYMBOL = 9604;
	public static final Integer EXPANDED_ROW = 9605;
	public static final Integer LAUNCHPAD_QUOTE = 9606;
	public static final Integer FUT_SPREAD_QUOTE = 9607;
	public static final Integer currentNetLiquidationAlias = 9608;
	public static final Integer quoteTag = 9609;
	public static final Integer tagR = 9610;
	public static final Integer tagT = 9611;
	public static final Integer tagV = 9612;
	public static final Integer OPTION_VOLUME_AVERAGE = 9613;

	/**
	 * Built from these fourteen numbers through a helper call, while the two lists below use
	 * Arrays.asList.
	 */
	public static final List optionTags = androidx.camera.core.i_2.a(new Integer[] {
			tag0Alias, tag1, tag2, tag3, tag4, tag5, tag6, tag7, tag8, tag9, tag10, tag11, tag12, tag47});
	/**
	 * Arrays.asList gives a fixed-size list over its array: set works, but add and remove throw
	 * UnsupportedOperationException. The element order is the order written here, not numeric
	 * order.
	 */
	public static final List snapshotTags = java.util.Arrays.asList(new Integer[] {
			tag48, tag14, tag18, tag15, tag16, tag51, tag19, tag478, tag565, tag17});
	/**
	 * Three tags, also in a fixed-size list.
	 */
	public static final List fallbackTags = java.util.Arrays.asList(new Integer[] {
			 tag48, tag162, tag478});

	/**
	 * Maps a number to the most recent MarketDataField constructed for it. The constructor writes
	 * to it and fromTag reads from it.
	 */
	public static final HashMap fieldsByTag = new HashMap();
	/**
	 * Maps a number to one constant name. Only the static block fills it, so nameOf returns null
	 * for the number of a field that fromTag created dynamically.
	 */
	public static final HashMap namesByTag = new HashMap();
	/**
	 * Counts every MarketDataField constructed so far, including the dynamic ones from fromTag.
	 */
	public static int instanceCount = 0;
	/**
	 * Instance initializers run after super(...) and before the constructor body, so the id is set
	 * before this object is put into fieldsByTag.
	 */
	public final int instanceId = nextInstanceId();

	static { // static initializer to populate the names registry.
		Field[] fields = MarketDataField.class.getDeclaredFields();
		for (Field field : fields) {
			// This check drops the maps, the lists, instanceCount and instanceId, since none of
			// them has type Integer.
			if (!field.getType().equals(Integer.class)) {
				continue;
			}
			int modifiers = field.getModifiers();
			// Only public static final fields pass, so field.get(null) with no receiver is valid
			// for each one.
			if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers) ||!Modifier.isFinal(modifiers)) {
				continue;
			}
			try {
				final Integer tagId = (Integer) field.get(null);
				// put overwrites, so for a number shared by several names the last one reached
				// wins. getDeclaredFields returns fields in no particular order, so 10722, for
				// example, can end up named LAST, LAST_PRICE, last or lastPrice.
				namesByTag.put(tagId, field.getName());
			} catch (IllegalAccessException e) {
				// The field is logged and skipped, and its number gets no name entry from it.
				CommonUtils2.logInfo("Can't get value of market data field " + field.getName() + " due IllegalAccessException");
			}
		}
	}

	/**
	 * Registers itself by number, replacing any earlier field with the same number. fromTag relies
	 * on this so that a dynamic field is built once and found on later calls.
	 */
	public MarketDataField(Integer tag, String name) {
		super(tag, name);
		fieldsByTag.put(tag, this);
	}

	/**
	 * Returns the registered field, or builds one labeled dynamic_field_ followed by the number,
	 * which the constructor then stores. Example: fromTag(9999) called twice builds one field
	 * labeled dynamic_field_9999 and returns it both times. A named constant's number also gets a
	 * dynamic_field_ label unless a field was constructed for it earlier; nameOf gives the
	 * constant's name.
	 */
	public static MarketDataField fromTag(Integer tag) {
		MarketDataField result = (MarketDataField) fieldsByTag.get(tag);
		if (result == null) {
			result = new MarketDataField(tag, "dynamic_field_" + tag);
		}
		return result;
	}

	/**
	 * Both sets must be non-null, because getFlags is called on each of them.
	 */
	public static boolean tagsDiffer(FlagSet set1, FlagSet set2) {
		return collectionsDiffer(set1.getFlags(), set2.getFlags());
	}

	/**
	 * Compares membership, not order: [18, 19] against [19, 18] have the same size and each
	 * contains the other, so the result is false. When sizes match, counts are not compared
	 * either: [1, 1, 2] against [1, 2, 2] also gives false.
	 */
	public static boolean collectionsDiffer(Collection c1, Collection c2) {
		final boolean firstEmpty = CommonUtils2.isCollectionEmpty(c1);
		final boolean secondEmpty = CommonUtils2.isCollectionEmpty(c2);
		// Two collections that CommonUtils2.isCollectionEmpty judges empty are treated as the
		// same, and the expression below evaluates to false.
		if (firstEmpty && secondEmpty) {
			return !true;
		}
		// Exactly one empty collection means they differ, and this check keeps that case away from
		// the size comparison below.
		if (firstEmpty ^ secondEmpty) {  // logical XOR
			return true;
		}
		// Different sizes differ without a scan. Equal sizes then need containment in both
		// directions, because one direction alone would let [1, 2] pass against [1, 1].
		if (c1.size() != c2.size()) {
			return true;
		}
		return !(c1.containsAll(c2) && c2.containsAll(c1));
	}

	/**
	 * Boxes the int and looks it up, returning null for a number that no public static final
	 * Integer constant holds.
	 */
	public static String nameOf(int id) {
		return (String) namesByTag.get(id);
	}

	/**
	 * Uses post-increment, so the first field gets 0 and the next gets 1. The instanceId field
	 * initializer calls this method.
	 */
	public int nextInstanceId() {
		int instanceId = instanceCount ++;
		return instanceId;
	}
}
