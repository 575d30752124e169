package web.request;

/**
 * Reply of the saved-screener web service to a change of a saved screener (delete, save); the
 * concrete replies (e.g. HashInfo) carry its data.
 */
public abstract class DeleteSavedScreenerResponse {
}
