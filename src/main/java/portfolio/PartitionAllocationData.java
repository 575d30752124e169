/*
 * Turns a JSON array of objects into a fixed list of PartitionAllocation entries, each built by
 * re-reading the object's text through AccountSummaryData.parse. It then answers lookups on that
 * list: filtering by a predicate and finding an entry by partition id.
 */
package portfolio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;

import app.logging.StringUtils;
import utils.CommonUtils2;

/**
 * The positions of a contract in the partitions of the account: a JSON array of the summary values
 * of each (see {@link PartitionAllocation}).
 */
public class PartitionAllocationData {
    private final List<PartitionAllocation> partitions;

    public PartitionAllocationData(List<PartitionAllocation> partitions) {
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // reach this one.
        this.partitions = Collections.unmodifiableList(new ArrayList<>(partitions));
    }

    public static PartitionAllocationData parse(String json) {
        List<PartitionAllocation> list = new ArrayList<>();
        if (StringUtils.isNotEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(new PartitionAllocation(AccountSummaryData.parse(array.getJSONObject(i).toString())));
                }
            } catch (JSONException e) {
                CommonUtils2.logError("PartitionAllocationData: can't read " + json);
            }
        }
        // Always returns an instance, whose list is empty when nothing could be read.
        return new PartitionAllocationData(list);
    }

    public List<PartitionAllocation> getPartitions() {
        return partitions;
    }

    public List<AccountSummaryData> getPartitionsForCriteria(Function1<AccountSummaryData, Boolean> criteria) {
        List<AccountSummaryData> result = new ArrayList<>();
        for (PartitionAllocation p : partitions) {
            // A null answer from the predicate counts as no match, with no unboxing
            // NullPointerException.
            if (Boolean.TRUE.equals(criteria.invoke(p))) {
                result.add(p);
            }
        }
        return result;
    }

    /** The position held through the partition of the id, or null. */
    public PartitionAllocation findAllocation(String partitionId) {
        // If ids repeat, the first entry in array order wins.
        for (PartitionAllocation p : partitions) {
            if (StringUtils.areEqual(partitionId, p.getPartitionId())) {
                return p;
            }
        }
        return null;
    }

    public static boolean hasAny(List partitions) {
        return partitions != null && !partitions.isEmpty();
    }
}
