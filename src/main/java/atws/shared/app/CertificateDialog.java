/*
 * Shows an X.509 certificate in a dialog. The constructor sizes the view and then fills three
 * label/value tables from the certificate: the subject, the issuer, and a table with the validity
 * dates and alternative names. PrincipalRows turns a principal's string form into common name,
 * organization and unit rows. DetailsTable writes exactly three two-string rows into views found
 * by fixed row ids. A back press runs the supplied callback when one was given.
 */
package atws.shared.app;

import dialog.DialogBase;

import resources.StringResources;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

public class CertificateDialog extends DialogBase {

    public final Runnable m_backAction;

    public CertificateDialog(Activity activity, Runnable backAction, X509Certificate x509) {
        // Passes the callback both as the back action and as the base dialog callback, with no
        // separate ok action.
        this(activity, StringIds.certificate_dialog_action, Integer.MAX_VALUE, backAction, null, x509);
    }

    public CertificateDialog(Activity activity, int titleId, int layoutId, Runnable callback, Runnable ok, X509Certificate x509) {
        super(activity, "", null, titleId, layoutId, Integer.MAX_VALUE, callback, ok, null);
        setTitle(StringResources.getString(StringIds.certificate_dialog_title));

        m_backAction = callback;
        // Portrait keeps a 30 px margin and landscape takes two thirds of the width. For example,
        // a width of 1080 gives 1050 in portrait, and 1920 gives 1280 in landscape.
        int scrWidth = ScreenMetrics.getScreenWidth();
        getView().setMinimumWidth(ScreenMetrics.isPortraitMetrics(activity) ? scrWidth - 30 : scrWidth * 2 / 3);

        // Runs last because it looks up child views of the view the base constructor built.
        fillCertificateFields(x509);
    }

    @Override
    public void onBackPressed() {
        // When a back action exists it replaces the default back handling; the superclass is not
        // called as well.
        if (m_backAction != null) {
            m_backAction.run();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.certificate_dialog;
    }

    public final void fillCertificateFields(X509Certificate certificate) {
        View v = getView();

        new PrincipalRows(v.findViewById(ViewIds.subject_table),
                          StringResources.getString(StringIds.certificate_subject) + ":", certificate.getSubjectDN());

        new PrincipalRows(v.findViewById(ViewIds.issuer_table),
                          StringResources.getString(StringIds.certificate_issuer) + ":", certificate.getIssuerDN());

        // Arrays.toString yields "[a, b]", so the substring keeps "a, b" without the brackets. An
        // empty array gives "[]" and so an empty string.
        String sNames = Arrays.toString(HostnameVerifier.getSubjectAltNames(certificate));
        sNames = sNames.substring(1, sNames.length() - 1);

        new DetailsTable(v.findViewById(ViewIds.validity_table),
                         StringResources.getString(StringIds.certificate_valid_from) + ":", certificate.getNotBefore().toString(),
                         StringResources.getString(StringIds.certificate_valid_until) + ":", certificate.getNotAfter().toString(),
                         StringResources.getString(StringIds.certificate_alt_names) + ":", sNames);
    }

    public static class PrincipalRows extends DetailsTable {

        public PrincipalRows(View ll, String title, Principal principal) {
            super(ll,  buildPrincipalRows(principal));
            TextView txt1 = BaseUIUtil.findTextViewById(ll, ViewIds.title);
            txt1.setText(title);
        }

        /**
         * Keys CN, O and OU are read from the map parsed out of the principal's string form. A key
         * that is absent gives a null value, which fillRow shows as the not-specified placeholder.
         * The result always has three rows of two entries, which is the shape DetailsTable needs.
         */
        public static String[][] buildPrincipalRows(Principal principal) {
            Map m = ConnectionLogic.parseParams(principal.toString());

            String[] rows[] = new String[3][];

            String commonNameRow[] = new String[2];
            String organizationRow[] = new String[2];
            String unitRow[] = new String[2];

            commonNameRow[0] = StringResources.getString(StringIds.common_name) + ":";
            commonNameRow[1] = (String) m.get("CN");

            organizationRow[0] = StringResources.getString(StringIds.organization) + ":";
            organizationRow[1] = (String) m.get("O");

            unitRow[0] = StringResources.getString(StringIds.organizational_unit) + ":";
            unitRow[1] = (String) m.get("OU");

            rows[0] = commonNameRow;
            rows[1] = organizationRow;
            rows[2] = unitRow;
            return rows;
        }
    }

    public static class DetailsTable {

        public DetailsTable(View ll, String title1, String info1, String title2, String info2, String title3, String info3) {
            this(ll, new String[][]{{title1, info1}, {title2, info2}, {title3, info3}});
        }

        /**
         * Reads indexes 0 to 2 only, so the array must hold at least three rows, each with at
         * least two entries; extra rows are ignored.
         */
        public DetailsTable(View ll, String[][] resources) {
            fillRow(ll.findViewById(ViewIds.row_first), resources[0]);
            fillRow(ll.findViewById(ViewIds.row_second), resources[1]);
            fillRow(ll.findViewById(ViewIds.row_third), resources[2]);
        }

        public static void fillRow(View v, String[] values) {
            TextView txt1 = BaseUIUtil.findTextViewById(v, ViewIds.title);
            txt1.setText(values[0]);

            // A null value is shown as the not-specified text wrapped in angle brackets, so the
            // row never ends up blank.
            String val = values[1] == null ? new String("<" + StringResources.getString(StringIds.not_specified) + ">") : values[1];
            TextView txt2 = BaseUIUtil.findTextViewById(v, ViewIds.value);
            txt2.setText(val);
        }
    }
}
