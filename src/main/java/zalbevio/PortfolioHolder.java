/*
 * Holds one portfolio's positions as a base set and a live set combined into a merged Position.
 * load routes incoming children by field-type flags, merges child positions, registers account
 * children in a shared key map and rebuilds merged. When two holders register one account value,
 * the later one absorbs the earlier holder's base children it lacks and takes over the map entry.
 */
package zalbevio;

import app.xml.tags.AlertFieldIds;
import app.xml.tags.BaseTagWriter;
import app.xml.tags.PortfolioChild;

import control.Control;

import java.util.List;
import java.util.Map;
import java.util.Set;

import portfolio.Position;

import utils.CommonUtils2;

public class PortfolioHolder {
    public final Position liveSet = new Position();
    public final Position baseSet = new Position();
    public Position merged;
    public boolean live; // if holder is in live mode, in this case liveSet could be used

    /**
     * With no data set, base and live stay empty and merged starts as an empty Position.
     */
    public PortfolioHolder(Position  otherSet, boolean isLive, Map otherKeys) {
        live = isLive;
        if (otherSet != null) {
            load(otherSet, otherKeys);
        } else {
            merged = new Position();
        }
    }

    public int count() {
       return baseSet.getConid();
    }

    /**
     * Appends children and child positions but overwrites the record and parent, so in buildMerged
     * the live set's record and parent replace the base set's.
     */
    public final void copyTo(Position from, Position dest) {
        for (PortfolioChild portfoloChild : (List<PortfolioChild>) from.getChildren()) {
            dest.addChild(portfoloChild);
        }
        dest.setRecord( from.getRecord10() );
        dest.setParentPosition(from.getParentPosition());
        dest.getChildPositions().putAll(from.getChildPositions());
    }

    public final Position buildMerged() {
        Position merged = new Position();
        copyTo(baseSet, merged);
        if (isLive()) {
            copyTo(liveSet, merged);
        }
        return merged;
    }

    public boolean hasLiveRows() {
        return liveSet.isFlagSet();
    }

    public boolean isLive() {
        return live;
    }

    public void mergeMissingInto(Position comboPositions) {
        // Copies only base children whose field type is absent from the target, leaving existing
        // target children as they are.
        for (PortfolioChild child : (List<PortfolioChild>) baseSet.getChildren()) {
            PortfolioChild comboChild = comboPositions.findChild(child.getFieldType());
            if (comboChild == null) {
                comboPositions.addChild(child);
            }
        }
    }

    public Position getMerged() {
        return merged;
    }

    public void load(Position dataSet, Map otherKeys) {
        // Child positions go into the live set's table even when the holder is not live; a
        // matching key merges into the existing entry.
        if ( ! dataSet.getChildPositions().isEmpty() ) {
            Map mainChildTable = liveSet.getChildPositions();
            for (Map.Entry entry : ( (Set<Map.Entry>) dataSet.getChildPositions().entrySet())) {
                Position livePosition = (Position)mainChildTable.get(entry.getKey());
                if (livePosition != null) {
                    livePosition.mergeFrom((Position)entry.getValue());
                } else {
                    mainChildTable.put((Integer)entry.getKey(), (Position)entry.getValue());
                }
            }
        }
        for (PortfolioChild child : (List<PortfolioChild>) dataSet.getChildren()) {
            AlertFieldIds.AlertFieldType id = child.getFieldType();
            // Children whose type flags have the 2 bit set belong to the base set; others are kept
            // only in live mode and dropped otherwise.
            if ( (id.getFlags() & 2) > 0) {
                baseSet.insertChild(child);
                if (id == AlertFieldIds.ACCOUNT) {
                    registerKey(otherKeys, (BaseTagWriter) child);
                }
            } else if (isLive()) {
                liveSet.insertChild(child);
            }
        }
        merged = buildMerged();
    }

    public final void registerKey(Map keys, BaseTagWriter tag) {
        String key = tag.getValue();
        PortfolioHolder otherHolder = (PortfolioHolder)keys.get(key);
        if (otherHolder == null) {
            keys.put(key, this);
        } else if (otherHolder != this) {
            otherHolder.mergeMissingInto(baseSet);
            keys.put(key, this);
        }
    }

    public void setLive(boolean val) {
        // Only the list from liveSet.getChildren() is cleared on leaving live mode; live child
        // positions and merged are left as they are until load runs again.
        if (live && !val) {
            liveSet.getChildren().clear(); // remove all live positions
        }
        live = val;
        if (Control.isDebugEnabled()) {
            CommonUtils2.logWithFlag(baseSet.getTickerSymbol() + " LIVE=" + val, true);
        }
    }

    public String getName() {
        return baseSet.getTickerSymbol();
    }
}
