/*
 * A tab reports its Tab.Type and handles being selected again.
 */
package com.dalmeria.inevent.listener;

import com.dalmeria.inevent.content.Tab;

public interface InEventTab {
    Tab.Type getType();

    void onTabReSelect();
}
