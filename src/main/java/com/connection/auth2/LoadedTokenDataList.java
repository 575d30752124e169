/*
 * Maps token type to loaded token data, keyed by each token's own getType, so adding a second
 * token of the same type replaces the first. The query helpers group types: the TST check accepts
 * TST_TOKEN or TST_PIN_TOKEN, and the soft check accepts SOFT_TOKEN or ZENITH_KEY. hasUsableToken
 * combines the two checks, and withoutSoftToken returns a filtered copy and leaves this map
 * unchanged.
 */
package com.connection.auth2;

import java.util.HashMap;
import java.util.List;

public class LoadedTokenDataList extends HashMap<XYZSessionTokenType, LoadedTokenData> {
	public LoadedTokenDataList() {}
	public LoadedTokenDataList(LoadedTokenData token) {
		put(token.getType(), token);
	}

	public LoadedTokenDataList(List<LoadedTokenData> tokens) {
		for(LoadedTokenData token : tokens) {
			put(token.getType(), token);
		}
	}

	public LoadedTokenDataList(LoadedTokenDataList tokens) {
		putAll(tokens);
	}

	public boolean hasUsableToken() {
		// Usable means a TST-type entry is present and neither soft-type entry is. For example,
		// {TST_PIN_TOKEN} is usable but {TST_TOKEN, ZENITH_KEY} is not.
		return hasTstToken() && !hasSoftToken();
	}

	public LoadedTokenDataList withoutSoftToken() {
		LoadedTokenDataList list = new LoadedTokenDataList(this);
		// Only SOFT_TOKEN is removed; a ZENITH_KEY entry stays, so hasSoftToken on the copy can
		// still return true.
		list.remove(XYZSessionTokenType.SOFT_TOKEN);
		return list;
	}

	public LoadedTokenData first() {
		// Returns whichever value HashMap iteration yields first, which need not be insertion
		// order, and null when the map is empty.
		for(LoadedTokenData token : values()) {
			return token;
		}

		return null;
	}

	public boolean hasPermToken() {
		return get(XYZSessionTokenType.PERM_TOKEN) != null;
	}

	public boolean hasSoftToken() {
		return getSoftToken() != null;
	}

	public boolean hasTstToken() {
		return get(XYZSessionTokenType.TST_TOKEN) != null || get(XYZSessionTokenType.TST_PIN_TOKEN) != null;
	}

	public LoadedTokenData getPermToken() {
		return get(XYZSessionTokenType.PERM_TOKEN);
	}

	public void addToken(LoadedTokenData token) {
		put(token.getType(), token);
	}
	
	public void removePermToken() {
		remove(XYZSessionTokenType.PERM_TOKEN);
	}

	public LoadedTokenData findByType(final XYZSessionTokenType type) {
		return findMatching(new Comparable() {
			public int compareToken(LoadedTokenData token) {
				// Returns zero only for the identical type and otherwise orders by id, although
				// findMatching only tests for zero.
				return token.getType() == type ? 0 : Integer.compare(token.getType().id(), type.id());
			}

			@Override
			public int compareTo(Object o) {
				LoadedTokenData token = (LoadedTokenData)o;
				return compareToken(token);
			}
		});	
	}

	public LoadedTokenData findMatching(Comparable comparable) {	
		for(LoadedTokenData token : values()) {
			if(comparable.compareTo(token) == 0) {
				return token;
			}
		}

		return null;
	}

	public LoadedTokenData getSoftToken() {
		LoadedTokenData tokenData = get(XYZSessionTokenType.SOFT_TOKEN);
		if(tokenData != null) {
			return tokenData;
		} else {
			tokenData = get(XYZSessionTokenType.ZENITH_KEY);
			return tokenData != null ? tokenData : null;
		}
	}

	public LoadedTokenData getTstToken() {
		LoadedTokenData tokenData = get(XYZSessionTokenType.TST_TOKEN);
		if(tokenData == null) {
			tokenData = get(XYZSessionTokenType.TST_PIN_TOKEN);
		}

		return tokenData;
	}

	@Override
	public String toString() {
		return "LoadedTokenDataList hasTST:" + hasTstToken() + " hasPST:" + hasPermToken() + " hasSt:" + hasSoftToken();
	}
	
	public static enum ReadTokensMode {
		UseCacheTokens,
		ReadTokensFromPersistence;
	}
}
