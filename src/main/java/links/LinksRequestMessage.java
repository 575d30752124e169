package links;

/**
 * The link kinds that services ask for by themselves.
 */
public enum LinksRequestMessage {
    REST_API(LinkType.REST_API);

    private final LinkType linkType;

    LinksRequestMessage(LinkType linkType) {
        this.linkType = linkType;
    }

    public LinkType linkType() {
        return linkType;
    }
}
