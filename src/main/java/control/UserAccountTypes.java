/*
 * Holds account-type bits parsed from a decimal string and answers one question per bit: bit 0
 * prod-like paper, bit 1 demo, bit 2 financial advisor, bit 3 multiple accounts and bit 4
 * sub-model. Empty or unparsable input resets the flags to zero.
 */
package control;

import app.logging.StringUtils;
import utils.CommonUtils2;

public class UserAccountTypes {

    /**
     * Bit flags denoting the account type.
     */
    public volatile long flags;

    public boolean isDemo() {
        return hasFlag(1L << 1);
    }

    public boolean isFinancialAdvisor() {
        return hasFlag(1L << 2);
    }

    public boolean isMultipleAccount() {
        return hasFlag(1L << 3);
    }

    public boolean isSubModelEnabled() {
        return hasFlag(1L << 4);
    }

    /**
     * @return whether the prod-like paper flag is set.
     */
    public boolean isProdLike() {
        return hasFlag(1L);
    }

    /**
     * True only when every bit of the mask is set, so a mask with several bits needs all of them.
     * For example, flags 6 (binary 110) has 1L << 1 and 1L << 2 but not 1L.
     */
    public final boolean hasFlag(long bit) {
        return (flags & bit) == bit;
    }

    /**
     * @return whether any account type flag is set.
     */
    public boolean isSet() {
        return flags != 0L;
    }

    public void resetFlags() {
        this.flags = 0L;
    }

    /**
     * Empty input clears the flags, and text Long.parseLong rejects, such as "12a", is logged and
     * also clears them. For example, "18" sets bits 1 and 4, which is demo and sub-model. The
     * resulting description is logged in every case.
     */
    public void parse(String receivedString) {
        if (StringUtils.isEmpty(receivedString)) {
            this.flags = 0L;
        } else {
            try {
                flags = Long.parseLong(receivedString);
            } catch (NumberFormatException e) {
                CommonUtils2.logError("Unable to parse UserAccountTypes:" + receivedString + "; Setting to 0");
                resetFlags();
            }
        }
        CommonUtils2.logWithFlag(toString(), true);
    }

    @Override
    public String toString() {
        // Joins the labels of the set flags with commas, in bit order. For example, flags 5 gives
        // "UserAccountTypes:Prod-like paper,FA(Financial Advisor)", and flags 0 gives
        // "UserAccountTypes:".
        StringBuilder sb = new StringBuilder();

        if (isProdLike()) {
            sb.append("Prod-like paper");
        }
        if (isDemo()) {
            sb.append(sb.length() > 0 ? "," : "").append("Demo");
        }
        if (isFinancialAdvisor()) {
            sb.append(sb.length() > 0 ? "," : "").append("FA(Financial Advisor)");
        }
        if (isMultipleAccount()) {
            sb.append(sb.length() > 0 ? "," : "").append("Multiple-account");
        }
        if (isSubModelEnabled()) {
            sb.append(sb.length() > 0 ? "," : "").append("Sub-Model enabled");
        }
        return "UserAccountTypes:" + sb.toString();
    }
}
