package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

public class JsonResponse {

    public JsonObject self;

    public JsonResponse(JsonObject self) {
        this.self = self;
    }
}
