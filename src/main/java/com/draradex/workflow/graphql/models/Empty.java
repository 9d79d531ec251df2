/*
 * Wraps a single int, t; Lombok derives equals, hashCode and toString from it, so instances with
 * the same t compare equal.
 */
package com.draradex.workflow.graphql.models;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class Empty {
    private int t;
    public Empty(int t) {
        this.setT(t);
    }
    public int getT() {
        return t;
    }
    public void setT(int t) {
        this.t = t;
    }
}
