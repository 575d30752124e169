/*
 * Wraps a ContractDetailsMessage as a search-result tree node whose children are DerivativeItem
 * entries, one per contract section that passes the selectability and wizard-mode filters. The
 * constructor stores its inputs and then calls rebuild, which clears and refills the children list
 * in place; refresh repeats this with selectable forced to true. The getters pass through fields
 * of the message. getFirstKey and getFirstValue read the first entry of getContracts rather than
 * the filtered children, and return null when that list is empty.
 */
package app.quoteinfo.tree;

import app.contracts.ContractDetailsMessage;

import contract.ContractSection;
import contract.OptionsWizardMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import utils.CommonUtils2;

public class QuoteInfoNode implements SearchResultItem {

    public final ContractDetailsMessage info;
    public final Pattern pattern;
    /**
     * Created once and only mutated by rebuild, so a list obtained from getChildren reflects later
     * rebuilds.
     */
    public final List children;
    public final boolean compact;
    public final OptionsWizardMode mode;

    public QuoteInfoNode(ContractDetailsMessage cfg, Pattern pattern, boolean compact, boolean selectable, OptionsWizardMode mode) {
        info = cfg;
        this.pattern = pattern;
        children = new ArrayList();
        this.compact = compact;
        this.mode = mode;
        // Runs after mode and compact are assigned, since rebuild reads both.
        rebuild(selectable);
    }

    @Override
    public List getChildren() {
        return children;
    }

    public String getName() {
        return info.getSubtitle();
    }

    public String getFirstKey() {
        List contracts = info.getContracts();
        if (CommonUtils2.isNotEmpty(contracts)) {
            return ((ContractSection) contracts.get(0)).getTypeDescription();
        }
        return null;
    }

    public final void rebuild(boolean selectable) {
        children.clear();
        List list = ContractDetailsMessage.filterByWizardMode(info.getSelectableContracts(selectable), mode);
        // With three filtered sections, indices 0 and 1 get 1 and index 2 gets 2; an empty
        // filtered list leaves the node with no children.
        for (int i = 0; i < list.size(); i++) {
            ContractSection section = (ContractSection) list.get(i);
            // 2 marks the last child, 1 every other one
            children.add(new DerivativeItem(info, section, compact, i == list.size() - 1 ? 2 : 1));
        }
    }

    public String getFirstValue() {
        List contracts = info.getContracts();
        if (CommonUtils2.isNotEmpty(contracts)) {
            return ((ContractSection) contracts.get(0)).getTypeLabel();
        }
        return null;
    }

    public String getSubtitle() {
        return info.getDisplayName();
    }

    public String getDescription() {
        return info.getChannel();
    }

    public Pattern getPattern() {
        return pattern;
    }

    public String getId() {
        return info.getName2();
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getChildCount() {
        return getChildren().size();
    }

    public void refresh() {
        rebuild(true);
    }

    public ContractDetailsMessage getInfo() {
        return info;
    }

    public String getLabel() {
        return info.getTicker();
    }

    public int getLevel() {
        return info.getCount();
    }
}
