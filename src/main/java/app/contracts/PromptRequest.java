/*
 * Represents prompt messages of type "R" in both directions. The alert constructor reads an
 * incoming message into fields, splits list-valued fields into messages, details and answers, and
 * registers each message entry with SymbolSet. The other constructors build an outgoing reply
 * holding a request id and options, plus an optional title, an optional timeout and a prompt type.
 * Options and optionValues are parallel semicolon-separated lists, so findOptionValue finds an
 * option's position in one list and returns the entry at that same position in the other.
 */
package app.contracts;

import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import account.Account;
import com.connection.fix.FixUtils;
import control.SymbolSet;
import orders.OrderData2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PromptRequest extends FixMessage {
    /**
     * Matched to getOptions by index; stays null when the incoming message has no OPTION_VALUES.
     */
    public String[] optionValues;
    public String title;
    public String text;
    /**
     * These lists are filled only by the parsing constructor. They start empty, and the getters
     * return them directly rather than copies.
     */
    public final List messages;
    public final List details;
    public final List answers;
    public String options;
    public String requestId;
    public Long timeout;
    public String messageId;
    public Boolean advancedPrompt;
    public String accountType;

    /**
     * Scalar fields are read from getFields, while the message list and the answers are read from
     * getBody.
     */
    public PromptRequest(AlertMessage message) {
        super("R");
        this.messages = new ArrayList();
        this.details = new ArrayList();

        this.answers = new ArrayList();

        Message2 msg = message.getFields();
        this.title = AlertFieldIds.TITLE.getValue(msg);
        this.requestId = AlertFieldIds.REQUEST_ID.getValue(msg);
        this.timeout = AlertFieldIds.TIMEOUT.findLong(msg);
        this.text = AlertFieldIds.TEXT.find(msg);
        this.options = AlertFieldIds.OPTIONS.getValue(msg);

        this.messageId = AlertFieldIds.MESSAGE_ID.find(msg);
        this.advancedPrompt = AlertFieldIds.ADVANCED_PROMPT.find(msg);
        String optionValues = AlertFieldIds.OPTION_VALUES.find(msg);
        if (StringUtils.isNotEmpty(optionValues)) {
            // The -1 limit keeps trailing empty entries, so "a;;" yields three values and stays
            // aligned with options that end in empty values.
            this.optionValues = optionValues.split(";", -1);
        }

        this.accountType = AlertFieldIds.ACCOUNT_TYPE.find(msg);

        // The same MESSAGE_ID field is read again, this time from the body, and split on the order
        // field separator into list entries; messageId above keeps it as one string.
        String values = AlertFieldIds.MESSAGE_ID.getValue(message.getBody());
        if (StringUtils.isNotEmpty(values)) {
            this.messages.addAll(utils.StringUtils.split(values, OrderData2.FIELD_SEPARATOR));
        }

        // Each entry is passed to SymbolSet.addSymbol. When the field was empty, the list is empty
        // and nothing is registered.
        for (String symbol : (List<String>) this.messages) {
            SymbolSet.addSymbol(symbol);
        }

        if (StringUtils.isNotEmpty(this.text)) {
            // details is split from the same text on the list separator, while text itself is kept
            // whole.
            this.details.addAll(utils.StringUtils.split(this.text, FixUtils.LIST_SEPARATOR));
        }

        String answers = AlertFieldIds.ANSWERS.getValue(message.getBody());
        if (StringUtils.isNotEmpty(answers)) {
            this.answers.addAll(utils.StringUtils.split(answers, FixUtils.LIST_SEPARATOR));
        }

    }

    /**
     * Delegates with no title and no timeout, so only the request id, options and prompt type
     * fields are added.
     */
    public PromptRequest(String requestId, String options, int type) {
        this(requestId, (String) null, (Long) null, options, type);
    }

    /**
     * Adds the request id and options through the two-argument constructor, then the title if
     * non-empty, the timeout if non-null, and always the prompt type. These values go only into
     * message fields, so the getters for the parsed fields return null on requests built here.
     */
    public PromptRequest(String requestId, String title, Long timeout, String options, int type) {
        this(requestId, options);
        if (StringUtils.isNotEmpty(title)) {
            this.addField(AlertFieldIds.TITLE.toField(title));
        }

        if (timeout != null) {
            this.addField(AlertFieldIds.TIMEOUT.longField(timeout));
        }

        this.addField(AlertFieldIds.PROMPT_TYPE.intField(type));
    }

    public PromptRequest(String requestId, String options) {
        super("R");
        this.messages = new ArrayList();
        this.details = new ArrayList();
        this.answers = new ArrayList();

        this.addField(AlertFieldIds.REQUEST_ID.asField(requestId));
        this.addField(AlertFieldIds.OPTIONS.asField(options));
    }

    public String[] getOptionValues() {
        return this.optionValues;
    }

    public Long getTimeout() {
        return this.timeout;
    }

    public String getRequestId() {
        return this.requestId;
    }

    /**
     * True only when the account type is eligible and the option has a non-empty value at its
     * position.
     */
    public boolean hasValueFor(String option) {
        return Account.isEligible(this.accountType) && StringUtils.isNotEmpty(this.findOptionValue(option));
    }

    public String getTitle() {
        return this.title;
    }

    public String getText() {
        return this.text;
    }

    public List getDetails() {
        return this.details;
    }

    public List getAnswers() {
        return this.answers;
    }

    public String getAccountType() {
        return this.accountType;
    }

    public boolean isAdvancedPrompt() {
        // An absent ADVANCED_PROMPT field leaves advancedPrompt null, which reads as false.
        return this.advancedPrompt != null ? this.advancedPrompt: false;
    }

    @Override
    public String toString() {
        return "PromptRequest [requestID=" + this.requestId + ", text=" + this.text + ", options=" + this.options + ", messageId=" + this.messageId + ", advancedPrompt=" + this.advancedPrompt + "]";
    }

    /**
     * Returns the value at the first position where the option matches exactly. For example,
     * options "Yes;No" with optionValues ["1","2"] give "2" for "No". Returns null for an empty
     * option, an option that is not listed, or when no option values were received.
     */
    public String findOptionValue(String option) {
        if (StringUtils.isEmpty(option)) {
            return null;
        } else {
            int index = -1;

            String[] allOptions = this.getOptions();
            String optionVal;
            for (int i = 0; i < allOptions.length; ++i) {
                optionVal = allOptions[i];
                if (option.equals(optionVal)) {
                    index = i;
                    break;
                }
            }

            optionVal = null;
            if (index != -1 && this.optionValues != null) {
                optionVal = this.optionValues[index];
            }
            return optionVal;
        }
    }

    public String[] getOptions() {
        // A plain split discards trailing empty strings, so "Yes;No;" gives two options.
        return this.options.split(";");
    }

    public List getOptionList() {
        // Builds a new mutable list on each call, so changing it does not affect the options
        // string.
        ArrayList list = new ArrayList();
        Collections.addAll(list, this.getOptions());
        return list;
    }

    public List getMessages() {
        return this.messages;
    }

    public boolean hasOptions() {
        return utils.StringUtils.isListedIn(this.options);
    }

    public String getMessageId() {
        return messageId;
    }
}
