package app.alert;

import app.fix.AlertUtils;
import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;
import commands.BaseCommand;
import utils.ColumnBinding;
import utils.CommonUtils2;
import utils.PipeVector;
import utils.StringUtils;

import control.Control;

/**
 * Base request for alert operations; maps the first response record onto the registered field bindings.
 */
public abstract class AlertRequest extends BaseCommand{

    public String error;
    public PipeVector fields = new PipeVector();
    public String requestName;
    public FixMessage response;
    public OperationCallback listener;

    public AlertRequest(String requestName) {
        this.requestName = requestName;
    }

    @Override
    public void onRequestFailed(String s) {
        CommonUtils2.logError(requestName + " request failed: " + s);
        // The failure text is kept for getError() before the listener is told.
        error = s;
        if (listener != null) {
            listener.onError();
        }

    }

    public String getError() {
        return this.error;
    }

    /**
     * Default method to store response fields
     * @param msg fix message
     */
    public void storeResponse(app.fix.AlertMessage msg) {
        // Only the first record that passes the field filter is mapped. With no bindings
        // registered, or no record matching, response stays null.
        if (fields.size() > 0 && AlertUtils.filterRecords(msg.getRecords(), fields).size() > 0) {
            response = mapFields((FixMessage) AlertUtils.filterRecords(msg.getRecords(), fields).get(0));
        }
    }

    /**
     * Builds a new message of the same type that holds only the bound fields, each found by the
     * tag of its binding's index.
     */
    public final FixMessage mapFields(FixMessage rec) {
        FixMessage msg = new FixMessage(rec.getMsgType());
        for (int i = 0; i < fields.size(); i++) {
            FieldBinding binding = (FieldBinding) fields.get(i);
            binding.bindTo(msg, rec.getFieldByTag(AlertFieldIds.tagOf(binding.getIndex())));
        }
        return msg;
    }

    @Override
    public void onResponse(app.fix.AlertMessage msg) {
        if(CommonUtils2.isLogEnabled()) {
            CommonUtils2.logDebug(StringUtils.concat2(requestName, " request OK"));
        }

        // The response is stored and the error cleared before the listener is told, so onSuccess
        // can read both.
        storeResponse(msg);
        error = "";
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void execute(AlertMessage opReqMsg, OperationCallback l) {
        // The listener is set before sending so that a reply can reach it.
        listener = l;
        Control.instance().sendMessage(opReqMsg, this);
    }

    public class FieldBinding extends ColumnBinding{
        public FieldBinding(String name, AlertFieldIds.AlertFieldType index) {
            super(name, index);
        }
    }
}
