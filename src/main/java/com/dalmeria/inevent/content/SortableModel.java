package com.dalmeria.inevent.content;

public abstract class SortableModel extends AbstractModel implements Comparable<SortableModel> {

    public abstract long getDate();

    @Override
    public int compareTo(SortableModel another) {
        return Long.compare(getDate(), another.getDate());
    }
}
