/*
 * Holds a window of log lines with the start and end line counts it covers, and reads that window
 * from a log file, tail first, using a shared counter as the read position.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.execution.models;

import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogResults {

  private static final Logger log = LoggerFactory.getLogger(LogResults.class);

  private List<String> lines;
  private Long from;
  private Long to;

  public LogResults() {
    this.lines = new ArrayList<>();
    this.from = 0L;
    this.to = 0L;
  }

  /**
   * Reads the lines after _lastLineRead, keeping at most the last _maxLines of them, and moves the
   * counter past everything returned; from is the start line and to is the counter after reading.
   */
  @Nullable
  public static LogResults getLastLogLines(String logFileFullPath, @NotNull AtomicLong _lastLineRead, long _maxLines) {
    List<String> _lines = new ArrayList<>();

    long startLine = _lastLineRead.get();
    try {
      Path of = Path.of(logFileFullPath);
      try (Stream<String> stream = Files.lines(of)) {
        long linesCount = stream.count();
        // Example: 1000 lines, counter 0, max 100: 1000 - 0 > 100, so the counter jumps by 900 to
        // 900, the read skips 900 lines and returns 100, and the counter ends at 1000.
        if (linesCount - startLine > _maxLines) {
          startLine = _lastLineRead.addAndGet(linesCount - _maxLines - startLine);
        }
      } catch (Exception e) {
        // If counting fails, startLine stays at the counter and every line after it is read, with
        // no cap.
        log.warn("Failed to count lines in log file: {}", logFileFullPath, e);
      }
      try (Stream<String> stream = Files.lines(of)) {
        final Supplier<Stream<String>> filteredStream = () -> stream;

        filteredStream.get().skip(startLine).forEach(line -> {
          _lines.add(line);
          _lastLineRead.getAndIncrement();
        });
      }
    } catch (ClosedByInterruptException ignored) {
      // in case of interruption, we simply return null
      return null;
    } catch (Exception e) {
    }
    // If no lines were collected the result is null, and callers send nothing.
    if (!_lines.isEmpty()) {
      return new LogResults(_lines, startLine, _lastLineRead.get());
    }
    return null;
  }

  public List<String> getLines() {
    return lines;
  }

  public Long getFrom() {
    return from;
  }

  public Long getTo() {
    return to;
  }

  public void setLines(List<String> lines) {
    this.lines = lines;
  }

  public void setFrom(Long from) {
    this.from = from;
  }

  public void setTo(Long to) {
    this.to = to;
  }

  public LogResults(List<String> lines, Long from, Long to) {
    this.lines = lines;
    this.from = from;
    this.to = to;
  }
}
