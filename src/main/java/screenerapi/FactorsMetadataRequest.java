package screenerapi;

import app.webdata.SelectorRequest;

import java.util.Objects;

/**
 * Identifies the predefined factors of one asset class selector; the metadata cache is keyed by
 * it.
 */
public final class FactorsMetadataRequest {
    public final SelectorRequest selectorRequest;

    public FactorsMetadataRequest(SelectorRequest selectorRequest) {
        this.selectorRequest = selectorRequest;
    }

    public String selectorId() {
        return selectorRequest.selector.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(selectorRequest, ((FactorsMetadataRequest) o).selectorRequest);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(selectorRequest);
    }
}
