package links;

/**
 * Told about the links of one request.
 */
public interface LinksCallback extends LinkAvailabilityListener {
}
