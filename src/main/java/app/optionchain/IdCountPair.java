/*
 * KeyValuePair holding a chain id as its key and an Integer count as its value. The getters cast
 * the stored values back.
 */
package app.optionchain;

import utils.KeyValuePair;

public class IdCountPair extends KeyValuePair {
    public IdCountPair(String chainId, Integer count) {
        super(chainId, count);
    }

    public String getId() {
        return (String) key;
    }

    public Integer getCount() {
        return (Integer) value;
    }
}
