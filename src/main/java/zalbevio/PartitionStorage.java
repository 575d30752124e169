/*
 * Builds a two-level tree of partitions and a display list from it. Every partition is indexed by
 * id; one with a parent id is attached as a child of an already added root with that id, and
 * otherwise, including when no match exists, becomes a root itself. The display list holds each
 * root's display partition and is rebuilt by buildDisplayList, while updatePartition patches the
 * stored partition and swaps its display partition into that list by id.
 */
package zalbevio;

import app.logging.StringUtils;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import portfolio.Partition;

import utils.CommonUtils2;

public class PartitionStorage {
    /**
     * Holds every added partition, children included; a repeated id replaces the earlier map
     * entry.
     */
    public Map partitionsById = new HashMap();
    public List rootPartitions;
    /**
     * Stays null until buildDisplayList runs with at least one root.
     */
    public List displayPartitions;
    public String positionsHolderId;

    public PartitionStorage(List partitions) {
        // Parents must come before their children in the list, because a child only finds roots
        // added earlier.
        for (Partition partition : (List<Partition>) partitions) {
            addPartition(partition);
        }
        buildDisplayList();
    }

    public final void addPartition(Partition partition) {
        String id = partition.getId();
        partitionsById.put( id, partition);

        String parentId = partition.getParentId();
        if ( StringUtils.isNotEmpty(parentId)) {
            Partition parent = null;
            if (rootPartitions != null) {
                // Only roots are searched, so a partition whose parent is itself a child ends up
                // as a root.
                for (Partition p : (List<Partition>) rootPartitions) {
                    if (StringUtils.areEqual(p.getId(), parentId)) {
                        parent = p;
                        break;
                    }
                }

                if (parent != null) {
                    parent.addChild(partition);
                    return;
                }
                CommonUtils2.logError("Root partitions with id=" + parentId + " not found - will pot this partition as root node");
            } else {
                CommonUtils2.logError("No root partitions defined to find a parent with id=" + parentId + " - will put this partition as root node");
            }
        }

        if (rootPartitions == null) {
            // Created lazily, so the list is null when no partitions have been added.
            rootPartitions = new ArrayList();
        }

        rootPartitions.add(partition);
    }

    public final void buildDisplayList() {
        if (rootPartitions != null) {
            int n = rootPartitions.size();
            displayPartitions = new ArrayList(n);

            for (Partition partition : (List<Partition>) rootPartitions)  {
                partition = partition.getDisplayPartition();
                displayPartitions.add(partition);
            }
        }
    }

    public Partition getPartition(String id) {
        return (Partition) partitionsById.get(id);
    }

    public List getDisplayList() {
        return displayPartitions;
    }

    public Partition getFirstRoot() {
        return !CommonUtils2.isCollectionEmpty(rootPartitions) ? (Partition) rootPartitions.get(0) : null;
    }

    /**
     * Merges the update into the stored instance and returns its display partition, or null when
     * the id is unknown.
     */
    public Partition updatePartition(Partition updatedPartition) {
        String id = updatedPartition.getId();
        Partition originalPartition = getPartition(id);
        if (originalPartition != null) {
            originalPartition.update(updatedPartition);

            Partition pp = originalPartition.getDisplayPartition();
            replaceInDisplayList( pp);
            return pp;
        } else {
            CommonUtils2.logWarning("not found partition with rowId=" + id);
        }

        return null;
    }

    /** The key of the portfolio the tree belongs to: the id of its first root partition. */
    public String getKey() {
        Partition root = getFirstRoot();
        return root != null ? root.getId() : null;
    }

    public void setPositionsHolder(String positionsHolderId) {
        setPositionsHolderId(positionsHolderId);
    }

    public String getPositionsHolderId() {
        return positionsHolderId;
    }

    public void setPositionsHolderId(String positionsHolderId) {
        if (Control.isDebugEnabled()) {
            CommonUtils2.logWarning("PartitionStorage.setPositionsHolderId() " + positionsHolderId);
        }
        this.positionsHolderId = positionsHolderId;
    }

    /**
     * Builds a new list and assigns it, so a list returned earlier by getDisplayList keeps its old
     * entries; entries are matched on the id of the partition passed in.
     */
    public final void replaceInDisplayList(Partition changed) {
        if (displayPartitions != null) {
            String id = changed.getId();
            int n = displayPartitions.size();

            ArrayList original = new ArrayList(n);

            for (Partition d : (List<Partition>) displayPartitions) {
                if ( StringUtils.areEqual(d.getId(), id)) {
                    d = changed;
                }
                original.add(d);
            }

            displayPartitions = original;
        }
    }

}
