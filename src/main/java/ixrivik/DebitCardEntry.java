package ixrivik;

/**
 * The stored metadata of one downloaded file: the name it was asked under, the etag the server
 * gave it, the address it is kept under, the date it was last used (expired entries are purged by
 * it) and when it was stored.
 */
public class DebitCardEntry {
    private final String name;
    private final String etag;
    private final String url;
    private long date;
    private final long timestamp;

    public DebitCardEntry(String name, String etag, String url, long date, long timestamp) {
        this.name = name;
        this.etag = etag;
        this.url = url;
        this.date = date;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public String getEtag() {
        return etag;
    }

    public String getUrl() {
        return url;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "DebitCardEntry[name=" + name + ", url=" + url + ", etag=" + etag + "]";
    }
}
