package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * A request that failed offline, kept for SyncCheckInService to send again: the request as JSON
 * and the class name of the OfflineRequest that rebuilds it.
 */
public class PendingRequest {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String jsonEvent;
    @DatabaseField
    private String module;
    /**
     * False until a replay succeeds.
     */
    @DatabaseField
    private boolean sended;

    public PendingRequest() {
    }

    public PendingRequest(String jsonEvent, String module, boolean sended) {
        this.jsonEvent = jsonEvent;
        this.module = module;
        this.sended = sended;
    }

    public String getJsonEvent() {
        return jsonEvent;
    }

    public String getModule() {
        return module;
    }

    public void setSended(boolean sended) {
        this.sended = sended;
    }
}
