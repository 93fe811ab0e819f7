package com.dalmeria.inevent.service.abstractions;

/**
 * A request that got no response. emptyContent marks an answer that came without content rather
 * than a network failure.
 */
public class ErrorEvent {
    public Throwable throwable = null;
    private boolean emptyContent = false;

    public ErrorEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    public boolean isEmptyContent() {
        return emptyContent;
    }

    public ErrorEvent setEmptyContent(boolean emptyContent) {
        this.emptyContent = emptyContent;
        return this;
    }
}
