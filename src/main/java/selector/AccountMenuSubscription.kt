package selector

/**
 * One-shot event of the contract selector: the filter changed, so the list returns to its top.
 */
class AccountMenuSubscription
