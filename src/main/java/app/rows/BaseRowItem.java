/*
 * Shared row behaviour over a Position that subclasses supply through getPortfolioItem. Visibility
 * and enablement combine auth store settings with position flags. getDescription builds and caches
 * a currency@suffix text. getLogo loads logos lazily, and onLogoLoaded clears logoRequested and
 * notifies the RowCallback so the row is redrawn.
 */
package app.rows;

import app.contracts.SecurityType;
import app.logging.StringUtils;
import app.model.ColumnItem;
import app.nav.ColumnNameProvider;

import android.content.Context;
import android.graphics.Bitmap;

import atws.shared.ui.table.TableColumn;
import atws.shared.logos.CompanyLogoCache;
import atws.shared.logos.CompanyLogoManager;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.MarketDataEntry;
import control.SecurityState;

import portfolio.PortfolioRow;
import portfolio.Position;

/**
 * Base implementation of <code>PortfolioRow</code> interface.
 */
public abstract class BaseRowItem extends ColumnItem implements PortfolioRow, ColumnNameProvider {
    public final RowCallback callback;
    /**
     * Set only when a suffixed description is built and never cleared here, so later position
     * changes do not alter a cached text.
     */
    public String cachedDescription;
    public boolean logoRequested;

    public BaseRowItem(RowCallback iCallback) {
        callback = iCallback;
    }
    
    /**
     * Checks run in order and the first match hides the row: a null item, a read-only row when
     * read-only is not allowed, a position flagged T or code 334, a read-only suppressed row, or a
     * writable row of unknown security type.
     */
    public static boolean isHidden(BaseRowItem iItem) {
        if (iItem == null) {
            return true;
        }
        boolean hidden = false;

        if (!Control.getInstance().getAuthStore().isReadOnlyAllowed() && iItem.isReadOnly()) {
            hidden = true;
        } else if (iItem.getPortfolioItem() != null && (iItem.getPortfolioItem().hasFlagT() || iItem.getPortfolioItem().isSpecialCode334())) {
            hidden = true;
        } else if ((iItem.isReadOnly() && iItem.isSuppressed())) {
            hidden = true;
        } else if (!iItem.isReadOnly() && iItem.getPortfolioItem() != null && SecurityType.isUnknownCode(iItem.getPortfolioItem().getSecType())) {
            hidden = true;
        }else {
            hidden = false;
        }
        return hidden;
    }

    @Override
    public Integer getLogoConid() {
        Position pi = getPortfolioItem();
        if (pi != null) {
            Integer conid = pi.getNumericConid();
            if (conid != null) {
                return conid;
            }
            conid = pi.getNumericPriceId();
            if (conid != null) {
                return conid;
            }
            int intConid = pi.getConid();
            // Integer.MAX_VALUE marks an unset conid, so the fallback chain of numeric conid,
            // numeric price id and plain conid ends in null.
            if (intConid != Integer.MAX_VALUE) {
                return intConid;
            }
        }
        return null;
    }

    @Override
    public boolean isEnabled() {
        // Read-only rows are never enabled, since !isReadOnly() is required whatever the auth
        // store allows; funds and inactive rows are disabled too.
        return super.isEnabled() && !SecurityType.isFund(getType()) && (Control.getInstance().getAuthStore().isReadOnlyAllowed() || !isReadOnly()) && (getPortfolioItem() == null || !getPortfolioItem().hasFlagT() && !getPortfolioItem().isSpecialCode334()) && !isReadOnly() && !isInactive();
    }

    @Override public CharSequence getLabel(Context iContext) {
        CharSequence label;
        Position pi = getPortfolioItem();
        if(pi != null) {
            label = BaseUIUtil.buildPositionLabel(iContext, pi);
        }else {
            label = BaseUIUtil.buildLabel(iContext, null, null, null, null);
        }
        return label;
    }

    @Override public String getDescription() {
        Position pi = getPortfolioItem();
        if (pi == null) {
            return "";
        }
        // An inactive position with a family name shows that name and bypasses the cache.
        if (pi.isInactive()) {
            String familyName = pi.getFamilyName();
            if (familyName != null) {
                return familyName;
            }
        }
        if (!StringUtils.isEmpty(cachedDescription)) {
            return cachedDescription;
        }
        SecurityType type = getType();
        boolean showExchange = Control.getInstance().getAuthStore().isExchangeShown();
        // Without exchange display, or for a null or untradable type, only the trading currency is
        // returned, uncached.
        if (!showExchange || type == null || SecurityType.isUntradable(type)) {
            return pi.getTradingCurrency();
        }
        String description = pi.getTradingCurrency();
        if (StringUtils.isEmpty(description)) {
            description = pi.getLocalSymbolText();
        }
        if (StringUtils.isEmpty(description)) {
            return description;
        }
        String rootType = "";
        if (type != SecurityType.FOREX) { // do not append type and exchange for forex
            // A secondary name wins over the first non-blank of root type code and exchange name;
            // currency "USD" with secondary name "X" yields and caches "USD@X".
            if (StringUtils.isEmpty(pi.getSecondaryName())) {
                rootType = SecurityState.firstNonBlank(pi.getRootTypeCode(), pi.getExchangeName());
            } else {
                rootType = pi.getSecondaryName();
            }
        }
        if (StringUtils.isEmpty(rootType)) {
            return description;
        }
        return cachedDescription = description + "@" + rootType;
    }

    public RowCallback getCallback() {
        return callback;
    }

    public final void onLogoLoaded(Bitmap logo) {
        // Clearing the flag lets a later getLogo request again if the cache still lacks the
        // bitmap.
        logoRequested = false;
        getCallback().onRowUpdated(this);
    }

    @Override public Bitmap getLogo() {
        Integer conid = getLogoConid();
        if (conid != null) {
            Bitmap bmp = CompanyLogoCache.INSTANCE.getCachedBitmap(conid, CompanyLogoManager.CompanyLogoType.MARK_SMALL);
            if (bmp != null) {
                return bmp;
            }

            // Returns null until the logo arrives; the row's hashCode is passed as the request's
            // identifier.
            if (!logoRequested) {
                logoRequested = true;
                CompanyLogoCache.INSTANCE.requestLogoById(conid, CompanyLogoManager.CompanyLogoType.MARK_SMALL, hashCode(), logo -> onLogoLoaded(logo));
            }
        }
        return null;
    }

    @Override
    public String getColumnTooltip(int iColumnIndex, TableColumn col) {
        Position pi = getPortfolioItem();
        String val = pi != null ? pi.getColumnValue(iColumnIndex) : null;
        // An empty column value falls back to the market data record's ask value for the same
        // column index.
        if (StringUtils.isEmpty(val) && pi != null) {
            MarketDataEntry record10 = pi.getRecord10();
            if (record10 != null) {
                val = record10.getAskValue(iColumnIndex);
            }
        }
        return val;
    }
}
