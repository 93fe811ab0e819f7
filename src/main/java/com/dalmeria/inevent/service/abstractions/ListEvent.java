/*
 * Carries one Retrofit list response between a service and its listeners on the bus.
 */
package com.dalmeria.inevent.service.abstractions;

import java.util.List;

import retrofit2.Response;

public class ListEvent<T> {
    public Response<List<T>> response = null;

    public ListEvent(Response<List<T>> response) {
        this.response = response;
    }
}
