package com.dalmeria.inevent.service.abstractions;

/**
 * A request for one page of a list: at most limit items, starting after offset of them.
 */
public class NetworkListEvent {
    public Integer limit = null;
    public Integer offset = null;

    public NetworkListEvent(Integer limit, Integer offset) {
        this.limit = limit;
        this.offset = offset;
    }
}
