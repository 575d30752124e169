/*
 * Sorts order series into a tree order using parent links. Each series uses getLast() as its id
 * and getFirst() as its parent id. On the first compare the comparator indexes the list by id, and
 * assignChains stores on every series the ids of its ancestors, nearest first, plus a limit.
 * compare puts a series found in the other's chain first, orders siblings with compareSeries
 * (larger getMin first, then larger id), and places members of different branches by the ancestors
 * just below their nearest common ancestor.
 */
package utils;

import app.logging.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public abstract class OrderChainSorter {
    /**
     * The list is kept, not copied, and is read only when the id table is built, so series added
     * later are missed unless init runs again.
     */
    public static ObjectComparator chainComparator(List orderChains) {
        return new OrderChainSorter.ChainComparator(orderChains);
    }

    public static ObjectComparator create(List orderChains) {
        return chainComparator(orderChains);
    }

    public static class ChainComparator implements ObjectComparator {
        public Hashtable m_orderChainsById;
        public final List m_orderChains;

        public ChainComparator(List orderChains) {
            this.m_orderChains = orderChains;
        }

        /**
         * For each series, clears its chain, then follows getFirst() links through the table,
         * collecting each parent id until a series has no parent or an id is not in the table. The
         * walk stops at the first id it cannot find, so only the last chain entry can be missing
         * from the table.
         */
        public static void assignChains(Hashtable orderChainsById) {
            if (orderChainsById != null) {
                // Scratch list reused for every series and emptied at the start of each.
                PipeVector nextChain = new PipeVector(10);
                Enumeration chainIds = orderChainsById.keys();

                while(chainIds.hasMoreElements()) {
                    LongSeries series = (LongSeries)orderChainsById.get((Long)chainIds.nextElement());
                    // Resetting first leaves a series with no parent with a null chain and limit
                    // 0, even if the table was processed before.
                    series.setLimit(0);
                    series.setAll((Long[])null);
                    nextChain.removeAllElements();
                    Long parentId = series.getFirst();

                    // Follow the parent links while they stay inside the table.
                    while(parentId != null) {
                        nextChain.add(parentId);
                        LongSeries parent = (LongSeries)orderChainsById.get(parentId);
                        if (parent == null) {
                            parentId = null;
                            continue;
                        }
                        parentId = parent.getFirst();
                    }

                    if (nextChain.size() > 0) {
                        Long[] chain = new Long[nextChain.size()];
                        nextChain.toArray(chain);
                        series.setAll(chain);
                        // Counts the chain ids present in the table, capped at 2. With A (id 1, no
                        // parent), B (id 2, parent 1) and C (id 3, parent 2), C gets [2, 1] and
                        // limit 2 and B gets [1] and limit 1. A series whose parent id 9 is absent
                        // gets [9] and limit 0.
                        int limit = Math.min(2, orderChainsById.get(chain[chain.length - 1]) != null ? chain.length : chain.length - 1);
                        series.setLimit(limit);
                    }
                }

            }
        }

        /**
         * Orders by getMin() with null taken as 0, then by getLast() on a tie, larger value first.
         * Mins 5 and 3 return -1, so the min-5 series sorts ahead; equal mins with ids 10 and 12
         * return 1, putting id 12 first.
         */
        public int compareSeries(LongSeries first, LongSeries second) {
            long firstValue = first.getMin() == null ? 0L : first.getMin();
            long secondValue = second.getMin() == null ? 0L : second.getMin();
            if (firstValue == secondValue) {
                firstValue = first.getLast();
                secondValue = second.getLast();
            }

            return firstValue == secondValue ? 0 : (firstValue < secondValue ? 1 : -1);
        }

        /**
         * Scans the chain from its far end and returns the most distant ancestor present in the
         * table; with no chain, or none found, returns the series itself.
         */
        public final LongSeries findAncestor(LongSeries series) {
            Long[] chain = series.getAll();
            if (chain == null) {
                return series;
            } else {
                LongSeries result = series;

                for(int i = chain.length - 1; i > -1; --i) {
                    LongSeries ancestor = (LongSeries)this.m_orderChainsById.get(chain[i]);
                    if (ancestor != null) {
                        result = ancestor;
                        break;
                    }
                }

                return result;
            }
        }

        public void init() {
            this.m_orderChainsById = new Hashtable(this.m_orderChains.size());

            for(int i = 0; i < this.m_orderChains.size(); ++i) {
                LongSeries series = (LongSeries)this.m_orderChains.get(i);
                this.m_orderChainsById.put(series.getLast(), series);
            }

            assignChains(this.m_orderChainsById);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Because the table is built lazily, the list must hold every series before sorting
            // starts.
            if (this.m_orderChainsById == null) {
                this.init();
            }

            LongSeries first = (LongSeries)o1;
            LongSeries second = (LongSeries)o2;
            if (StringUtils.areEqual(first.getLast(), second.getLast())) {
                return 0;
            }
            // Same parent id means siblings, ordered directly by compareSeries.
            if (StringUtils.areEqual(first.getFirst(), second.getFirst())) {
                return this.compareSeries(first, second);
            }
            // Exactly one side reports hasValues(). If the other side's id is in that side's
            // chain, the other is its ancestor and goes first; otherwise the plain side is
            // compared with the chained side's farthest ancestor in the table.
            if (first.hasValues() ^ second.hasValues()) {
                LongSeries plain;
                if (first.hasValues()) {
                    plain = second;
                } else {
                    plain = first;
                }

                LongSeries chained;
                if (first.hasValues()) {
                    chained = first;
                } else {
                    chained = second;
                }

                if (CollectionUtils.indexOf(chained.getAll(), plain.getLast()) <= -1) {
                    LongSeries ancestor = this.findAncestor(chained);
                    // Keeps the argument order and swaps only the chained side for its ancestor,
                    // so the sign still refers to first versus second.
                    return this.compareSeries(plain != first ? ancestor : first, plain != second ? ancestor : second);
                }
                return first.hasValues() ? 1 : -1;
            }
            if (!first.hasValues() || !second.hasValues()) {
                return 0;
            }
            return this.compareNonZero(first, second);
        }

        /**
         * Both sides have chains. Finds their nearest common ancestor, then compares the ancestors
         * one level below it on each side, or the series themselves when it is their direct
         * parent. With R (id 1), its children A (id 2) and B (id 3), and C (id 4) under A,
         * comparing C and B finds id 1, takes A for C and B for B, and compares A with B. When
         * both sides lead to the same ancestor, the side with the chain that is not longer gets
         * -1.
         */
        private int compareNonZero(LongSeries first, LongSeries second) {
            Long[] firstChain = first.getAll();
            Long[] secondChain = second.getAll();
            Long[] longer = firstChain.length >= secondChain.length ? firstChain : secondChain;
            Long[] shorter = longer == firstChain ? secondChain : firstChain;
            int shortIndex = -1;
            int longIndex = -1;

            // Find the first common id of both chains.
            for(int i = 0; i < shorter.length; ++i) {
                longIndex = CollectionUtils.indexOf(longer, shorter[i]);
                if (longIndex > -1) {
                    shortIndex = i;
                    break;
                }
            }

            // No shared id: the farthest in-table ancestors are compared instead.
            if (shortIndex <= -1) {
                return this.compareSeries(this.findAncestor(first), this.findAncestor(second));
            }

            Long shortKey;
            // The id one step closer to the series than the common ancestor; at index 0 the common
            // ancestor is the direct parent, so the series' own id is used.
            if (shortIndex - 1 > -1) {
                shortKey = shorter[shortIndex - 1];
            } else if (shorter == firstChain) {
                shortKey = first.getLast();
            } else {
                shortKey = second.getLast();
            }

            Long longKey;
            if (longIndex - 1 > -1) {
                longKey = longer[longIndex - 1];
            } else if (longer == firstChain) {
                longKey = first.getLast();
            } else {
                longKey = second.getLast();
            }

            // Chains are matched by identity, so when both are the same length the first chain
            // counts as longer and the second as shorter.
            LongSeries firstParent = first.getAll() == shorter ? (LongSeries)this.m_orderChainsById.get(shortKey) : (LongSeries)this.m_orderChainsById.get(longKey);
            LongSeries secondParent = second.getAll() == shorter ? (LongSeries)this.m_orderChainsById.get(shortKey) : (LongSeries)this.m_orderChainsById.get(longKey);
            if (secondParent != firstParent) {
                return this.compareSeries(firstParent, secondParent);
            }
            return firstChain.length <= secondChain.length ? -1 : 1;
        }
    }
}
