/*
 * Implementers supply one String through filterField for callers to use.
 */
package com.dalmeria.inevent.listener;

public interface ModelFilter {
    String filterField();
}
