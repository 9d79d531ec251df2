/**
 * @title Keep a value between iterations
 * @tags state, StateUtil
 * Stores a text in an execution state and reads it back (getString answers null when never set).
 */
StateUtil.setString("lastRun", InstantUtil.formatted(Instant.now()));
StateUtil.getString("lastRun")
