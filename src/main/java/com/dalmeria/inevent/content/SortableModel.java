package com.dalmeria.inevent.content;

/**
 * Base of the models that a schedule mixes and sorts, such as lectures and meetings. Natural
 * order is by getDate(), earliest first.
 */
public abstract class SortableModel extends AbstractModel implements Comparable<SortableModel> {

    public abstract long getDate();

    @Override
    public int compareTo(SortableModel another) {
        return Long.compare(getDate(), another.getDate());
    }
}
