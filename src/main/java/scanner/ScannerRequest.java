package scanner;

import java.util.List;

/**
 * A scanner run by the scanners library, with the contracts that it found: the quotes launchers
 * open them as a quotes page.
 */
public class ScannerRequest implements AuthorizationCallback {

    private final String m_scannerId;
    private final String m_pageName;
    private final boolean m_readOnly;
    private final List m_contracts;

    public ScannerRequest(String scannerId, String pageName, boolean readOnly, List contracts) {
        m_scannerId = scannerId;
        m_pageName = pageName;
        m_readOnly = readOnly;
        m_contracts = contracts;
    }

    @Override
    public List contracts() {
        return m_contracts;
    }

    @Override
    public String pageName() {
        return m_pageName;
    }

    @Override
    public String scannerId() {
        return m_scannerId;
    }

    @Override
    public boolean isReadOnly() {
        return m_readOnly;
    }
}
