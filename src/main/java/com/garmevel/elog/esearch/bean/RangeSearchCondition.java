/*
 * A range filter on a named field, with inclusive bounds of any type. Equality and hash code use
 * only gte and lte, not the inherited state.
 */
package com.garmevel.elog.esearch.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
@Data
public class RangeSearchCondition<T> extends BaseSearchCondition{

    // 大于等于
    private T gte;

    // 小于等于
    private T lte;

    public RangeSearchCondition(String fieldName, T gte, T lte){
        super(fieldName);
        this.gte = gte;
        this.lte = lte;
    }
}
