package com.draradex.workflow.engine.helpers;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Debouncer {

  private static final Logger log = LoggerFactory.getLogger(Debouncer.class);

  private final ScheduledExecutorService scheduler;
  private final ConcurrentHashMap<String, Future<?>> delayedMap = new ConcurrentHashMap<>();

  public Debouncer(ScheduledExecutorService timeoutExecutor) {
    this.scheduler = timeoutExecutor;
  }

  /**
   * Debounces the execution of a runnable with a key.
   *
   * @param clazz    the class of the node in order to keep same keys names
   * @param id       the name of the node in order to keep same keys names
   * @param runnable the runnable to be executed
   * @param delay    the delay, measured in {@code unit}
   * @param unit     the time unit of the delay
   */
  public void debounce(final Class<?> clazz, final String id, final Runnable runnable, final long delay,
                       TimeUnit unit) {
    final String key = createKey(clazz, id);

    // The new task is scheduled before the old one is cancelled, so the map always holds the
    // latest future for this key; put returns the one it replaced.
    final Future<?> prev = delayedMap.put(key, scheduler.schedule(() -> {
      try {
        runnable.run();
      } finally {
        delayedMap.remove(key);
      }
    }, delay, unit));
    if (prev != null) {
      // Cancelling with interrupt stops a pending run, and also interrupts one already running
      // whose finally block may then remove the newer entry for the same key.
      prev.cancel(true);
    }
  }

  public void remove(final Class<?> clazz, final String id) {
    final String key = createKey(clazz, id);
    if (delayedMap.containsKey(key)) {
      // A pending task is cancelled without interrupt; a task already running finishes, and the
      // entry is removed here either way.
      delayedMap.get(key).cancel(false);
      delayedMap.remove(key);
    }
  }

  @NotNull
  @Contract(pure = true)
  private String createKey(final @NotNull Class<?> clazz, final String id) {
    // Keys are the simple class name joined directly to the id, so class "A" with id "Bc" and
    // class "AB" with id "c" both give "ABc" and share one debounce slot.
    return clazz.getSimpleName() + id;
  }

  public boolean hasKey(final @NotNull Class<?> clazz, final String id) {
    final String key = createKey(clazz, id);
    return delayedMap.containsKey(key);
  }

}
