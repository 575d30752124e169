/*
 * Keeps, for each numeric field tag, the set of ContractProvider objects that asked for it, plus a
 * list of PortfolioProvider objects, and fans records out to them. register expands a provider's
 * own and default fields into tags, queues tags that had no listener yet in pendingTags, and adds
 * the provider under each tag. unregister reverses this and drops a tag from pendingTags when its
 * set empties. notifyTags calls each listener at most once per call. Changes to the map are
 * guarded by a lock on listenersByTag.
 */
package app.impact.icons;

import control.AccountKey;
import control.ContractProvider;
import control.FixTagChangesSet;
import control.PortfolioProvider;
import control.Record;
import control.RecordListener;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import app.logging.Logger;
import portfolio.PartitionFlags;
import utils.LogThreadManager;
import utils.PrefixedLogger2;

public class ListenerRegistry {
	/**
	 * Maps a tag number to its listener set. This class never removes entries, so a tag whose last
	 * listener left keeps an empty set.
	 */
	public final Map<Integer, Set<ContractProvider>> listenersByTag = new HashMap<Integer, Set<ContractProvider>>();
	public final List<PortfolioProvider> partitionListeners = new CopyOnWriteArrayList<PortfolioProvider>();
	/**
	 * Tags that had no listener when first registered. Each tag is added at most once while it is
	 * in the list.
	 */
	public final List pendingTags = new CopyOnWriteArrayList();
	public final Logger log = new PrefixedLogger2("MktDataListeners");

	public ListenerRegistry() {
		super();
	}

	/** Registers the provider for all its fields. @return the tags that have been requested so far. */
	public List register(ContractProvider provider) {
		FlagSet fieldsToRequest = provider.getContractInfo();
		FlagSet defs = provider.getDefaultContractInfo();
		// Copies before merging when defaults exist, so neither merge nor the extra tags below
		// change the provider's own FlagSet.
		if (!defs.getFlags().isEmpty()) {
			fieldsToRequest = new FlagSet(fieldsToRequest);
			fieldsToRequest.merge(defs);
		}

		// -1 among the default fields adds these extra fields
		if (defs.getFlags().contains(-1)) {
			// This branch runs only when defs is non-empty, so the extras always go into the copy.
			// -1 itself stays among the tags and is registered like any other tag.
			fieldsToRequest.addFlag(MarketDataField.tag18);
			fieldsToRequest.addFlag(MarketDataField.tag685);
			fieldsToRequest.addFlag(MarketDataField.tag686);
			fieldsToRequest.addFlag(MarketDataField.tag687);
		}

		for (Object tagObject : fieldsToRequest.getFlags()) {
			Integer tag = (Integer) tagObject;
			MarketDataField field = MarketDataField.fromTag(tag); // populates collection of known fields
			// field.getValue() is the tag again, so this asks whether the tag has any listener. An
			// empty set left by unregister counts as none, so the tag is queued again.
			if (listenersFor((Integer) field.getValue()).isEmpty())  {
				// The lock makes check-and-add one step, so two concurrent registers cannot queue
				// the same tag twice.
				synchronized (pendingTags) {
					if (!pendingTags.contains(tag)) {
						pendingTags.add(tag);
					}
				}
			}
			addListener(tag.intValue(), provider);
		}
		if (provider instanceof PortfolioProvider) {
			PortfolioProvider partitionListener = (PortfolioProvider) provider;
			if (!partitionListeners.contains(partitionListener)) {
				partitionListeners.add(partitionListener);
			}
		}
		// Returns the whole live list of queued tags, not only the ones this call added.
		return pendingTags;
	}

	/**
	 * Uses double-checked locking: the unlocked get covers the common case, and the second get
	 * under the lock stops two threads from each putting a new set for the same tag. Adding a
	 * provider that is already present leaves one entry.
	 */
	public final void addListener(int field, ContractProvider listener) {
		Integer key = Integer.valueOf(field);
		Set listenersSet = (Set) listenersByTag.get(key);
		if (listenersSet == null) {
			synchronized (listenersByTag) {
				listenersSet = (Set) listenersByTag.get(key);
				if (listenersSet == null) {
					listenersSet = new CopyOnWriteArraySet<ContractProvider>();
					listenersByTag.put(key, listenersSet);
				}
			}
		}
		listenersSet.add(listener);
	}

	public List getPendingTags() {
		return pendingTags;
	}

	public final Set listenersFor(int fieldId) {
		Object key = Integer.valueOf(fieldId);
		Set listenersSet = (Set) listenersByTag.get(key);
		if (listenersSet == null) {
			synchronized (listenersByTag) {
				listenersSet = (Set) listenersByTag.get(key);
			}
		}
		// Returns the live set, or for a tag that was never registered an immutable empty set,
		// which throws UnsupportedOperationException on add.
		return listenersSet == null ? Collections.emptySet() : listenersSet;
	}

	public boolean hasListeners(int tag) {
		return !listenersFor(tag).isEmpty();
	}

	public final void logListener(ContractProvider listener) {
		log.debug("\tListener: " + listener);
	}

	/** a pending tag deleted from collection when there are no listeners left for it */
	public final void removePendingTag(Map.Entry removedEntry) {
		pendingTags.remove(removedEntry.getKey());
	}

	public void notifyListeners(Record record, FixTagChangesSet tagChanges) {
		notifyTags(pendingTags, record, tagChanges);
	}

	public void notifyTags(Collection tags, Record record, FixTagChangesSet tagChanges) {
		// Runs before any listener is called, even when no tag has listeners.
		AccountKey.getInstance().flushPending();
		Set notifiedListeners = null;
		for (Iterator iterator = tags.iterator(); iterator.hasNext();) {
			Integer tagId = (Integer) iterator.next();
			MarketDataField field = MarketDataField.fromTag(tagId);
			Set listeners = listenersFor((Integer) field.getValue());
			if (listeners.isEmpty()) {
				continue;
			}
			for (Iterator iterator2 = listeners.iterator(); iterator2.hasNext();) {
				RecordListener listener = (ContractProvider) iterator2.next();
				if (notifiedListeners == null) {
					notifiedListeners = new HashSet();
				}
				try {
					// A listener is marked before its call, so one that throws is not retried
					// under a later tag in this pass. Example: with L registered on tags 5 and 7
					// and tags [5, 7], L is called once, for tag 5.
					if (notifiedListeners.add(listener)) {  // this will filter duplicates
						listener.onRecordEvent(record, tagChanges);
					}
				} catch (Exception e) {
					log.error("notify error: " + LogThreadManager.describeThrowable(e) + ", listener: " + listener + ", record: " + record, e);
				}
			}
		}
	}

	public void notifyPartitionListeners(Record record) {
		if (partitionListeners.isEmpty()) {
			return;
		}
		// Each portfolio listener is called in turn, and an exception from one is logged without
		// stopping the others.
		for (Iterator iterator = partitionListeners.iterator(); iterator.hasNext();) {
			RecordListener listener = (PortfolioProvider) iterator.next();
			try {
				listener.onRecordChanged(record);
			} catch (Exception e) {
				log.error("notifyPartitionListener error: " + LogThreadManager.describeThrowable(e) + ", partitionListener: " + listener + ", record: " + record, e);
			}
		}
	}

	/**
	 * Returns null when there are no portfolio listeners; otherwise it returns
	 * PartitionFlags.build over each listener's portfolio.
	 */
	public String describePartitions() {
		if (!partitionListeners.isEmpty()) {
			PartitionFlags flags = new PartitionFlags();
			for (Iterator iterator = partitionListeners.iterator(); iterator.hasNext();) {
				PortfolioProvider listener = (PortfolioProvider) iterator.next();
				flags.add(listener.getPortfolio());
			}
			return flags.build();
		}
		return null;
	}

	public void logListeners(Record record) {
		Set allListeners = new HashSet();
		// Takes the union over all tag sets, so a provider registered on several tags is logged
		// once.
		listenersByTag.values().forEach((tagListeners) -> addAllInto(allListeners, tagListeners));
		log.debug("Listeners for record: " + record + (allListeners.isEmpty()? " are absent" : " are present"));
		allListeners.forEach((Consumer<ContractProvider>) (listener) -> logListener(listener));
	}

	public void unregister(ContractProvider listener) {
		// Under the lock, the listener is removed from every set. filter passes only the entries
		// whose set this removal left empty, and their tags leave pendingTags.
		synchronized (listenersByTag) {
			listenersByTag.entrySet().stream()
					.filter((entry) -> removeAndCheckEmpty(listener, entry))
					.forEach((entryForRemoval) -> removePendingTag(entryForRemoval));
		}
		if (listener instanceof PortfolioProvider) {
			partitionListeners.remove(listener);
		}
	}

	public static boolean removeAndCheckEmpty(ContractProvider listener, Map.Entry entry) {
		Set listeners = (Set) entry.getValue();
		// Returns true only if the listener was present and was the last one. && skips the isEmpty
		// check when nothing was removed, so sets that never held it are not reported.
		return listeners.remove(listener) && listeners.isEmpty();
	}

	public static void addAllInto(Set target, Set source) {
		target.addAll(source);
	}

}
