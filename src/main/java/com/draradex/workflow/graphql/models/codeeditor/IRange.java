/*
 * Holds a text span as start and end line numbers plus columns, with equality and hashing over all
 * four ints, so two ranges match only when every coordinate matches.
 */
package com.draradex.workflow.graphql.models.codeeditor;

public class IRange {
    private int endColumn;
    private int endLineNumber;
    private int startColumn;
    private int startLineNumber;

    public int getEndColumn() {
        return endColumn;
    }

    public int getEndLineNumber() {
        return endLineNumber;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public int getStartLineNumber() {
        return startLineNumber;
    }

    public void setEndColumn(int endColumn) {
        this.endColumn = endColumn;
    }

    public void setEndLineNumber(int endLineNumber) {
        this.endLineNumber = endLineNumber;
    }

    public void setStartColumn(int startColumn) {
        this.startColumn = startColumn;
    }

    public void setStartLineNumber(int startLineNumber) {
        this.startLineNumber = startLineNumber;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof IRange)) return false;
        final IRange other = (IRange) o;
        // Asking the other object's canEqual keeps equals symmetric: a subclass that overrides
        // canEqual can refuse to equal a plain IRange.
        if (!other.canEqual((Object) this)) return false;
        if (this.getEndColumn() != other.getEndColumn()) return false;
        if (this.getEndLineNumber() != other.getEndLineNumber()) return false;
        if (this.getStartColumn() != other.getStartColumn()) return false;
        if (this.getStartLineNumber() != other.getStartLineNumber()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof IRange;
    }

    @Override
    public int hashCode() {
        // Folds the four coordinates in declaration order, multiplying by 59 before each add, and
        // int overflow wraps; with all zeros the result is 1*59^4 = 12117361.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getEndColumn();
        result = result * PRIME + this.getEndLineNumber();
        result = result * PRIME + this.getStartColumn();
        result = result * PRIME + this.getStartLineNumber();
        return result;
    }

    @Override
    public String toString() {
        return "IRange(endColumn=" + this.getEndColumn() + ", endLineNumber=" + this.getEndLineNumber() + ", startColumn=" + this.getStartColumn() + ", startLineNumber=" + this.getStartLineNumber() + ")";
    }
}
