/*
 * Defines numbered feature flags that add themselves to a shared static set when they are
 * constructed. Each flag tests its bit in a BigInteger mask, or in the auth store's features once
 * those have loaded. toFeatureString names every registered flag that is set in a mask.
 */
package control;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.logging.StringUtils;
import utils.CommonUtils2;

public class FeatureBit {
    /**
     * Holds every constructed flag. Since equals and hashCode use only the bit, a later flag with
     * a bit already present is not added, and the first one stays in the set.
     */
    public static Set registry = new HashSet();

    public final int bit;
    public final String name;

    public FeatureBit(int bit, String name) {
        this.bit = bit;
        this.name = name;

        Iterator it = registry.iterator();
        while (it.hasNext()) {
            FeatureBit featureBit = (FeatureBit) it.next();
            if (StringUtils.isEqual(this, featureBit)) {
                String msg = "Attempt to add duplicate feature bit: " + bit + " name:"
                        + featureBit.getName() + " duplicate:" + name;
                CommonUtils2.logErrorWithCause(msg, new Exception(msg));
            }
        }
        registry.add(this);
    }

    /**
     * HashSet order is unspecified, so names come out in no fixed order. For example, a mask of 5
     * lists the flags for bits 0 and 2.
     */
    public static String toFeatureString(BigInteger bits) {
        StringBuilder sb = new StringBuilder(" On features:\n");
        for (Iterator iter = registry.iterator(); iter.hasNext();) {
            FeatureBit fb = (FeatureBit) iter.next();
            if (fb.isSet(bits)) {
                sb.append(fb.getName()).append("(").append(fb.getBit()).append(");");
            }
        }
        return sb.toString();
    }

    public final boolean isSet(BigInteger bits) {
        return bits.testBit(bit);
    }

    /** Whether the session's features hold this bit; the default while no features arrived. */
    public boolean isAllowed(boolean defaultValue) {
        AllowedFeatures features = Control.getInstance().getAuthStore();
        return features.isFeaturesLoaded() ? features.hasFeature(this) : defaultValue;
    }

    public int getBit() {
        return bit;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof FeatureBit)) {
            return false;
        }

        FeatureBit fb = (FeatureBit) o;
        return StringUtils.isEqual(this.bit, fb.bit);
    }

    @Override
    public int hashCode() {
        // Derived from the bit alone so that equal flags hash alike; for example, bit 3 gives 51.
        int hash = 17 * bit;
        return hash;
    }
}
