/*
 * Notified with a row position and its new checked state.
 */
package com.dravoro.translationpen.checklist;

public interface OnCustomCheckListener {
    void kylinCheckChange(int position, boolean isCheck);

}
