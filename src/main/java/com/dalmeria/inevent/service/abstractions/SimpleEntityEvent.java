/*
 * Carries one Retrofit single-entity response to listeners on the bus.
 */
package com.dalmeria.inevent.service.abstractions;

import retrofit2.Response;

public class SimpleEntityEvent<T> {
    public Response<T> response = null;

    public SimpleEntityEvent(Response<T> response) {
        this.response = response;
    }
}
