/**
 * @title Count runs in a state
 * @tags state, counter, StateUtil
 * Adds one to a counter kept for the whole execution and answers the new value.
 */
StateUtil.inc("runs")
