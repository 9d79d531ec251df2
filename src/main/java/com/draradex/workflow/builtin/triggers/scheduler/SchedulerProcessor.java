package com.draradex.workflow.builtin.triggers.scheduler;

import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowInput;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowTriggerOutput;
import com.draradex.workflow.engine.core.models.node.trigger.NodeTriggerType;
import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.processor.TriggerDispatcher;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorProperty;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorTrigger;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;
import com.draradex.workflow.engine.core.storage.stores.NodeValueStore;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import lombok.Getter;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.scheduling.support.CronExpression;

@Getter
@NodeProcessor(
    id = "Scheduler", category = NodeCategory.GENERAL,
    triggerType = NodeTriggerType.THREAD, triggerOnly = true,
    properties = {
        @NodeProcessorProperty(id = "SCHEDULER_TIME",
            description = "", dataType = FlowDataType.LocalDateTime
        )
    }
)
public class SchedulerProcessor
    extends NodeProcessorTrigger<EmptyData, SchedulerConfigs> {

  @NotNull
  public static SchedulerProcessor create(ProcessorContext context) {
    return new SchedulerProcessor(context);
  }

  private final NodeValueStore<Integer> lastRunRevision;
  private final NodeValueStore<ZonedDateTime> lastStoredRunTime;

  private ZoneId zoneId;
  private String cronExpression;

  private CronExpression generator;
  private boolean nextRunUpdated = false;

  public SchedulerProcessor(ProcessorContext context) {
    super(context);
    zoneId = manager().getWorkFlowConfigs().timeZoneId();
    lastRunRevision = getContext()
        .createStore("lastRunRevision", Integer.class, 0);
    lastStoredRunTime = getContext().createStore("lastStoredRunTime",
        ZonedDateTime.class, now()
    );
  }

  @Contract(" -> new")
  private @NotNull ZonedDateTime now() {
    // All times here are in the active zone and cut to whole seconds.
    return ZonedDateTime.now(zoneId).truncatedTo(ChronoUnit.SECONDS);
  }

  @Override
  public void onStart(int revision,
                      @NotNull SchedulerConfigs configurations) {
    try {
      zoneId = configurations
          .timeZoneId(manager().getWorkFlowConfigs().timeZoneId());
      cronExpression = configurations.getCronExpression();

      // A newer revision resets the stored last run time to now, so a changed schedule only fires
      // for times after the restart instead of replaying missed ones.
      if (lastRunRevision.get() < revision) {
        lastStoredRunTime.set(now());
        logger().info("Restarting the last run expression: {}, and time: {} (" +
                "Revision: {} to {})", cronExpression,
            lastStoredRunTime.get(), lastRunRevision.get(),
            revision
        );
      }
      // Clears the published next run before the generator is parsed; the next trigger call
      // publishes it once nextRunUpdated is still false.
      updateNextRun(null);

      lastRunRevision.set(revision);

      // Parsing comes after the revision is recorded, so a bad expression still marks this
      // revision as started and leaves generator unset, making every later next-run lookup throw.
      generator = CronExpression.parse(cronExpression);
      logger().info("Started Scheduler Expression: {}, Timezone: {}, Last: {}",
          cronExpression, zoneId, lastStoredRunTime.get()
      );
    } catch (Exception e) {
      logger().error("Failed while starting {}", getId(), e);
      addError("Scheduled Start", e.getMessage(), e);
      // The error is recorded on the node and then rethrown so the start itself fails.
      throw e;
    }
  }

  @Override
  public void onDestroy() {
    lastRunRevision.close();
    lastStoredRunTime.close();
  }

  @Override
  public void validate(NodeInputs<EmptyData> inputs)
      throws WorkFlowDataInvalidException {

  }

  @Override
  public void onAbort(StopEvent event) {
    //Nothing here
  }

  @Override
  public HttpFlowTriggerOutput triggerProcess(HttpFlowInput input,
                                              @NotNull TriggerDispatcher<EmptyData, SchedulerConfigs> out)
      throws Exception {

    // A due date exists only when the next cron time after the last stored run is already in the
    // past.
    ZonedDateTime dueDateRun = getDueDate();
    if (dueDateRun != null) {
      ZonedDateTime updateLastRunTimeTo = now();
      try {
        Duration delayed = Duration.between(dueDateRun, updateLastRunTimeTo);
        // Delays of 10 seconds or less are not shown, so normal polling lag does not clutter the
        // log.
        String displayDelay = delayed.toSeconds() > 10 ?
            " Delayed Time: " + TextHelper.getDurationBreakdown(delayed.toMillis()) : "";

        // Outside dev mode, a run whose due time is older than the expiry window is skipped with a
        // warning instead of fired late; a null window never skips.
        if (!context.getManager().isDev()) {
          Duration expireScheduledAfter = getConfigs().getData()
              .getExpireScheduledAfter();

          if (expireScheduledAfter != null &&
              dueDateRun.isBefore(now().minus(expireScheduledAfter))) {
            String warning = String.format(
                "Skipped a scheduled run zoned time %s trigger was off while " +
                    "this time passed, the delay is set to %s%s",
                dueDateRun, expireScheduledAfter, displayDelay
            );

            addWarning("Scheduled run", warning);
            return null;
          }
        }
        logger().info("Scheduler started Due Time: {}, Current Zoned time: {} " +
                "(Expression: {}{})",
            dueDateRun, updateLastRunTimeTo, cronExpression, displayDelay
        );

        var output = out.newDataInstance();
        output.addProperty(this, "SCHEDULER_TIME", dueDateRun, true);
        out.emit(output);

      } finally {
        // Runs even when the run is skipped or emitting throws, so the same due time is never
        // handled twice. The 3 extra seconds push the cron search past the second just handled,
        // e.g. a run at 12:00:00 handled at 12:00:01 stores 12:00:04.
        lastStoredRunTime.set(updateLastRunTimeTo.plusSeconds(3));
        setNextRun();
      }
    } else {
      // With nothing due, the next run is published only once after start, not on every poll.
      if (!nextRunUpdated) {
        setNextRun();
      }
    }

    return null;
  }

  // If the stored time cannot be read, one year ago is used, so the next call sees a run already
  // due.
  private @NotNull ZonedDateTime getLastRunDate() {
    try {
      return lastStoredRunTime.get();
    } catch (Exception e) {
      logger().warn("Failed while getting last run time setting it to before " +
          "1 year to prevent future failures", e);
    }
    // Only reached after a failed read.
    return now().minusYears(1);
  }

  private void setNextRun() {
    ZonedDateTime nextRunDate = getNextRunDate();
    // The published next run is an instant cut to whole seconds, independent of zone.
    Instant instant = nextRunDate
        .toInstant()
        .truncatedTo(ChronoUnit.SECONDS);
    updateNextRun(instant);
    nextRunUpdated = true;

    if (logger().isDebugEnabled()) {
      logger().debug("Next Run {}, (Current Time: {}, UTC: {})",
          nextRunDate, now(), instant);
    }
  }

  @Override
  public void execute(NodeDataWrap<EmptyData> input,
                      OutputDispatcher<EmptyData> out)
      throws Exception {
    //Nothing here
  }

  // Throws if the expression never parsed or has no later match; callers in triggerProcess let
  // this propagate.
  private @NotNull ZonedDateTime getNextRunDate() {
    if (generator != null) {
      ZonedDateTime lastRunDate = getLastRunDate();
      ZonedDateTime nextDateTime = generator.next(lastRunDate);
      if (nextDateTime != null) {
        // Seconds precision keeps the comparison with now(), which is also truncated, consistent.
        return nextDateTime.truncatedTo(ChronoUnit.SECONDS);
      } else {
        throw new RuntimeException("The cron generator did not return a next" +
            " date at all.");
      }
    } else {
      throw new RuntimeException("The cron generator is not running " +
          "correctly, check your cron expression and restart the trigger.");
    }
  }

  private @Nullable ZonedDateTime getDueDate() {
    ZonedDateTime dueRunDate = getNextRunDate();
    // Strictly before now, so a time equal to the current second waits for the next poll.
    if (dueRunDate.isBefore(now())) {
      return dueRunDate;
    }
    return null;
  }

}
