/*
 * Drives an order-ticket spinner whose items are DecisionMaker entries from the shared
 * DecisionMakerStore. Each item shows as its name, and text is turned back into an item through
 * the store. applyRecord picks the initial value from a text value in the order record, or else
 * from the store's default maker. The nested adapter gives rows of the decision-maker row type
 * their own layout, and a click on one refreshes the editor's host text; other rows render as the
 * base adapter does.
 */
package atws.shared.activity.orders;

import localization.ResourceStrings;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import orders.DecisionMakerStore;
import orders.DecisionMakerStore.DecisionMaker;
import orders.OrderData;

import utils.CommonUtils2;

/**
 * Base class for the Decision Maker drop-down Field Item.
 */
public abstract class DropDownSelectorBase
  extends OrderParamItemSpinner
{
  /**
   * Place-holder for unspecified Decision Maker.
   */
  public static final DecisionMaker EMPTY_ITEM = new DecisionMaker("", ResourceStrings.get(StringIds.DEFAULT_MAKER_NAME));

  public DropDownSelectorBase(OrderScreenHost host, View container, OrderParamListener listener)
  {
    // Starts with an empty item list; no items are supplied here.
    super(host, new ArrayList<>(), container, ViewIds.LABEL, ViewIds.VALUE, ViewIds.ARROW, listener);
  }

  public String toText(DecisionMaker item)
  {
    // A null item shows no text rather than throwing.
    return item != null ? item.getName() : null;
  }

  public boolean isSelectable(DecisionMaker item)
  {
    // Makers that DecisionMaker.isNullOrNone rejects are never selectable; the rest must also pass
    // the base rule.
    return !DecisionMaker.isNullOrNone(item) && super.isSelectable(item);
  }

  @Override
  public boolean isSelectable(Object item)
  {
    // Any non-null item that is not a DecisionMaker throws ClassCastException here.
    return isSelectable((DecisionMaker) item);
  }

  @Override
  public DecisionMaker parseValue(String text)
  {
    return DecisionMakerStore.instance.findDecisionMaker(text);
  }

  @Override
  public DecisionMaker parseValue2(String text)
  {
    // Ignores the text and always yields NO_MAKER.
    return DecisionMakerStore.NO_MAKER;
  }

  @Override
  public void onUpdate()
  {
    super.onUpdate();
    setReadOnly(!CommonUtils2.isCollectionEmpty(DecisionMakerStore.instance.getDecisionMakers()));
  }

  @Override
  public void applyRecord(Object rec)
  {
    Object maker = (((OrderData) rec).getFillQuantity());

    if (maker instanceof String)
    {
      // A text value is resolved by name through the store, so unknown text yields whatever
      // findDecisionMaker returns for it.
      setValue(parseValue(((String) maker)));
    } else
    {
      List<DecisionMaker> decisionMakers = DecisionMakerStore.instance.getDecisionMakers();
      DecisionMaker defaultMaker = DecisionMakerStore.instance.getDefaultMaker();
      // With no makers in the store the current value is left unchanged; otherwise NO_MAKER stands
      // in when the default is null or none.
      if (!decisionMakers.isEmpty())
      {
        if (DecisionMaker.isNullOrNone(defaultMaker))
        {
          setValue(DecisionMakerStore.NO_MAKER);
        } else
        {
          setValue(defaultMaker);
        }

      }
    }
  }

  @Override
  public String formatValue(Object value)
  {
    return toText((DecisionMaker) value);
  }

  @Override
  public DropDownFieldEditor.DropDownAdapter createAdapter(Activity activity, List items, DropDownFieldEditor editor)
  {
    return new DropDownAdapter(activity, LayoutIds.DROP_DOWN_ITEM, items, editor);
  }

  public static class DropDownAdapter
    extends DropDownFieldEditor.DropDownAdapter
  {
    public DropDownAdapter(Context context, int resource, List<?> objects, DropDownFieldEditor dropDownEditor)
    {
      super(context, resource, objects, dropDownEditor);
    }

    @Override
    public String getItemText(int position)
    {
      // Rows of the decision-maker type show a fixed label instead of their item's text.
      if (getItemViewType(position) == DropDownRowType.DECISION_MAKER.id())
      {
        return DropDownRowType.DECISION_MAKER.displayString();
      } else
      {
        return super.getItemText(position);
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View result;
      if (getItemViewType(position) == DropDownRowType.DECISION_MAKER.id())
      {
        // A recycled view is reused as is; the dedicated layout is inflated only when none is
        // given.
        if (convertView == null)
        {
          convertView = getInflater().inflate(LayoutIds.DECISION_MAKER_ROW, null);
        }

        TextView textView = convertView.findViewById(ViewIds.DECISION_MAKER_TEXT);
        textView.setText(getItemText(position));
        // The listener is replaced on every bind, so a recycled row never keeps an older one.
        textView.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            getEditor().refreshHostText();
          }
        });
        result = convertView;
      } else
      {
        result = super.getView(position, convertView, parent);
      }
      return result;
    }
  }
}
