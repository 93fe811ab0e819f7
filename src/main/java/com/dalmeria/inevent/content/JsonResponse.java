package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * One element of the API's {"data": [...]} envelope, kept as raw JSON for callers that read its
 * keys themselves.
 */
public class JsonResponse {

    public JsonObject self;

    public JsonResponse(JsonObject self) {
        this.self = self;
    }
}
