package com.dalmeria.inevent.service;

import com.dalmeria.inevent.content.PendingRequest;
import com.google.gson.JsonObject;

import java.util.Iterator;

/**
 * A request that can be stored as a PendingRequest when it fails and sent again later by
 * SyncCheckInService. Subclasses need a public no-argument constructor, since the stored class
 * name is instantiated before fromJson is called.
 */
public abstract class OfflineRequest {
    private Iterator<PendingRequest> iterator = null;
    private PendingRequest targetPendingRequest = null;

    public abstract JsonObject toJson();

    public abstract OfflineRequest fromJson(JsonObject jsonObject);

    public Iterator<PendingRequest> getIterator() {
        return iterator;
    }

    public void setIterator(Iterator<PendingRequest> iterator) {
        this.iterator = iterator;
    }

    public PendingRequest getTargetPendingRequest() {
        return targetPendingRequest;
    }

    public void setTargetPendingRequest(PendingRequest targetPendingRequest) {
        this.targetPendingRequest = targetPendingRequest;
    }
}
