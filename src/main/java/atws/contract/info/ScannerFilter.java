package atws.contract.info;

import app.logging.StringUtils;

import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.CommonUtils2;

/**
 * The scanner parameters of the user: the instruments that can be scanned (with their scan types,
 * filters and exchanges) and the scanners the user saved. They come with the scanner ping ("p"),
 * sent when the manager is created.
 */
public abstract class ScannerFilter {

    protected static ScannerFilter instance;

    private volatile ScannerResponse m_response;

    protected ScannerFilter() {
        Control.getInstance().sendMessage(ScannerPingMessage.create(true), new ScannerCallbackAdapter(new ScannerResponseListener() {
            @Override
            public void onResponse(ScannerResponse response) {
                m_response = response;
            }

            @Override
            public void onMessage(String message) {
                CommonUtils2.logError("ScannerFilter: scanner parameters failed: " + message);
            }
        }));
    }

    public abstract void setEnabled(boolean enabled);

    public abstract boolean isEnabled();

    public abstract void reset();

    public abstract String getName();

    public abstract void setName(String name);

    /** The scanner parameters, null until they arrive. */
    public ScannerResponse getScanner() {
        return m_response;
    }

    /** The instruments that can be scanned; empty until the parameters arrive. */
    public List<ScannerFilterGroup> getInstruments() {
        ScannerResponse response = m_response;
        return response != null && response.getFilterGroups() != null ? response.getFilterGroups() : Collections.emptyList();
    }

    /** The saved scanners whose instrument is known. */
    public List<ScannerHeader> getScanners() {
        List<ScannerHeader> headers = new ArrayList<>();
        ScannerResponse response = m_response;
        if (response != null && response.getContentItems() != null) {
            for (Object item : response.getContentItems()) {
                ScannerHeader header = createHeader((ScannerContent) item);
                if (header != null) {
                    headers.add(header);
                }
            }
        }
        return headers;
    }

    /** The instrument settings that can run the content: its instrument, offering its scan type. */
    public ScannerFilterGroup findScanner(ScannerContent content) {
        for (ScannerFilterGroup group : getInstruments()) {
            if (StringUtils.areEqual(group.getName(), content.getInstrument())
                    && (StringUtils.isEmpty(content.getType()) || ScannerLookup.findIndex(group.getPrimaryList(), content.getType()) >= 0)) {
                return group;
            }
        }
        return null;
    }

    /** Null when the content's instrument cannot be scanned. */
    public ScannerHeader createHeader(ScannerContent content) {
        ScannerFilterGroup group = findScanner(content);
        return group != null ? new ScannerHeader(content, group) : null;
    }

    public boolean scannerExists(String name, String instrument) {
        for (ScannerHeader header : getScanners()) {
            if (StringUtils.areEqual(header.getContent().getName(), name) && StringUtils.areEqual(header.getSettings().getName(), instrument)) {
                return true;
            }
        }
        return false;
    }

    /** The scan type's display name, numbered to differ from the saved scanners: "Top Gainers 2". */
    public String createDefaultName(ScannerHeader scanner) {
        String type = scanner.getContent().getType();
        List primary = scanner.getSettings().getPrimaryList();
        int typeIndex = primary != null ? ScannerLookup.findIndex(primary, type) : -1;
        String base = typeIndex >= 0 && StringUtils.isNotEmpty(((NamedValue) primary.get(typeIndex)).getValue())
                ? ((NamedValue) primary.get(typeIndex)).getValue() : type;
        String instrument = scanner.getSettings().getName();
        String name = base;
        for (int i = 2; scannerExists(name, instrument); i++) {
            name = base + " " + i;
        }
        return name;
    }

    /** A realtime-only filter does not apply to a delayed exchange, nor a delayed-only one to a realtime exchange. */
    public boolean isFilterApplicable(TypedNamedValue exchange, TypedNamedValue filter) {
        if (exchange == null || filter == null) {
            return true;
        }
        DataMode exchangeMode = exchange.getDataMode();
        DataMode filterMode = filter.getDataMode();
        return !((filterMode == DataMode.REALTIME && exchangeMode == DataMode.DELAYED)
                || (filterMode == DataMode.DELAYED && exchangeMode == DataMode.REALTIME));
    }
}
