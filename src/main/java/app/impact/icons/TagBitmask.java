package app.impact.icons;

import android.util.Base64;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.logging.StringUtils;
import utils.ByteCodec;

/** Tag ids packed into a big integer: tag n is bit n of the value. */
public class TagBitmask {
	/**
	 * -1 has every bit set in two's complement, so ALL marks every tag.
	 */
	public static final BigInteger NEG_ONE = BigInteger.valueOf(-1);

	public static final TagBitmask EMPTY = new TagBitmask(BigInteger.valueOf(0));

	public static final TagBitmask INVALID = new TagBitmask(BigInteger.valueOf(-2));

	public static final TagBitmask ALL = new TagBitmask(NEG_ONE);

	/**
	 * A mask of no tags that is not EMPTY, so it is sent: it asks for no fields, which ends a
	 * subscription.
	 */
	public static final TagBitmask UNSUBSCRIBE = new TagBitmask(BigInteger.valueOf(0));

	/**
	 * The unsubscribe mask of a totals-only portfolio (sent with its account code): like UNSUBSCRIBE it
	 * asks for no fields.
	 */
	public static final TagBitmask TOTALS_UNSUBSCRIBE = new TagBitmask(BigInteger.valueOf(0));

	public final BigInteger value;

	public TagBitmask(BigInteger value) {
		this.value = value;
	}

	public static TagBitmask fromFlags(FlagSet eventPossibility) {
		return fromTags(eventPossibility.getFlags());
	}

	public static TagBitmask fromTags(Collection tags) {
		// Starts below any valid tag. Negative tags are ignored, and if none is left the result is
		// EMPTY.
		int lastTag = -1;
		for (Object anObject : tags) {
			int tagId = (Integer) anObject;
			if (tagId > lastTag) {
				lastTag = tagId;
			}
		}
		if (lastTag < 0) {
			return EMPTY;
		}
		// The extra byte keeps the value non-negative. For example, tag 7 alone gives {0x00, 0x80}
		// = 128, not -128, and tag 20 needs 20/8 = 2 remainder 4, so 3 + 1 = 4 bytes.
		int fraction = lastTag % Byte.SIZE;
		int byteCount = lastTag / Byte.SIZE;
		if (fraction > 0) {
			byteCount += 1; // round up to hold the bits of the last tag
		}
		byte[] bytes = new byte[byteCount+1];
		for (Object anObject : tags) {
			int tagId = (Integer) anObject;
			if (tagId < 0) {
				continue;
			}
			int byteOf = tagId / Byte.SIZE;
			int bitOf = tagId % Byte.SIZE;
			int index = bytes.length-1; // bytes are counted from the end, the first byte keeps the sign

			index -= byteOf;
			bytes[index] |= (1 << bitOf);
		}
		return new TagBitmask(new BigInteger(bytes));
	}

	public static TagBitmask fromBase64(String base64) {
		if (StringUtils.isEmpty(base64)) {
			// Null or empty input gives null, not EMPTY.
			return null;
		}
		return new TagBitmask(new BigInteger(Base64.decode(base64, Base64.NO_WRAP)));
	}

	/**
	 * Walks from the last byte (lowest bits) upward, so tags come out in ascending order. For
	 * example, bytes {0x01, 0x05} give 0, 2, 8.
	 */
	public static List toTags(TagBitmask mask) {
		final List result = new ArrayList();
		final byte[] bytes = mask.toBytes();
		for (int byteIndex = bytes.length-1; byteIndex > -1; byteIndex--) { 
			for (byte bitIndex = 0; bitIndex < Byte.SIZE; bitIndex++) {
				if ((bytes[byteIndex] >> bitIndex & 1) != 1) {
					continue;
				}
				int index = (bytes.length-byteIndex-1) * Byte.SIZE + bitIndex;
				result.add(Integer.valueOf(index));
			}
		}
		return result;
	}

	/**
	 * EMPTY and INVALID are rejected only by identity and ALL by value, so a freshly built mask of
	 * 0 counts as valid.
	 */
	public static boolean isValid(TagBitmask bitmask) {
		return bitmask != null
				&& bitmask != EMPTY
				&& !NEG_ONE.equals(bitmask.value)
				&& bitmask != INVALID;
	}

	public static String toBase64(TagBitmask mask) {
		return encode(mask, true);
	}

	public static String encode(TagBitmask mask, boolean base64) {
		if (!isValid(mask)) {
			// An invalid mask encodes to an empty string.
			return "";
		}
		final byte[] bytes = mask.toBytes();
		final byte[] encoded = base64 ? Base64.encode(bytes, Base64.NO_WRAP) : ByteCodec.encodeBytes(bytes);
		return new String(encoded);
	}

	public boolean isSet(int fieldIndex) {
		// A negative index returns false here, because testBit would throw on it.
		if (fieldIndex < 0 || (value.signum() >= 0 && value.bitLength() < fieldIndex)) {
			return false;
		}
		return value.testBit(fieldIndex);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof TagBitmask)) {
			return false;
		}
		TagBitmask theOther = (TagBitmask) obj;
		return StringUtils.equalsNullSafe(value, theOther.value);
	}

	/**
	 * Minimal big-endian two's complement bytes, with the sign in the first byte.
	 */
	public byte[] toBytes() {
		return value.toByteArray();
	}
}
