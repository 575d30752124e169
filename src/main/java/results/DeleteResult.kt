package results

/**
 * The answer to a delete request that the server accepted. It carries nothing: its arrival is the
 * confirmation.
 */
class DeleteResult
