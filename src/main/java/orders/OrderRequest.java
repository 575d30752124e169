package orders;

import app.contracts.ComboContract;
import app.fix.FixMessage;
import app.impact.icons.FlagSet;
import app.impact.icons.TagBitmask;
import app.logging.StringUtils;
import app.marker.EventContractMultiExchangeParams;
import app.xml.tags.AlertFieldIds;

import org.json.JSONObject;

/**
 * Client request message of type "c", built from OrderRulesParams.
 */
public class OrderRequest extends FixMessage {

    public OrderRequest() {
        super("c");
    }

    // конвертация из OrderRulesParams
    public static OrderRequest fromRequestData(
            OrderRulesParams data
    ) {
        OrderRequest req = new OrderRequest();
        // The new id is added before all other fields.
        req.addNewId();

        final String conIdEx = data.getConIdEx();
        req.addField(AlertFieldIds.CONIDEX.create(conIdEx));

        // альт символы
        final EventContractMultiExchangeParams ecParams =
                data.getEventContractMultiExchangeParams();
        // Each alternate symbol becomes an extra CONIDEX field after the main one.
        if (ecParams != null) {
            ecParams.getConIdExList()
                    .forEach(sym -> addAlternateSymbol(
                            conIdEx, req, sym));
        }

        // сторона сделки
        req.addField(AlertFieldIds.SIDE.createValue(data.getSide()));

        // пресет
        final JSONObject preset = data.getPreset();
        if (preset != null) {
            req.addField(AlertFieldIds.JSON_PAYLOAD.create(preset.toString()));
        }

        // флаги
        final FlagSet flags = data.getFlagsHolder();
        if (flags != null) {
            final TagBitmask bm = TagBitmask.fromFlags(flags);
            req.addField(
                    AlertFieldIds.FLAGS.create(
                            TagBitmask.toBase64(bm)
                    )
            );
        }

        // закрывать позицию или нет
        final Boolean closePos = data.getClosePosition();
        // The flag is sent as 1 or 0, and omitted when null.
        if (closePos != null) {
            req.addField(AlertFieldIds.CLOSE_POSITION.create(
                    closePos ? 1L : 0L
            ));
        }

        // FORMAT is always sent as true.
        req.addField(
                AlertFieldIds.FORMAT.create(true)
        );

        // swap symbol
        final String swapSym = data.getSwapConIdEx();
        if (StringUtils.isNotEmpty(swapSym)) {
            req.addField(
                    AlertFieldIds.SWAP_CONIDEX.create(swapSym)
            );
        }

        // id ордера
        final Long ordId = data.getOrderId();
        if (ordId != null) {
            req.addField(AlertFieldIds.ORDER_ID.createLong(ordId));
        }

        // тип ордера
        final String ordType = data.getOrderType();
        if (ordType != null) {
            req.addField(AlertFieldIds.ORDER_TYPE.create(ordType));
        }

        return req;
    }

// альтернативные символы в запросе

    public static void addAlternateSymbol(
            final String mainSym,
            final OrderRequest req,
            final String altSym
    ) {
        // Skips an alternate that matches the main symbol as a string or has the same contract id.
        // This stops the main contract from being sent twice.
        boolean skip1 = altSym.equals(mainSym);
        if (skip1) return;

        boolean skip2 =
                new ComboContract(altSym).getConId()
                        == new ComboContract(mainSym).getConId();
        if (skip2) return;

        req.addField(AlertFieldIds.CONIDEX.create(altSym));
    }

// клиентский запрос

    @Override
    public boolean isRequest() {
        return true;
    }

// debug

    @Override
    public String format(String prefix) {
        return buildDebugString(prefix);
    }
}
