/*
 * Data holder with a public selection flag, false by default.
 */
package com.dravoro.translationpen.checklist;

public class CheckListEntity {
    public boolean isCheck = false;
}
