/* Stand-in for the content server client: one search condition of a listener (index id, operator, value). */
package com.sag.eform.common;

import java.io.Serializable;

public class SearchString implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Integer indexId;
    private final String operator;
    private final String value;

    public SearchString(Integer indexId, String operator, String value) {
        this.indexId = indexId;
        this.operator = operator;
        this.value = value;
    }

    @Override
    public String toString() {
        return indexId + " " + operator + " " + value;
    }
}
