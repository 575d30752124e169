/*
 * Shows the underlying contract of the current contract details screen as a collapsible section
 * that starts hidden. onRecordChangedOnUi passes the main record's underlying conidEx to
 * UnderlyingSubscription, which loads and subscribes that record. Snapshots reach
 * UnderlyingRecordListener, which stores the latest record and posts updateRunnable to the UI
 * thread. The runnable computes colorState, decides visibility and binds either the collapsed
 * UnderlyingViewHolder or the expanded BidAskViewHolder. The field set and partition filter the
 * listener reports depend on isExpanded, and so does which holder is drawn. bindData must run
 * before the first update, because it creates viewHolder, keyFilter and visibleFields.
 */
package atws.activity.contractdetails2;

import app.attrs.Client;

import app.contracts.ContractDescription2;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.nav.AppFacade;

import portfolio.PartitionFlags;
import portfolio.PositionItem;
import portfolio.PositionsInfo;

import app.quote.QuotePersistentItem;

import app.contract.selection.ContractSelectedParcelable;

import app.logging.StringUtils;

import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

import records.RecordSnapshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContractDetailsUnderlyingSection extends BaseCdSectionWrapper {
	public static CdSectionWrapperId settings = CdSectionWrapperId.UNDERLYING;
	/**
	 * Base field set for the expanded section; bindData builds visibleFields from it and may add
	 * event-contract, mid-point and order-description flags.
	 */
	public static final FlagSet allFields = new FlagSet(
			MarketDataField.LAST, MarketDataField.CHANGE, MarketDataField.OPEN, MarketDataField.CLOSE,
			MarketDataField.REAL_EXPIRATION_DATE, MarketDataField.STRIKE_PRICE, MarketDataField.OPTION_RIGHT,
			MarketDataField.EXPIRATION_DATE, MarketDataField.IMPLIED_VOLATILITY, MarketDataField.HEADER_CHAIN_SYMBOL,
			MarketDataField.BID_PRICE, MarketDataField.BID_SIZE, MarketDataField.ASK_PRICE, MarketDataField.ASK_SIZE,
			MarketDataField.SYMBOL_DESC, MarketDataField.BID_EXCHANGE_NAME, MarketDataField.ASK_EXCHANGE_NAME
	);
	/**
	 * Field set reported while the section is collapsed, returned through getAllFields by
	 * UnderlyingRecordListener.getFieldSet.
	 */
	public static final FlagSet bidAskFields = new FlagSet(
			MarketDataField.LAST, MarketDataField.CHANGE, MarketDataField.HEADER_CHAIN_SYMBOL,
			MarketDataField.BID_PRICE, MarketDataField.BID_SIZE, MarketDataField.ASK_PRICE, MarketDataField.ASK_SIZE, MarketDataField.SYMBOL_DESC,
			MarketDataField.BID_EXCHANGE_NAME, MarketDataField.ASK_EXCHANGE_NAME
	);

	/**
	 * Partition keys that make up keyFilter, which the listener reports only while expanded;
	 * bindData appends "dpl" when event contracts are enabled.
	 */
	public static final String[] sectionKeys = new String[]{"c", "cl", "fp", "p"};
	// Callbacks mask; the record listener's field sets are visibleFields and bidAskFields
	public static final FlagSet defaultFields = new FlagSet(MarketDataField.SHORTABLE);

	public PartitionFlags keyFilter;
	public FlagSet visibleFields;
	public UnderlyingViewHolder viewHolder;
	public BidAskViewHolder bidAskHolder;
	public View moreButton;
	/**
	 * Market data show mode of the underlying record, recomputed by updateRunnable before
	 * visibility and binding read it; in the binders 1 means delayed and 6 frozen.
	 */
	public int colorState;
	public UnderlyingRecordListener recordListener = new UnderlyingRecordListener();

	public ContractDetailsUnderlyingSection(ViewGroup container, ContractDetailsHost host, ContractDescription2 contract, String packageId) {
		super(settings.getId(), container, host, contract, R.layout.contract_details_section_underlying, packageId);
	}

	@Override
	public FlagSet createCallbacks() {
		return defaultFields;
	}

	@Override
	public void bindData(Object context) {
		// The section starts hidden; updateRunnable shows it only once a record arrives that
		// hasVisibleData accepts.
		View rootView = getRootView();
		rootView.setVisibility(View.GONE);
		viewHolder = new UnderlyingViewHolder(rootView);
		keyFilter = new PartitionFlags(sectionKeys);
		// visibleFields starts from allFields, and the optional flags below extend it to form the
		// expanded field set.
		visibleFields = new FlagSet(allFields);

		// Event contracts add both the display-label field and the "dpl" partition key, so the
		// label is requested and filtered together.
		if (Client.getInstance2().isEventContractsEnabled()) {
			visibleFields.addFlag(MarketDataField.EVENT_CTRL_DISPLAY_LABEL);
			keyFilter.addKey("dpl");
		}
		if (Control.getInstance().getAuthStore().showMidPoint()) {
			visibleFields.addFlag(MarketDataField.EVENT_CTRL_MID_POINT);
		}

		if (Control.getInstance().getAuthStore().showOrderDescription()) {
			visibleFields.addFlag(MarketDataField.EVENT_CTRL_ORDER_DESC);
		}
	}

	@Override
	public View initTitle(String title) {
		View view = super.initTitle(title);
		// Puts the last/change value layout into the title's extra container, next to the section
		// title.
		ViewGroup container = (ViewGroup) view.findViewById(R.id.sectionTitleExtraContainer);
		LayoutInflater inflater = LayoutInflater.from(view.getContext());
		inflater.inflate(R.layout.contract_details_section_underlying_value, container);
		return view;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onContentInflated() {
		bidAskHolder = new BidAskViewHolder(getRootView());
		moreButton = getRootView().findViewById(R.id.btn_more);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refreshUnderlying(ContractDetailsUnderlyingSection.this);
			}
		});
		// Stays disabled until updateRunnable sees a record whose security type is set.
		moreButton.setEnabled(false);
	}

	@Override
	public void onRecordChangedOnUi(Record record) {
		((UnderlyingSubscription) getSubscription()).loadRecord(record.getUnderlyingConidEx());
	}

	public static int getColorState(ContractDetailsUnderlyingSection holder) {
		return holder.colorState;
	}

	public static void setColorState(ContractDetailsUnderlyingSection holder, int state) {
		holder.colorState = state;
	}

	public static PartitionFlags getKeyFilter(ContractDetailsUnderlyingSection holder) {
		return holder.keyFilter;
	}

	public static FlagSet getVisibleFields(ContractDetailsUnderlyingSection holder) {
		return holder.visibleFields;
	}

	public static UnderlyingViewHolder getViewHolder(ContractDetailsUnderlyingSection holder) {
		return holder.viewHolder;
	}

	public static BidAskViewHolder getBidAskHolder(ContractDetailsUnderlyingSection holder) {
		return holder.bidAskHolder;
	}

	public static View getMoreButton(ContractDetailsUnderlyingSection holder) {
		return  holder.moreButton;
	}

	/**
	 * Target of the More button: opens contract details for the underlying record.
	 */
	public static void refreshUnderlying(ContractDetailsUnderlyingSection holder) {
		holder.openContractDetails();
	}

	/**
	 * Returns bidAskFields, the collapsed field set used by getFieldSet, and not allFields.
	 */
	public static FlagSet getAllFields() {
		return bidAskFields;
	}

	/**
	 * Does nothing until the subscription has loaded the underlying record. Otherwise it builds a
	 * quote item from that record and starts the contract details activity with it under the
	 * "atws.contractdetails.data" extra.
	 */
	public final void openContractDetails() {
		Record r = ((UnderlyingSubscription) getSubscription()).getRecord();
		if (r != null) {
			QuotePersistentItem quoteItem = new QuotePersistentItem(r.getConidEx());

			ContractDetails cd = r.getContractDetails();
			// Underlying and company name are filled only once contract details have arrived; the
			// security type is set in either case.
			if (cd != null) {
				quoteItem.setUnderlying(cd.getUnderlying());
				quoteItem.setCompanyName(cd.getCompanyName());
			}
			quoteItem.setSecType(r.getSecType());

			Activity f = getHost().getHostActivity();
			Intent newActive = new Intent(f, AppFacade.getAlertIntents().getContractDetailsActivity());
			newActive.putExtra("atws.contractdetails.data", new ContractSelectedParcelable(quoteItem));

			f.startActivity(newActive);
		}
	}

	public UnderlyingRecordListener getRecordListener() {
		return recordListener;
	}

	/**
	 * Collapsed view holding title, last price and change percent; theme colors are resolved once
	 * here, so each update binds without theme lookups.
	 */
	public class UnderlyingViewHolder {
		/**
		 * Last title string written, so bindTitle skips setText and the content description when
		 * nothing changed.
		 */
		public String lastText;

		public final TextView titleView;
		public final TextView lastView;
		public final TextView changeView;

		public final int positiveColor;
		public final int positiveTextColor;
		public final int negativeColor;
		public final int negativeTextColor;
		public final int primaryTextColor;
		public final int naColor;
		public final int haltedFgColor;
		public final int haltedBgColor;
		public final int delayedBgColor;
		public final int frozenUpColor;
		public final int frozenDownColor;
		public final int windowBgColor;

		public UnderlyingViewHolder(View rootView) {
			Context context = rootView.getContext();
			titleView = rootView.findViewById(R.id.sectionTitle);
			lastView = rootView.findViewById(R.id.last);
			changeView = rootView.findViewById(R.id.chg_percent);

			positiveColor = BaseUIUtil.getThemeColor(context, R.attr.positive);
			positiveTextColor = BaseUIUtil.getThemeColor(context, R.attr.colorOnPositiveContainer);
			negativeColor = BaseUIUtil.getThemeColor(context, R.attr.negative);
			negativeTextColor = BaseUIUtil.getThemeColor(context, R.attr.colorOnNegativeContainer);
			primaryTextColor = BaseUIUtil.getThemeColor(context, R.attr.primary_text);
			naColor = BaseUIUtil.getThemeColor(context, R.attr.na_color);
			haltedFgColor = BaseUIUtil.getThemeColor(context, R.attr.halted_fg);
			haltedBgColor = BaseUIUtil.getThemeColor(context, R.attr.halted_bg);
			delayedBgColor = BaseUIUtil.getThemeColor(context, R.attr.delayed_bg);
			frozenUpColor = BaseUIUtil.getThemeColor(context, R.attr.frozen_up);
			frozenDownColor = BaseUIUtil.getThemeColor(context, R.attr.frozen_down);
			windowBgColor = BaseUIUtil.getThemeColor(context, android.R.attr.windowBackground);
		}

		public void setCellBackground(TextView tv, boolean halted, boolean delayed) {
			// Halted takes precedence over delayed; otherwise the window background is used, which
			// also resets a cell that is no longer halted or delayed.
			tv.setBackgroundColor(halted ? haltedBgColor : delayed ? delayedBgColor : windowBgColor);
		}

		/**
		 * Picks the color from the cell's text and mode. For a change text that counts as
		 * negative, delayed gives negativeTextColor, frozen gives frozenDownColor and live data
		 * gives negativeColor.
		 */
		public final int pickTextColor(boolean frozen, boolean delayed, String text) {
			final int color;
			// Non-numeric text is checked first, so it gets naColor in every mode.
			if (BaseUIUtil.isNonNumericPrice(text)) {
				color = naColor;
			} else if (frozen) {
				color = BaseUIUtil.isNegativeValue(text) ? frozenDownColor : frozenUpColor;
			} else if (delayed) {
				color = BaseUIUtil.isNegativeValue(text) ? negativeTextColor : positiveTextColor;
			} else {
				color = BaseUIUtil.isNegativeValue(text) ? negativeColor : positiveColor;
			}
			return color;
		}

		public final void bindTitle(TextView tv, Record record) {
			String description = ContractDescription2.describeRecord(record);
			description = BaseUIUtil.getSymbolForDisplay(description, record.getSecType());
			String mic = record.getMic();
			// Description and MIC are joined into one string compared with lastText, so a change
			// in either one redraws the title.
			String title = StringUtils.notNull(description) + " " + StringUtils.notNull(mic);
			if(!title.equals(lastText)) {
				lastText = title;
				// With a non-empty MIC, the view gets styled text built from the title and
				// description; the accessibility description uses its plain string form.
				if (mic != null && mic.length() > 0) {
					CharSequence titleWithSmallMIC = BaseUIUtil.buildSubtitleText(title, description, tv.getContext());
					tv.setText(titleWithSmallMIC);
					BaseUIUtil.setContentDescriptionByMode(tv, titleWithSmallMIC.toString(), "CONTRACT_DESC");
				} else {
					tv.setText(title);
					BaseUIUtil.setContentDescriptionByMode(tv, title, "CONTRACT_DESC");
				}
			}
		}

		/**
		 * Halted sets the halted color unless the auth store ignores halts. Otherwise frozenize
		 * chooses between sign-based pickTextColor on the cell's current text and the primary text
		 * color. The text must be set before this call, since the color is derived from it.
		 */
		public void bindPriceCell(TextView tv, Record r, int delayed, boolean frozenize) {
			boolean isHalted = r.isHalted() && !Control.getInstance().getAuthStore().isHaltedIgnored();
			// market data mode: 1 is delayed, 6 is frozen
			boolean isDelayed = delayed == 1;
			boolean isFrozen = delayed == 6;
			tv.setTextColor(isHalted ? haltedFgColor :
					frozenize ? pickTextColor(isFrozen, isDelayed, tv.getText().toString()) : primaryTextColor);
			setCellBackground(tv, isHalted, isDelayed);
		}

		/**
		 * Texts are set before bindPriceCell because colors are taken from the displayed text;
		 * only the change cell is frozenized, so the last price keeps the primary color.
		 */
		public void bind(Record r, int delayedOrFrozen) {
			bindTitle(titleView, r);
			lastView.setText(BaseUIUtil.formatPipsSpan(r.getLastPrice(), r.getPriceRule()));
			changeView.setText(BaseUIUtil.formatPipsSpan(r.getChangePercent(), r.getPriceRule()));
			bindPriceCell(lastView, r, delayedOrFrozen, false);
			bindPriceCell(changeView, r, delayedOrFrozen, true);
		}
	}

	/**
	 * Expanded view: binds the collapsed title, last and change the same way, then adds bid/ask,
	 * high/low and a position area.
	 */
	public class BidAskViewHolder extends ContractDetailsUnderlyingSection.UnderlyingViewHolder {
		/**
		 * Placeholder section shown when there are no positions; it is non-null only while that
		 * placeholder is displayed.
		 */
		public PositionSection extraSection;
		/**
		 * One wrapper per position, matched by index to the current positions list.
		 */
		public ArrayList<PositionSectionWrapper> extraViews = new ArrayList<>();

		public final TextView bidValue;
		public final TextView bidSize;
		public final View bidX;
		public final TextView askValue;
		public final TextView askSize;
		public final View askX;
		public final TextView highView;
		public final TextView lowView;
		public final View moreSeparator;
		public final ViewGroup sectionsContainer;

		public BidAskViewHolder(View rootView) {
			super(rootView);
			bidValue = rootView.findViewById(R.id.bid_value);
			bidSize = rootView.findViewById(R.id.bid_size);
			bidX = rootView.findViewById(R.id.bid_x);
			askValue = rootView.findViewById(R.id.ask_value);
			askSize = rootView.findViewById(R.id.ask_size);
			askX = rootView.findViewById(R.id.ask_x);
			highView = rootView.findViewById(R.id.high);
			lowView = rootView.findViewById(R.id.low);
			moreSeparator = rootView.findViewById(R.id.more_separator);
			sectionsContainer = rootView.findViewById(R.id.sections_container);
		}

		@Override
		public void bind(Record r, int delayedOrFrozen) {
			super.bind(r, delayedOrFrozen);
			bidValue.setText(BaseUIUtil.buildPriceSpan(r.getBid(), r.getPriceRule()));
			bidSize.setText(r.getBidSize());

			// The "x" between price and size shows when either one has text and is hidden only
			// when both are empty.
			BaseUIUtil.setVisibleOrGone(bidX, !StringUtils.isEmpty(r.getBid()) ||
					!StringUtils.isEmpty(r.getBidSize()));

			askValue.setText(BaseUIUtil.buildPriceSpan(r.getAsk(),r.getPriceRule()));
			askSize.setText(r.getAskSize());
			BaseUIUtil.setVisibleOrGone(askX, !StringUtils.isEmpty(r.getAsk()) ||
					!StringUtils.isEmpty(r.getAskSize()));

			highView.setText(BaseUIUtil.formatPipsSpan(r.getHigh(), r.getPriceRule()));
			lowView.setText(BaseUIUtil.formatPipsSpan(r.getLow(), r.getPriceRule()));

			// Same halted and delayed tests as bindPriceCell; bid and ask cells get only the
			// background and keep their text colors.
			boolean isHalted = r.isHalted() && !Control.getInstance().getAuthStore().isHaltedIgnored();
			boolean isDelayed = delayedOrFrozen == 1;
			setCellBackground(bidValue, isHalted, isDelayed);
			setCellBackground(bidSize, isHalted, isDelayed);
			setCellBackground(askValue, isHalted, isDelayed);
			setCellBackground(askSize, isHalted, isDelayed);
			bindPriceCell(highView, r, delayedOrFrozen, false);
			bindPriceCell(lowView, r, delayedOrFrozen, false);

			// positions
			PositionsInfo positions = r.getPositionsInfo();
			if (positions != null && PositionsInfo.hasPositions(r)) {
				List plist = positions.getPositions();
				// Views are rebuilt only when the position count changes, for example going from 1
				// to 2 accounts clears the container and creates 2 wrappers. With an equal count,
				// wrapper i is updated with position i in place.
				if (extraViews.size() != plist.size()) {
					sectionsContainer.removeAllViews();
					extraViews.clear();
					// Clearing the placeholder makes the no-position branch build a fresh
					// PositionSection if positions later disappear.
					extraSection = null;
					for (int i = 0; i < plist.size(); i++) {
						extraViews.add(PositionSectionWrapper.create(((PositionItem) plist.get(i)).getAccount(),
								sectionsContainer, getHost(), getSubscriptionModel()));
					}
				}
				for (int i = 0; i < extraViews.size(); i++) {
					extraViews.get(i).updatePosition(r, (PositionItem) plist.get(i));
				}

			} else {
				// Creates the placeholder on the first bind without positions, or after positions
				// were shown, and clears extraViews so a later positions list of non-zero size
				// rebuilds. Otherwise it only forwards the record.
				if (extraSection == null) {
					sectionsContainer.removeAllViews();
					extraViews.clear();
					extraSection = null;
					extraSection = new PositionSection(sectionsContainer, getHost(), getSubscriptionModel(), false);
				} else {
					extraSection.onRecordChangedOnUi(r);
				}
			}

			boolean hasPosition = (positions != null) && PositionsInfo.hasPositions(r);
			// A close price of exactly "0" counts as empty; the separator shows when there is a
			// position or a real close price.
			boolean isClosePriceEmpty = StringUtils.isEmpty(r.getClosePrice()) || StringUtils.equals(r.getClosePrice(), "0");
			BaseUIUtil.setVisibleOrGone(moreSeparator, hasPosition || !isClosePriceEmpty);
		}
	}

	/**
	 * Registered with the subscription's OrderDraft in attachWrapper and refreshWrapper, and
	 * applies incoming snapshots on the UI thread.
	 */
	public class UnderlyingRecordListener implements RecordSnapshot {
		/**
		 * Latest snapshot, written by onRecordReceived and read when updateRunnable runs.
		 */
		public Record record;
		/**
		 * Order matters: colorState is set first because hasVisibleData, used for visibility,
		 * reads it.
		 */
		public Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				Record record = getRecord(UnderlyingRecordListener.this);
				setColorState(ContractDetailsUnderlyingSection.this,
						BaseUIUtil.getMktDataShowModeForRecord(record, record.getMic(), false));
				BaseUIUtil.setVisibleOrGone(getRootView(), isShouldShow(UnderlyingRecordListener.this));
				// The More button is only enabled here and is not disabled again in this class.
				if (record.getSecType() != null) {
					getMoreButton(ContractDetailsUnderlyingSection.this).setEnabled(true);
				}
				// viewHolder is null-checked because it is created in bindData.
				if (isExpanded()) {
					getBidAskHolder(ContractDetailsUnderlyingSection.this)
							.bind(record, getColorState(ContractDetailsUnderlyingSection.this));
				} else {
					if (getViewHolder(ContractDetailsUnderlyingSection.this) != null) {
						getViewHolder(ContractDetailsUnderlyingSection.this)
								.bind(record, getColorState(ContractDetailsUnderlyingSection.this));
					}
				}
			}
		};

		public static Record getRecord(UnderlyingRecordListener listener) {
			return listener.record;
		}

		public static boolean isShouldShow(UnderlyingRecordListener listener) {
			return listener.hasVisibleData();
		}

		@Override
		public PartitionFlags getFilter() {
			// Collapsed sections report PartitionFlags.EMPTY. Because filter and field set follow
			// isExpanded, UnderlyingSubscription.refreshWrapper subscribes again when the section
			// is expanded.
			return isExpanded() ?
					getKeyFilter(ContractDetailsUnderlyingSection.this)
					: PartitionFlags.EMPTY;
		}

		@Override
		public void onRecordReceived(Record record) {
			this.record = record;
			// Each snapshot posts the same runnable, which binds whichever record is latest when
			// it runs.
			getHost().getHostActivity().runOnUiThread(updateRunnable);
		}

		@Override
		public FlagSet getFieldSet() {
			return isExpanded() ?
					getVisibleFields(ContractDetailsUnderlyingSection.this)
					: getAllFields();
		}

		/**
		 * Hides the section for INDEX underlyings and for show modes that isSupportedOrderType
		 * rejects; it needs record set and colorState already updated.
		 */
		public final boolean hasVisibleData() {
			boolean isDataAvailable = SecurityType.fromCode(record.getSecType()) != SecurityType.INDEX;
			boolean isSupportedOrderType = BaseUIUtil.isSupportedOrderType(getColorState(ContractDetailsUnderlyingSection.this));

			return isDataAvailable && isSupportedOrderType;
		}
	}
}
