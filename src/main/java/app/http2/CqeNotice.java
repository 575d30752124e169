/*
 * Notice for a CQE result. It passes the message and url to its parent, with the other parent
 * arguments null, and adds a kind tag and a button label.
 */
package app.http2;

import notices.DirectDebitAccount;

public class CqeNotice extends DirectDebitAccount {
    public final String kind;
    public final String label;

    public CqeNotice(String kind_, String message_, String url_, String label_) {
        super(message_, null, null, null, url_, null);
        kind = kind_;
        label = label_;
    }

    public String getLabel() {
        return label;
    }

    public String getKind() {
        return kind;
    }
}
