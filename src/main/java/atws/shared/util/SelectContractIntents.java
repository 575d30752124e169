/*
 * Builds the Intents that open the contract-selection activity, whose class comes from AppFacade
 * through createBaseIntent. Each factory adds string-keyed extras that tell that screen which
 * security types to offer, whether to search inline, and where to go once a contract is chosen.
 * Several factories build on each other. The sec-type redirect adds a target to the sec-type
 * search, which fills the full search with a null title. Contract details and order edit start
 * from the company-search redirect, with INDEX and BAG as the filter. Most factories also let the
 * ComboWebAppStartupMode write its own extras.
 */
package atws.shared.util;

import app.contracts.SecurityType;
import app.nav.AppFacade;

import android.content.Context;
import android.content.Intent;

import atws.impact.search.scanner.ScannerType;
import atws.shared.options.OptionsUtils;
import atws.shared.selectcontract.RedirectTarget;

import java.io.Serializable;

public abstract class SelectContractIntents {

    /**
     * Unlike the other factories, this one asks the screen to return to its parent and sets an
     * empty title. The query extra is added only when the query is non-null, so a null query
     * leaves the extra absent.
     */
    public static Intent createSelectContractIntent(Context context, boolean transparent, String[] secTypeFilter, String contractQuery, OptionsUtils.ComboWebAppStartupMode comboWebAppStartupMode) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("atws.form.selectcontract.returnToParent", true);
        intent.putExtra("atws.activity.transparent", transparent);
        intent.putExtra("atws.form.selectcontract.secTypeFilter", secTypeFilter);
        intent.putExtra("atws.selectcontract.title", "");
        if (contractQuery != null) {
            intent.putExtra("atws.form.selectcontract.contractQuery", contractQuery);
        }
        comboWebAppStartupMode.putIntoIntent(intent);
        return intent;
    }

    /**
     * inlineSearchMode is always true here; title may be null, as
     * createSecTypeSelectContractIntent passes it.
     */
    public static Intent createFullSelectContractIntent(Context context, String[] secTypeFilter, String[] secTypeFilterSecondary, String companySearchSecTypes, String title,
                                                        OptionsUtils.ComboWebAppStartupMode comboWebAppStartupMode) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("atws.form.selectcontract.secTypeFilter", secTypeFilter);
        intent.putExtra("atws.form.selectcontract.secTypeFilterSecondary", secTypeFilterSecondary);
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", companySearchSecTypes);
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        intent.putExtra("atws.selectcontract.title", title);
        comboWebAppStartupMode.putIntoIntent(intent);
        return intent;
    }

    public static Intent createSecTypeSelectContractIntent(Context context, String[] secTypeFilter, String[] secTypeFilterSecondary, String companySearchSecTypes,
                                                           OptionsUtils.ComboWebAppStartupMode comboWebAppStartupMode) {
        return createFullSelectContractIntent(context, secTypeFilter, secTypeFilterSecondary, companySearchSecTypes, null, comboWebAppStartupMode);
    }


    public static Intent createSecTypeRedirectIntent(Context context, String[] secTypeFilter, String[] secTypeFilterSecondary, String companySearchSecTypes,
                                                     RedirectTarget redirectTarget, OptionsUtils.ComboWebAppStartupMode comboWebAppStartupMode) {
        Intent intent = createSecTypeSelectContractIntent(context, secTypeFilter, secTypeFilterSecondary, companySearchSecTypes, comboWebAppStartupMode);
        // The target is stored by enum name, so renaming a RedirectTarget constant changes the
        // value the screen receives.
        intent.putExtra("atws.selectcontract.redirect_target", redirectTarget.name());
        return intent;
    }

    /** A tool's search: secTypes are the types it searches; the search screen takes no preselected type. */
    public static Intent createSecTypeRedirectIntent(Context context, String[] secTypes, String[] selected,
                                                     RedirectTarget redirectTarget, OptionsUtils.ComboWebAppStartupMode comboWebAppStartupMode) {
        // Only secTypes is used. It goes into companySearchSecTypes joined by semicolons, so {A,
        // B} gives "A;B". Both filters stay null and selected is not read. secTypes must not be
        // null, or String.join throws.
        return createSecTypeRedirectIntent(context, null, null, String.join(";", secTypes), redirectTarget, comboWebAppStartupMode);
    }

    /**
     * Sets no inlineSearchMode or title extras; the contract-details and order-edit factories add
     * inlineSearchMode afterwards.
     */
    public static Intent createCompanySearchRedirectIntent(Context context, String[] secTypeFilter, String companySearchSecTypes, RedirectTarget redirectTarget,
                                                           OptionsUtils.ComboWebAppStartupMode comboWebAppStartupMode) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("atws.selectcontract.redirect_target", redirectTarget.name());
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", companySearchSecTypes);
        intent.putExtra("atws.form.selectcontract.secTypeFilter", secTypeFilter);
        comboWebAppStartupMode.putIntoIntent(intent);
        return intent;
    }

    public static Intent createStocksScannerIntent(Context context) {
        Intent intent = createBaseIntent(context);
        // Sent as the enum ordinal, so the value depends on the order of the ScannerType
        // constants.
        intent.putExtra("atws.selectcontract.scanner_type", ScannerType.STOCKS.ordinal());
        return intent;
    }

    public static Intent createLocalSearchIntent(Context context, String contractQuery, Serializable localSearchMode) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("atws.selectcontract.local_search_text", contractQuery);
        // The mode goes in as a Serializable extra; the query is put in even when it is null.
        intent.putExtra("atws.selectcontract.local_search_mode", localSearchMode);
        return intent;
    }

    public static Intent createDerivativeRedirectIntent(Context context, RedirectTarget redirectTarget, SecurityType securityType) {
        Intent i = createBaseIntent(context);
        // Carries the security type's code, not its name.
        i.putExtra("atws.selectcontract.required_derivative_sec_type", securityType.getCode());
        i.putExtra("atws.selectcontract.redirect_target", redirectTarget.name());
        return i;
    }

    public static Intent createContractDetailsIntent(Context context, String contractQuery, boolean inlineSearchMode, char tabShortcut,
                                                     OptionsUtils.ComboWebAppStartupMode comboWebAppStartupMode) {
        // INDEX and BAG go in as toString values, while the restricted types go in as codes joined
        // by SecurityType.joinCodes.
        Intent intent = createCompanySearchRedirectIntent(context, new String[]{SecurityType.INDEX.toString(), SecurityType.BAG.toString()},
                SecurityType.joinCodes(SecurityType.getRestrictedTypes()), RedirectTarget.CONTRACT_DETAILS, comboWebAppStartupMode);
        if (contractQuery != null) {
            intent.putExtra("atws.form.selectcontract.contractQuery", contractQuery);
        }
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", inlineSearchMode);
        // The tab shortcut is sent as a one-character String, so 'O' becomes "O".
        intent.putExtra("atws.contractdetails4.preSelectTabId", String.valueOf(tabShortcut));
        return intent;
    }

    /** The contract search that goes on to the order ticket, as createOrderEditIntent. */
    public static Intent createSearchIntent(Context context, char side, String contractQuery, boolean inlineSearchMode,
                                            OptionsUtils.ComboWebAppStartupMode comboWebAppStartupMode) {
        return createOrderEditIntent(context, side, contractQuery, inlineSearchMode, comboWebAppStartupMode);
    }

    public static Intent createOrderEditIntent(Context context, char side, String contractQuery, boolean inlineSearchMode,
                                               OptionsUtils.ComboWebAppStartupMode comboWebAppStartupMode) {
        Intent intent = createCompanySearchRedirectIntent(context,
                new String[]{SecurityType.INDEX.toString(), SecurityType.BAG.toString()},
                SecurityType.joinCodes(SecurityType.getRestrictedTypes()),
                RedirectTarget.ORDER_EDIT, comboWebAppStartupMode);
        if (contractQuery != null) {
            intent.putExtra("atws.form.selectcontract.contractQuery", contractQuery);
        }
        // Only 'B' or 'S' adds the side extra, stored as a char; any other value sends no side at
        // all.
        if (side == 'B' || side == 'S') {
            intent.putExtra("atws.act.contractdetails.orderSide", side);
        }
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", inlineSearchMode);
        return intent;
    }

    /**
     * Every factory starts here, so all intents open the class that AppFacade names as the
     * contract-selection activity.
     */
    public static Intent createBaseIntent(Context context) {
        return new Intent(context, AppFacade.getInstance().getSelectContractActivityClass());
    }
}
