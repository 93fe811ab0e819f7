/*
 * Implementers expose their RecyclerView through a single getter.
 */
package com.dalmeria.inevent.listener;

import android.support.v7.widget.RecyclerView;

public interface NetworkingFragmentInterface {
    RecyclerView getRecyclerView();
}
