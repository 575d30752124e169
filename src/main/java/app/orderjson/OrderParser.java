/*
 * Turns a nested JSON message into a tree of detail nodes, then into timed order objects. Each
 * node's constructor runs parseFields over its FIELDS. When handleField is given the one field
 * that nests, it adds a child node built from the JSON it receives. ConditionList holds
 * ConditionDetails, which hold ComboOrderDetails, which hold ComboLegDetails. build works
 * bottom-up: legs become TimedCondition, orders become TimedOrder with their legs, conditions
 * become TimedItems with their orders, and the list becomes a List of TimedItems.
 */
package app.orderjson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.json.MessageField;
import messaging.MessageNode;
import messaging.MessageType;
import app.timed.TimedCondition;
import app.timed.TimedItems;
import app.timed.TimedOrder;
import options.chain.OptionChainFields;

public abstract class OrderParser {

    /**
     * Message type handed to every BaseDetail through its constructor.
     */
    public static final MessageType TYPE_A = new MessageType() {
        @Override
        public String jsonValue() {
            return "A";
        }

        @Override
        public int fixValue() {
            return 32;
        }
    };

    public abstract static class BaseDetail extends MessageNode {

        public BaseDetail(int version) {
            super(TYPE_A, version, false);
        }

        @Override
        public MessageType getMessageType() {
            return getBaseType();
        }
    }

    public static class ConditionList extends BaseDetail {

        /**
         * expiriesField is the only field here, and it produces child ConditionDetails.
         */
        public static final MessageField[] FIELDS = {OptionChainFields.expiriesField};
        public List items;

        public ConditionList(int version, JSONObject source) {
            super(version);
            parseFields(source, FIELDS);
        }

        /**
         * Created on first use, so handleField can add children during parsing and build iterates
         * an empty list when none were parsed.
         */
        public final List getChildren() {
            if (items == null) {
                items = new ArrayList();
            }
            return items;
        }

        /**
         * Not cached: each call returns a new list. The TimedItems inside are the cached instances
         * from each ConditionDetail, so repeated calls share them.
         */
        public List build() {
            List timedConditions = new ArrayList();
            Iterator iterator = getChildren().iterator();
            while (iterator.hasNext()) {
                ConditionDetail detail = (ConditionDetail) iterator.next();
                timedConditions.add(detail.build());
            }
            return timedConditions;
        }

        @Override
        public void handleField(MessageField.FieldKey field, JSONObject source) {
            if (field == OptionChainFields.expiriesField) {
                // Children are always built with version 1, whatever version this node was given.
                ConditionDetail detail = new ConditionDetail(1, source);
                getChildren().add(detail);
            } else {
                super.handleField(field, source);
            }
        }
    }

    public static class ConditionDetail extends BaseDetail {

        public static final MessageField[] FIELDS = {OptionChainFields.expiryField, OptionChainFields.backField};
        public TimedItems cachedCondition;
        public List children;

        public ConditionDetail(int version, JSONObject source) {
            super(version);
            parseFields(source, FIELDS);
        }

        public final List getChildren() {
            if (children == null) {
                children = new ArrayList();
            }
            return children;
        }

        public TimedItems build() {
            // The first build is cached. Children added afterwards are ignored, and every later
            // call returns the same TimedItems.
            if (cachedCondition == null) {
                List orders = new ArrayList();
                Iterator iterator = getChildren().iterator();
                while (iterator.hasNext()) {
                    ComboOrderDetail detail = (ComboOrderDetail) iterator.next();
                    orders.add(detail.build());
                }
                // The expiry comes from expiryField here, whereas ComboOrderDetail reads
                // expiryDateField.
                long expiryDate = OptionChainFields.expiryField.getValue(this);
                cachedCondition = new TimedItems(expiryDate, orders);
            }
            return cachedCondition;
        }

        @Override
        public void handleField(MessageField.FieldKey field, JSONObject source) {
            if (field == OptionChainFields.backField) {
                ComboOrderDetail detail = new ComboOrderDetail(1, source);
                getChildren().add(detail);
            } else {
                super.handleField(field, source);
            }
        }
    }

    public static class ComboOrderDetail extends BaseDetail {

        public static final MessageField[] FIELDS = {OptionChainFields.expiryDateField, OptionChainFields.contractsField, OptionChainFields.descField};
        public TimedOrder cachedOrder;
        public List children;

        public ComboOrderDetail(int version, JSONObject source) {
            super(version);
            parseFields(source, FIELDS);
        }

        public final List getChildren() {
            if (children == null) {
                children = new ArrayList();
            }
            return children;
        }

        public TimedOrder build() {
            // Cached like ConditionDetail.build: the legs and text are read once, on the first
            // call.
            if (cachedOrder == null) {
                List legs = new ArrayList();
                Iterator iterator = getChildren().iterator();
                while (iterator.hasNext()) {
                    ComboLegDetail detail = (ComboLegDetail) iterator.next();
                    legs.add(detail.build());
                }
                long expiryDate = OptionChainFields.expiryDateField.getValue(this);
                String summary = OptionChainFields.descField.getValue(this);
                cachedOrder = new TimedOrder(legs, summary, expiryDate);
            }
            return cachedOrder;
        }

        @Override
        public void handleField(MessageField.FieldKey field, JSONObject source) {
            // contractsField nests the legs; expiryDateField and descField are plain values read
            // later by build.
            if (field == OptionChainFields.contractsField) {
                ComboLegDetail detail = new ComboLegDetail(1, source);
                getChildren().add(detail);
            } else {
                super.handleField(field, source);
            }
        }
    }

    public static class ComboLegDetail extends BaseDetail {

        public static final MessageField[] FIELDS = {
                OptionChainFields.conidField, OptionChainFields.rdescField, OptionChainFields.ldescField, OptionChainFields.regularField,
                OptionChainFields.strategyField
        };
        public TimedCondition cachedLeg;

        public ComboLegDetail(int version, JSONObject source) {
            super(version);
            parseFields(source, FIELDS);
        }

        public TimedCondition build() {
            // rdesc becomes the short side and ldesc the long side. TimedCondition takes them in
            // the order conid, short, long, regular flag, strategy, which differs from the order
            // they are read here.
            if (cachedLeg == null) {
                String longSide = OptionChainFields.ldescField.getValue(this);
                String shortSide = OptionChainFields.rdescField.getValue(this);
                boolean main = OptionChainFields.regularField.getValue(this);
                String conid = OptionChainFields.conidField.getValue(this);
                String strat = OptionChainFields.strategyField.getValue(this);
                cachedLeg = new TimedCondition(conid, shortSide, longSide, main, strat);
            }
            return cachedLeg;
        }
    }
}
