package com.dalmeria.view;

/**
 * A view whose percent SmoothHandler can move step by step towards a new value.
 */
public interface ISmoothTarget {

    float getPercent();

    void setPercent(float percent);

    void setSmoothPercent(float percent);
}
