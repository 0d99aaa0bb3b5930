/*
 * Selection contract for a checkable list: single choice through radioCheck and radioResult,
 * multiple choice through check, multAllCheck and the mult queries.
 */
package com.dravoro.translationpen.checklist;

import java.util.List;

public interface CustomCheckListImpl {
    // 单选最终结果
    int radioResult();

    // 多选最终结果
    List<Integer> multResults();

    // 多选数量
    int multCount();

    // 多选全选
    boolean isMultAll();

    // 多选全选或全不选
    void multAllCheck(boolean isAll);

    // 单选
    void radioCheck(int position);

    // 选中指定项
    void check(int position);

    void lazyUpdate();
}
