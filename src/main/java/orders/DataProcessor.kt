package orders

/**
 * What takes the account-related data of a subscription: the data callback of the account data
 * requests.
 */
typealias DataProcessor = AccountRelatedDataCallback
