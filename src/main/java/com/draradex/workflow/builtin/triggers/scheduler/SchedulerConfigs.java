package com.draradex.workflow.builtin.triggers.scheduler;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import java.time.Duration;
import java.time.ZoneId;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.parquet.Strings;

@Data
@EqualsAndHashCode(callSuper = true)
public class SchedulerConfigs extends AbstractNodeConfigurationData {
  private SchedulerType type = SchedulerType.MANUAL;
  private String cronExpression;
  private String cronTimeZone = ZoneId.systemDefault().getId();
  private int repeatNumber = 1;
  private TimeUnit timeUnit = TimeUnit.HOURS;
  private String timeValue = "00:00";

  private Duration expireScheduledAfter = Duration.ofMinutes(30);
  private int maxActiveIterations = 1;

  public SchedulerConfigs(){
    // The cron expression starts empty rather than null.
    setCronExpression("");
  }

  public ZoneId timeZoneId(ZoneId workflowTimezone) {
    // An empty or null zone falls back to the workflow zone; any other text goes through TimeZone,
    // which maps an unknown ID to GMT instead of throwing.
    if (Strings.isNullOrEmpty(cronTimeZone)) return workflowTimezone;
    return TimeZone.getTimeZone(cronTimeZone).toZoneId();
  }
}
