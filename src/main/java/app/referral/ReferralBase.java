/*
 * Abstract base type declaring no members, state or behavior.
 */
package app.referral;

public abstract class ReferralBase {
}
