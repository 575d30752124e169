/*
 * Collects hash strings for four token types and renders them either joined with ';' or as a
 * bracketed comma list. Output order follows the insertion order of tokenTypeNames (soft, perm,
 * TST, zenith key), and types without a stored hash are skipped. A hash can be set directly or
 * computed with TokenHashing from a token's encoded bytes, and both setters ignore types outside
 * the four.
 */
package com.connection.auth2;

import app.logging.StringUtils;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;

public class ShortTokenHashes {
	public final Map tokenHashes = new HashMap();
	/**
	 * The LinkedHashSet fixes the order of output segments. TST_PIN_TOKEN is not among the names,
	 * so its hashes are never stored.
	 */
	public final Set tokenTypeNames = new LinkedHashSet();

	public ShortTokenHashes() {
		this.tokenTypeNames.add(XYZSessionTokenType.SOFT_TOKEN.tokenName());
		this.tokenTypeNames.add(XYZSessionTokenType.PERM_TOKEN.tokenName());
		this.tokenTypeNames.add(XYZSessionTokenType.TST_TOKEN.tokenName());
		this.tokenTypeNames.add(XYZSessionTokenType.ZENITH_KEY.tokenName());
	}

	public static ShortTokenHashes create() {
		return new ShortTokenHashes();
	}

	public final void appendHash(StringJoiner hashes, String tokenName) {
		String hash = (String)this.tokenHashes.get(tokenName);
		if(hash != null) {
			hashes.add(hash);
		}
	}

	public String buildJoinedHashes() {
		StringJoiner joiner = new StringJoiner(";");
		ShortTokenHashes that = this;
		this.tokenTypeNames.forEach( (Consumer<String>) name -> that.appendTokenHash(joiner, name));
		return joiner.toString();
	}

	public final void appendTokenHash(StringJoiner hashes, String tokenName) {
		this.appendHash(hashes, tokenName);
	}

	public final void appendHashSegment(StringBuilder builder, String tokenName) {
		String hash = (String)this.tokenHashes.get(tokenName);
		if(hash != null) {
			// A comma goes only between segments. For example, hashes for soft and TST alone give
			// "[a,b]", and no hashes give "[]".
			if(builder.length() > 0) {
				builder.append(",");
			}
			builder.append(hash);
		}
	}
	
	public ShortTokenHashes setHash(XYZSessionTokenType type, String hash) {
		// A hash failing isNotEmpty is dropped, and any earlier hash for that type is kept.
		if(StringUtils.isNotEmpty(hash) && this.tokenTypeNames.contains(type.tokenName())) {
			this.tokenHashes.put(type.tokenName(), hash);
		}

		return this;
	}
	
	/**
	 * A null token leaves the map unchanged, and the method returns this for chaining either way.
	 */
	public ShortTokenHashes setHashFromToken(XYZSessionToken token) {
		if(token != null) {
			XYZSessionTokenType tokenType = token.getTokenType();
			if(this.tokenTypeNames.contains(tokenType.tokenName())) {
				this.tokenHashes.put(tokenType.tokenName(), TokenHashing.hash(token.getEncodedBytes()));
			}
		}

		return this;
	}
		
	public String buildShortHashes() {
		StringBuilder hashes = new StringBuilder();
		ShortTokenHashes that = this;
		this.tokenTypeNames.forEach( (Consumer<String>) name -> that.appendHashSegment(hashes, name));
		hashes.insert(0, "[");
		hashes.append("]");
		return hashes.toString();
	}
	
	@Override
	public String toString() {
		return "short token hashes: " + this.buildShortHashes();
	}
}
