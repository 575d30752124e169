/*
 * Builds outgoing portfolio request messages for a given ZalbeVioType. Each static factory creates
 * an anonymous subclass whose appendExtra writes the request's own fields from captured arguments,
 * then adds a one-letter CODE field and a new id; the query factory also adds a CPAPI flag when
 * the auth store asks for it. RequestParams gathers the query's many optional values and decides
 * in writeTo which of them reach the buffer.
 */
package zalbevio;

import config.ConfigRequests;
import messaging.MessageFields;
import app.fix.FixMessage;
import app.impact.icons.TagBitmask;
import app.xml.tags.AlertFieldIds;

import control.Control;

import utils.CommonUtils2;

public abstract class PortfolioMessage extends FixMessage {

    public PortfolioMessage(ZalbeVioType type, PortfolioContext context) {
        this(type);
    }

    public PortfolioMessage(ZalbeVioType type) {
        super(type.code());
    }

    /**
     * A null sorting falls back to the default sort through nameOf when the fields are written.
     */
    public static PortfolioMessage createSortMessage(ZalbeVioType type, PortfolioSorting sorting, boolean reverse, boolean absSorted) {
        PortfolioMessage message = new PortfolioMessage(type, null) {
            @Override
            public void appendExtra(StringBuffer sb) {
                // Sort name, reverse and absolute flags always go out together here, unlike the
                // query path where the trio is skipped if any part is null.
                AlertFieldIds.SORT_BY.append(sb, PortfolioSorting.nameOf(sorting));
                AlertFieldIds.SORT_REVERSE.append(sb, reverse);
                AlertFieldIds.SORT_ABSOLUTE.append(sb, absSorted);
            }
        };
        message.addField(AlertFieldIds.CODE.create("T"));
        message.addNewId();
        return message;
    }

    public static PortfolioMessage createSelectMessage(ZalbeVioType type, final String conid, final String exchange, final String description) {
        PortfolioMessage message = new PortfolioMessage(type, null) {
            @Override
            public void appendExtra(StringBuffer sb) {
                // Each of the three values is written only when non-null; conid and exchange both
                // use ITEM_KEY, told apart by the following ITEM_KIND of 1 or 0, so passing both
                // yields two key/kind pairs, conid first.
                if (description != null) {
                    AlertFieldIds.TEXT.append(sb, description);
                }
                if (conid != null) {
                    AlertFieldIds.ITEM_KEY.append(sb, conid);
                    AlertFieldIds.ITEM_KIND.appendInt(sb, 1);
                }
                if (exchange != null) {
                    AlertFieldIds.ITEM_KEY.append(sb, exchange);
                    AlertFieldIds.ITEM_KIND.appendInt(sb, 0);
                }
            }
        };
        message.addField(AlertFieldIds.CODE.create("E"));
        message.addNewId();
        return message;
    }

    public static PortfolioMessage createFilterMessage(ZalbeVioType type, final int filter, final PortfolioSorting sorting, final boolean reverse, final boolean absSorted) {
        PortfolioMessage message = new PortfolioMessage(type, null) {
            @Override
            public void appendExtra(StringBuffer sb) {
                // The filter is written as an INDEX integer ahead of the same sort trio the sort
                // message sends.
                AlertFieldIds.INDEX.appendInt(sb, filter);
                AlertFieldIds.SORT_BY.append(sb, PortfolioSorting.nameOf(sorting));
                AlertFieldIds.SORT_REVERSE.append(sb, reverse);
                AlertFieldIds.SORT_ABSOLUTE.append(sb, absSorted);
            }
        };
        message.addField(AlertFieldIds.CODE.create("F"));
        message.addNewId();
        return message;
    }

    public static PortfolioMessage createQueryMessage(ZalbeVioType type, String name,
                                                         final TagBitmask kind, final int listId, final int scopeId, final String account,
                                                         final PortfolioSorting sorting,
                                                         final Boolean reverse, final Boolean absSorted,
                                                         final Integer offset, final Integer limit,
                                                         final String filter, final String currency, final String exchangeRate,
                                                         final Integer level,
                                                         final Boolean comboPositions,
                                                         final String optionChainIDs) {
        // The final RequestParams argument, the context, is passed as null; filter, currency,
        // exchange rate and level are set afterwards through setExtras.
        final RequestParams params = new RequestParams(name, kind, listId, scopeId, account, sorting, reverse, absSorted, offset, limit,
                comboPositions, optionChainIDs, null);
        params.setExtras(filter, currency, exchangeRate, level);

        PortfolioMessage message = new PortfolioMessage(type, null) {
            @Override
            public void appendExtra(StringBuffer sb) {
                params.writeTo(sb);
            }
        };
        // An INVALID kind selects code U; any other kind, null included, selects S, because equals
        // is called on the constant.
        if (TagBitmask.INVALID.equals(kind)) {
            message.addField(AlertFieldIds.CODE.create("U"));
        } else{
            message.addField(AlertFieldIds.CODE.create("S"));
        }
        message.addNewId();

        // The CPAPI field is added only when true, after the new id, so a false setting leaves it
        // out entirely.
        boolean useCpapiForPPT = Control.getInstance().getAuthStore().useCpapi();
        if (useCpapiForPPT) {
            message.addField(AlertFieldIds.USE_CPAPI.create(useCpapiForPPT));
        }

        return message;
    }

    public static PortfolioMessage createJumpMessage(ZalbeVioType type, final int id, final String key) {
        PortfolioMessage message = new PortfolioMessage(type, null) {
            @Override
            public void appendExtra(StringBuffer sb) {
                AlertFieldIds.INDEX.appendInt(sb, id);
                AlertFieldIds.JUMP_KEY.append(sb, key);
            }
        };
        message.addField(AlertFieldIds.CODE.create("J"));
        message.addNewId();
        return message;
    }

    public static PortfolioMessage createValueMessage(ZalbeVioType type, final String tag, final String value) {
        PortfolioMessage message = new PortfolioMessage(type, null) {
            @Override
            public void appendExtra(StringBuffer sb) {
                AlertFieldIds.ITEM_KEY.append(sb, tag);
                AlertFieldIds.ITEM_VALUE.append(sb, value);
            }
        };
        message.addField(AlertFieldIds.CODE.create("V"));
        message.addNewId();
        return message;
    }

    public static PortfolioMessage createViewportMoveMessage(ZalbeVioType type, final int viewportPosition) {
        // Logs the requested position only when debug output is enabled; the message is built the
        // same either way.
        if (Control.isDebugEnabled()) {
            CommonUtils2.logWarning("ZalbeVioMessage createViewportMoveRequest() viewportPosition=" + viewportPosition);
        }
        PortfolioMessage message = new PortfolioMessage(type, null) {
            @Override
            public void appendExtra(StringBuffer sb) {
                AlertFieldIds.INDEX.appendInt(sb, viewportPosition);
            }
        };
        message.addField(AlertFieldIds.CODE.create("M"));
        message.addNewId();
        return message;
    }

    /**
     * Holds the query's parameters; listId is stored as groupId and scopeId as rowId, and the four
     * extras stay null until setExtras is called.
     */
    public static class RequestParams {
        public final String name;
        public final TagBitmask kind;
        public final int groupId;
        public final int rowId;
        public final String account;
        public final String sortName;
        public final Boolean reverse;
        public final Boolean absSorted;
        public final int offset;
        public final int limit;
        public final Boolean comboPositions;
        public final String extraData;
        public String extra1;
        public String extra2;
        public String extra3;
        public Integer extra4;

        public RequestParams(String name, TagBitmask kind, int listId, int scopeId, String account,
                             PortfolioSorting sorting,
                             Boolean reverse, Boolean absSorted,
                             Integer offset, Integer limit,
                             Boolean comboPositions,
                             String extraData,
                             PortfolioContext context) {
            this(name, kind, listId, scopeId, account, sorting, reverse, absSorted, offset, limit, comboPositions, extraData);
        }

        public RequestParams(String name, TagBitmask kind, int listId, int scopeId, String account,
                              PortfolioSorting sorting,
                              Boolean reverse, Boolean absSorted,
                              Integer offset, Integer limit,
                              Boolean comboPositions,
                              String extraData) {
            this.name = name;
            this.kind = kind;
            this.groupId = listId;
            this.rowId = scopeId;
            this.account = account;
            // A null sorting resolves to the default at construction, so the useNewSorting setting
            // in effect then decides the name.
            this.sortName = sorting != null ? sorting.getName() : PortfolioSorting.getDefault().getName();
            this.reverse = reverse;
            this.absSorted = absSorted;
            // Null offset or limit become -1, which writeTo treats as absent.
            this.offset = offset == null ? -1 : offset;
            this.limit = limit == null ? -1 : limit;
            this.comboPositions = comboPositions;
            this.extraData = extraData;
        }

        /**
         * Serializes the parameters as fields; name and account are always written, while the rest
         * follow the per-field conditions below.
         */
        public void writeTo(StringBuffer sb) {
            AlertFieldIds.PORTFOLIO_NAME.create(name).writeTo(sb);
            if (TagBitmask.isValid(kind)) {
                AlertFieldIds.KIND.append(sb, TagBitmask.toBase64(kind));
            }
            // Group id is written only when positive, but the row index whenever it is zero or
            // more, so a scopeId of 0 is sent and -1 is not.
            if (groupId > 0) {
                AlertFieldIds.LIST_ID.appendInt(sb, groupId);
            }
            if (rowId >= 0) {
                AlertFieldIds.INDEX.appendInt(sb, rowId);
            }
            AlertFieldIds.ACCOUNT.append(sb, account);
            // The sort trio is written only when all three parts are present; a null reverse or
            // absSorted drops the sort name too.
            if (sortName != null && reverse != null && absSorted != null) {
                AlertFieldIds.SORT_BY.append(sb, sortName);
                AlertFieldIds.SORT_REVERSE.append(sb, reverse);
                AlertFieldIds.SORT_ABSOLUTE.append(sb, absSorted);
            }

            // Offset and limit go out only as a pair: offset 0 with a null limit turns into 0 and
            // -1, and neither field is written.
            if (offset >= 0 && limit >= 0) {
                AlertFieldIds.OFFSET.appendInt(sb, offset);
                AlertFieldIds.LIMIT.appendInt(sb, limit);
            }

            // From createQueryMessage, extra1 is the filter and extra2 the currency; both are
            // appended whatever their value.
            AlertFieldIds.FILTER.append(sb, extra1);
            AlertFieldIds.QUERY_CURRENCY.append(sb, extra2);

            // extra3 carries the exchange rate from createQueryMessage and is written under the
            // TEXT field id.
            if (extra3 != null) {
                AlertFieldIds.TEXT.append(sb, extra3);
            }
            if (extra4 != null) {
                AlertFieldIds.LEVEL.appendInt(sb, extra4);
            }

            // Combo positions travel as a serialized field map with the single key combopos, and
            // are left out when the auth store asks to skip them.
            if (comboPositions != null && !Control.getInstance().getAuthStore().skipComboPositions()) {
                MessageFields data = new MessageFields();
                data.put("combopos", comboPositions);
                AlertFieldIds.DATA.append(sb, ConfigRequests.serialize(data));
            }

            // extraData holds the option chain ids passed to createQueryMessage.
            AlertFieldIds.OPTION_CHAIN_IDS.append(sb, extraData);

        }

        /**
         * Must run before writeTo for the filter, currency, text and level fields to carry values.
         */
        public void setExtras(String extra1, String extra2, String extra3, Integer extra4) {
            this.extra1 = extra1;
            this.extra2 = extra2;
            this.extra3 = extra3;
            this.extra4 = extra4;
        }
    }
}
