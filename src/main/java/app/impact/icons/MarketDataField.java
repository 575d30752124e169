package app.impact.icons;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import utils.CommonUtils2;

/**
 * Market data field identified by an integer tag. Each new instance registers itself in
 * fieldsByTag and replaces any earlier field with the same tag.
 */
public class MarketDataField extends IntLabeledValue {
	
	/**
	 * The static block picks up every public static final Integer field here, and the field name
	 * becomes that tag's name in namesByTag. Declaration order does not matter.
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
	 * Shares the value 0 with tag0, so namesByTag maps 0 to whichever of the two fields reflection
	 * visits last.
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

	public static final List optionTags = androidx.camera.core.i_2.a(new Integer[] {
			tag0Alias, tag1, tag2, tag3, tag4, tag5, tag6, tag7, tag8, tag9, tag10, tag11, tag12, tag47});
	/**
	 * Arrays.asList gives fixed-size lists: add or remove throws UnsupportedOperationException.
	 */
	public static final List snapshotTags = java.util.Arrays.asList(new Integer[] {
			tag48, tag14, tag18, tag15, tag16, tag51, tag19, tag478, tag565, tag17});
	public static final List fallbackTags = java.util.Arrays.asList(new Integer[] {
			 tag48, tag162, tag478});

	/**
	 * Plain maps with no locking. Every constructor writes to fieldsByTag; the static block fills
	 * namesByTag once.
	 */
	public static final HashMap fieldsByTag = new HashMap();
	public static final HashMap namesByTag = new HashMap();
	/**
	 * Counter behind instanceId; the first instance gets 0.
	 */
	public static int instanceCount = 0;
	public final int instanceId = nextInstanceId();

	static { // static initializer to populate the names registry.
		Field[] fields = MarketDataField.class.getDeclaredFields();
		for (Field field : fields) {
			// Only Integer-typed fields count, so the int counter, the lists and the maps are
			// skipped.
			if (!field.getType().equals(Integer.class)) {
				continue;
			}
			int modifiers = field.getModifiers();
			if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers) ||!Modifier.isFinal(modifiers)) {
				continue;
			}
			try {
				// The field is static, so no instance is passed.
				final Integer tagId = (Integer) field.get(null);
				namesByTag.put(tagId, field.getName());
			} catch (IllegalAccessException e) {
				// The failure is only logged, and nameOf then returns null for that tag.
				CommonUtils2.logInfo("Can't get value of market data field " + field.getName() + " due IllegalAccessException");
			}
		}
	}

	/**
	 * Replaces any earlier field registered under the same tag.
	 */
	public MarketDataField(Integer tag, String name) {
		super(tag, name);
		fieldsByTag.put(tag, this);
	}

	/**
	 * An unknown tag gets a new field named after it; for example, 999 becomes
	 * "dynamic_field_999". The constructor registers it, so later calls return that same object.
	 */
	public static MarketDataField fromTag(Integer tag) {
		MarketDataField result = (MarketDataField) fieldsByTag.get(tag);
		if (result == null) {
			result = new MarketDataField(tag, "dynamic_field_" + tag);
		}
		return result;
	}

	/**
	 * A null set throws NullPointerException.
	 */
	public static boolean tagsDiffer(FlagSet set1, FlagSet set2) {
		return collectionsDiffer(set1.getFlags(), set2.getFlags());
	}

	/**
	 * Two empty collections never differ, and one empty with one non-empty always do. Otherwise
	 * the sizes must match and each must contain the other. For example, [1,1,2] and [1,2,2] count
	 * as equal.
	 */
	public static boolean collectionsDiffer(Collection c1, Collection c2) {
		final boolean firstEmpty = CommonUtils2.isCollectionEmpty(c1);
		final boolean secondEmpty = CommonUtils2.isCollectionEmpty(c2);
		if (firstEmpty && secondEmpty) {
			return !true;
		}
		if (firstEmpty ^ secondEmpty) {  // logical XOR
			return true;
		}
		if (c1.size() != c2.size()) {
			return true;
		}
		return !(c1.containsAll(c2) && c2.containsAll(c1));
	}

	/**
	 * An unknown tag returns null.
	 */
	public static String nameOf(int id) {
		return (String) namesByTag.get(id);
	}

	/**
	 * Runs as a field initializer, before the constructor body. Ids start at 0 and go up by one
	 * per instance.
	 */
	public int nextInstanceId() {
		int instanceId = instanceCount ++;
		return instanceId;
	}
}
