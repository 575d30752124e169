package app.optionchain;

import java.util.List;

import app.fix.FixMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

public class PerfRequest extends FixMessage {

        /**
         * Public, so a caller can create a bare request that carries only the type and whatever
         * addNewId adds.
         */
        public PerfRequest(String type) {
            super("OD");
            addField(AlertFieldIds.requestType.of(type));
            addNewId();
        }

        /**
         * Used by OptionChain.load when only the symbol is needed.
         */
        public static PerfRequest forSymbol(String symbol) {
            PerfRequest message = new PerfRequest("R");
            message.addField(AlertFieldIds.symbol.of(symbol));
            return message;
        }

        /**
         * @param exchange - optional, added only when not empty
         */
        public static PerfRequest forExpirations(String symbol, String tradingClass, String exchange) {
            PerfRequest message = new PerfRequest("E");
            message.addField(AlertFieldIds.symbol.of(symbol));
            // The trading class is added even when empty; only the exchange is optional.
            message.addField(AlertFieldIds.requestTradingClass.of(tradingClass));
            if(StringUtils.isNotEmpty(exchange)) {
                message.addField(AlertFieldIds.requestExchange.of(exchange));
            }
            return message;
        }

        /**
         * The performance figures (profit probability and the like) of a position of that size in
         * the contract. The type letter "B" was chosen here.
         */
        public static PerfRequest createBasicDataRequest(String conidExch, Integer size) {
            // Differs from createChartRequest only in the type letter, B versus H. Both pass the
            // conidExch text to CONIDEX.create and the size to SIZE.
            PerfRequest message = new PerfRequest("B");
            message.addField(AlertFieldIds.CONIDEX.create(conidExch));
            message.addField(AlertFieldIds.SIZE.of(size));
            return message;
        }

        /**
         * The performance chart of a position of that size in the contract. The type letter "H" was
         * chosen here.
         */
        public static PerfRequest createChartRequest(String conidExch, Integer size) {
            PerfRequest message = new PerfRequest("H");
            message.addField(AlertFieldIds.CONIDEX.create(conidExch));
            message.addField(AlertFieldIds.SIZE.of(size));
            return message;
        }

        /**
         * ExpirationChain.load calls this with ExpirationData.getId to fetch that expiration's
         * contracts.
         */
        public static PerfRequest forContract(String expirationId) {
            PerfRequest message = new PerfRequest("C");
            message.addField(AlertFieldIds.expirationId.of(expirationId));
            return message;
        }

        /**
         * P and S carry the same two fields. They differ only in the type letter, and in conid
         * being any Number here versus an int in forSecurity.
         */
        public static PerfRequest forPrice(String symbol, Number conid) {
            PerfRequest message = new PerfRequest("P");
            message.addField(AlertFieldIds.symbol.of(symbol));
            message.addField(AlertFieldIds.numberValue.ofNumber(conid));
            return message;
        }

        public static PerfRequest forSecurity(String id, int conid) {
            PerfRequest message = new PerfRequest("S");
            message.addField(AlertFieldIds.symbol.of(id));
            message.addField(AlertFieldIds.numberValue.ofNumber(conid));
            return message;
        }

        /**
         * @param idCountPairs = pairs of Contract IDs and count
         */
        public static PerfRequest forIdCounts(List idCountPairs) {
            // Fields go in list order as symbol and number pairs, so pairs (a, 2) and (b, 5) give
            // symbol a, number 2, symbol b, number 5. An empty list leaves only what the
            // constructor added.
            PerfRequest message = new PerfRequest("I");
            for (Object id_count : idCountPairs) {
                IdCountPair pair = (IdCountPair) id_count;
                message.addField(AlertFieldIds.symbol.of(pair.getId()));
                message.addField(AlertFieldIds.numberValue.ofNumber(pair.getCount()));
            }
            return message;
        }
}
