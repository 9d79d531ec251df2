/*
 * Carries two long markers, the last iteration and the last message seen, with equality and
 * hashing over both values.
 */
package com.draradex.workflow.graphql.models.execution;

public class MarkSeenInput {
    private long lastIterationSeen;
    private long lastMessageSeen;

    public long getLastIterationSeen() {
        return lastIterationSeen;
    }

    public long getLastMessageSeen() {
        return lastMessageSeen;
    }

    public void setLastIterationSeen(long lastIterationSeen) {
        this.lastIterationSeen = lastIterationSeen;
    }

    public void setLastMessageSeen(long lastMessageSeen) {
        this.lastMessageSeen = lastMessageSeen;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MarkSeenInput)) return false;
        final MarkSeenInput other = (MarkSeenInput) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality, so
        // equals stays symmetric.
        if (!other.canEqual((Object) this)) return false;
        if (this.getLastIterationSeen() != other.getLastIterationSeen()) return false;
        if (this.getLastMessageSeen() != other.getLastMessageSeen()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MarkSeenInput;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $lastIterationSeen = this.getLastIterationSeen();
        // Each long is folded to an int by XORing its high 32 bits into its low bits; small values
        // pass unchanged, so markers 5 and 7 hash to (1*59+5)*59+7 = 3783, while -1 folds to 0.
        result = result * PRIME + (int) ($lastIterationSeen >>> 32 ^ $lastIterationSeen);
        final long $lastMessageSeen = this.getLastMessageSeen();
        result = result * PRIME + (int) ($lastMessageSeen >>> 32 ^ $lastMessageSeen);
        return result;
    }

    @Override
    public String toString() {
        return "MarkSeenInput(lastIterationSeen=" + this.getLastIterationSeen() + ", lastMessageSeen=" + this.getLastMessageSeen() + ")";
    }
}
