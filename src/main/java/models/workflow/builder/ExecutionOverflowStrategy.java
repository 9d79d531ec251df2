package models.workflow.builder;

import akka.stream.OverflowStrategy;

/**
 * Maps workflow execution overflow choices onto the Akka Streams buffer strategies.
 */
public enum ExecutionOverflowStrategy {

  DROP_LATEST(OverflowStrategy.dropTail()),      // temporary storage (important to apply the dropped values in logs)
  DROP_OLDEST(OverflowStrategy.dropHead()),      // temporary storage (no option to apply dropped value to log)
  DROP_BUFFER(OverflowStrategy.dropBuffer()),    // temporary storage (no option to apply dropped value to log)
  /**
   * Backpressure slows the upstream instead of buffering or dropping.
   */
  BACK_PRESSURE(OverflowStrategy.backpressure()),// NO temporary storage, can cause delays!
  /**
   * Fail ends the stream as soon as the buffer overflows.
   */
  FAIL(OverflowStrategy.fail());                 // NO temporary storage, fail!

  private final OverflowStrategy akkaValue;

  ExecutionOverflowStrategy(OverflowStrategy value) {
    this.akkaValue = value;
  }

  public OverflowStrategy getAkkaValue() {
    return akkaValue;
  }
}
