package com.draradex.workflow.builtin.triggers.scheduler;

/**
 * CRON fires from the cron expression; MANUAL is the default type.
 */
public enum SchedulerType {
  CRON, MANUAL
}
