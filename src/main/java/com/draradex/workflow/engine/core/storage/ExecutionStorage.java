/*
 * Opens one workflow execution's RocksDB database, restoring it from a backup folder first when
 * the database folder is missing, and creates one column family per kind of stored data. The
 * constructor wires each column family into a repository with its own Kryo serializer, then builds
 * the store objects that the rest of the engine reaches through the getters. Deleting iteration
 * data bumps an add/delete counter; cleanUp and close read that counter to decide whether to
 * compact and then refresh the size statistics. The volatile closing flag, the open RocksDB handle
 * and the name-to-handle map are shared by every method, and close must run last because it
 * releases the database.
 */
package com.draradex.workflow.engine.core.storage;

import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.exportimport.ExportHelper;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;
import com.draradex.workflow.engine.core.storage.repositories.DefaultKV;
import com.draradex.workflow.engine.core.storage.repositories.IterationStartInputsRepository;
import com.draradex.workflow.engine.core.storage.repositories.LoggingRepository;
import com.draradex.workflow.engine.core.storage.repositories.MessagesRepository;
import com.draradex.workflow.engine.core.storage.repositories.NodeInputsRepository;
import com.draradex.workflow.engine.core.storage.repositories.NodeOutputsRepository;
import com.draradex.workflow.engine.core.storage.repositories.PropertiesRepository;
import com.draradex.workflow.engine.core.storage.repositories.StateRepository;
import com.draradex.workflow.engine.core.storage.rocksdb.RocksDBConstants;
import com.draradex.workflow.engine.core.storage.rocksdb.RocksDBDump;
import com.draradex.workflow.engine.core.storage.rocksdb.SLF4JRocksDBLogger;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.KryoSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.StoreSerializerI;
import com.draradex.workflow.engine.core.storage.stores.ConfigurationStorage;
import com.draradex.workflow.engine.core.storage.stores.DataFrameStorage;
import com.draradex.workflow.engine.core.storage.stores.InputOutputStorage;
import com.draradex.workflow.engine.core.storage.stores.IterationStartInputStorage;
import com.draradex.workflow.engine.core.storage.stores.LoggingStorage;
import com.draradex.workflow.engine.core.storage.stores.MessagesStorage;
import com.draradex.workflow.engine.core.storage.stores.PropertiesStorage;
import com.draradex.workflow.engine.core.storage.stores.StatsStorage;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import models.workflow.builder.configs.WorkFlowConfigs;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;

import org.jetbrains.annotations.NotNull;
import org.rocksdb.BackupEngine;
import org.rocksdb.BackupEngineOptions;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyMetaData;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.CompressionType;
import org.rocksdb.DBOptions;
import org.rocksdb.Env;
import org.rocksdb.FlushOptions;
import org.rocksdb.RestoreOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionStorage {

  private final static Logger log = LoggerFactory.getLogger(ExecutionStorage.class);
  private static final String DEFAULT_COLUMN_FAMILY = "default";
  private static final String INPUT_COLUMN_FAMILY = "inputs";
  private static final String OUTPUT_COLUMN_FAMILY = "outputs";
  private static final String PROPERTIES_COLUMN_FAMILY = "props";
  private static final String START_INPUT_COLUMN_FAMILY = "sinputs";
  private static final String MESSAGES_QUEUE_COLUMN_FAMILY = "msgs_queue";
  private static final String MESSAGES_TRIGGERS_COLUMN_FAMILY = "msgs_triggers";
  private static final String MESSAGES_ITERATIONS_COLUMN_FAMILY = "msgs_iterations";
  private static final String NODE_STATES_COLUMN_FAMILY = "node_states";
  private static final String LOGGING_COLUMN_FAMILY = "logs";

  static {
    // Runs once when the class loads, so the native RocksDB library is present before any options,
    // handle or backup engine object is created.
    org.rocksdb.RocksDB.loadLibrary();
  }

  /**
   * Maps each column family name, decoded as UTF-8 from the handle, to its handle. The constructor
   * looks handles up by the same name constants, and compaction, size estimation and error cleanup
   * iterate over all of them.
   */
  private final HashMap<String, ColumnFamilyHandle> familyHandles = new HashMap<>();

  private final WorkFlowFactory workFlowFactory;
  /**
   * Set on construction and used for the "took" and "opened for" durations in the open and close
   * log lines.
   */
  private final long startTime;
  private final RocksDB rdb;
  /**
   * Copied from the execution once so that close and the catalog export can name the database
   * folder in their logs.
   */
  private final String dbPath;

  private final IterationStartInputStorage iterationStartInputStorage;
  private final InputOutputStorage inputOutputStorage;
  private final PropertiesStorage propStore;
  private final MessagesStorage messagesStore;
  private final DataFrameStorage dataFramePersist;

  private final WorkFlowExecution execution;
  private final WorkFlowConfigs configs;
  private final LoggingStorage loggingStorage;
  private final StatsStorage statsStorage;
  private final ConfigurationStorage configurationStorage;
  private final StateRepository stateRepository;

  /**
   * Set at the start of close. Because it is volatile, isOpen reports false on every thread from
   * that moment, even though the native handle stays open until the end of close.
   */
  private volatile boolean closing = false;

  @NotNull
  private RocksDB createDbStore() throws RocksDBException, IOException {

    // A restore is attempted only when this folder does not exist and the backup folder does, so
    // an existing database is never overwritten by a backup.
    Path dbDir = Path.of(execution.getDbPath());


    if (!Files.exists(dbDir)) {

      // Check if DB backup exists.
      Path backupDir = Path.of(execution.getDbBackup());

      if (Files.exists(backupDir)) {
        logger().info("Found a backup directory, Restoring from backup {} to {}",
          backupDir, dbDir);
        restoreFrom(backupDir.toString(), execution.getDbPath(), logger());
      }
    }

    // Both option objects are closed when the try block ends. One column family options object is
    // shared by all ten descriptors, so every family gets the same file size and compression
    // settings.
    try (final ColumnFamilyOptions cfOptions = new ColumnFamilyOptions();
         final DBOptions options = new DBOptions()) {

      // Megabytes are converted to bytes in long arithmetic: a setting of 64 gives 64 × 1024 ×
      // 1024 = 67,108,864 bytes.
      cfOptions.setTargetFileSizeBase(configs.getStorageTargetFileSizeInMb().get() * 1024L * 1024L);
      cfOptions.setMaxBytesForLevelBase(configs.getStorageMaxForLevelBaseInMb().get() * 1024L * 1024L);
      // LZ4 is used for the upper levels and ZSTD only for the bottommost level, where most of the
      // settled data ends up.
      cfOptions.setCompressionType(CompressionType.LZ4_COMPRESSION);
      cfOptions.setBottommostCompressionType(CompressionType.ZSTD_COMPRESSION);

      final List<ColumnFamilyDescriptor> cfDescriptors = new ArrayList<>();
      // RocksDB requires the default family in the list when opening with explicit column
      // families. The other nine names must match the constants used in the constructor, or the
      // handle lookups there return null.
      cfDescriptors.add(new ColumnFamilyDescriptor(DEFAULT_COLUMN_FAMILY.getBytes(StandardCharsets.UTF_8), cfOptions));
      cfDescriptors.add(new ColumnFamilyDescriptor(LOGGING_COLUMN_FAMILY.getBytes(StandardCharsets.UTF_8), cfOptions));
      cfDescriptors.add(new ColumnFamilyDescriptor(INPUT_COLUMN_FAMILY.getBytes(StandardCharsets.UTF_8), cfOptions));
      cfDescriptors.add(new ColumnFamilyDescriptor(OUTPUT_COLUMN_FAMILY.getBytes(StandardCharsets.UTF_8), cfOptions));
      cfDescriptors.add(new ColumnFamilyDescriptor(PROPERTIES_COLUMN_FAMILY.getBytes(StandardCharsets.UTF_8), cfOptions));
      cfDescriptors.add(new ColumnFamilyDescriptor(START_INPUT_COLUMN_FAMILY.getBytes(StandardCharsets.UTF_8), cfOptions));
      cfDescriptors.add(new ColumnFamilyDescriptor(MESSAGES_QUEUE_COLUMN_FAMILY.getBytes(StandardCharsets.UTF_8), cfOptions));
      cfDescriptors.add(new ColumnFamilyDescriptor(MESSAGES_TRIGGERS_COLUMN_FAMILY.getBytes(StandardCharsets.UTF_8), cfOptions));
      cfDescriptors.add(new ColumnFamilyDescriptor(MESSAGES_ITERATIONS_COLUMN_FAMILY.getBytes(StandardCharsets.UTF_8), cfOptions));
      cfDescriptors.add(new ColumnFamilyDescriptor(NODE_STATES_COLUMN_FAMILY.getBytes(StandardCharsets.UTF_8), cfOptions));

      options.setCreateIfMissing(true);
      if (configs.getStorageRedirectLogs().get()) {
        // Native RocksDB log output is sent to the execution's SLF4J logger only when the redirect
        // setting is on. Otherwise RocksDB keeps its own info log files, which are capped by the
        // two settings below.
        options.setLogger(new SLF4JRocksDBLogger(logger()));
      }
      // Lets a database created with fewer column families open with this full list, because the
      // missing families are created on open.
      options.setCreateMissingColumnFamilies(true);

      // Cleanup files
      options.setDeleteObsoleteFilesPeriodMicros(TimeUnit.HOURS.toMicros(6));
      // The info log files reuse the target SST file size setting as their maximum size, so 64 MB
      // allows each log file to grow to 67,108,864 bytes.
      options.setKeepLogFileNum(configs.getStorageKeepLogFileNum().get());
      options.setMaxLogFileSize(configs.getStorageTargetFileSizeInMb().get() * 1024L * 1024L);
      options.setInfoLogLevel(RocksDBConstants.logLevelConversion(configs.getCurrentLogLevel()));

      // The parent is created first, then the database folder itself. RocksDB.open also creates
      // the database when it is missing, because createIfMissing is set.
      Files.createDirectories(dbDir.getParent());
      Files.createDirectories(dbDir);

      final List<ColumnFamilyHandle> cfHandles = new ArrayList<>();
      // RocksDB fills cfHandles in the same order as cfDescriptors, and the loop below keys each
      // handle by its own reported name.
      RocksDB _rdb = RocksDB.open(options,
        dbDir.toString(), cfDescriptors, cfHandles);

      for (ColumnFamilyHandle cfHandle : cfHandles) {
        familyHandles.put(new String(cfHandle.getName(), StandardCharsets.UTF_8), cfHandle);
      }

      if (logger().isTraceEnabled())
        logger().trace("RocksDB initialized {} and ready to use, cfs: {}", dbDir, familyHandles.keySet());

      return _rdb;
    } catch (Throwable e) {
      logger().error("Error initializing RocksDB {}", dbDir, e);
      throw e;
    }
  }

  public ExecutionStorage(@NotNull WorkFlowFactory workFlowFactory,
                          @NotNull WorkFlowExecution execution) throws RocksDBException, IOException {
    // Taken before the database opens, so the "took" figure logged at the end includes any restore
    // and the RocksDB open time.
    startTime = TextHelper.startTime();
    this.configs = execution.getConfigs();
    this.workFlowFactory = workFlowFactory;
    this.execution = execution;
    this.dbPath = execution.getDbPath();
    Objects.requireNonNull(configs, "Configs cannot be null");

    // Assigned outside the try block below, so a failure inside createDbStore goes straight to the
    // caller without running the cleanup in the catch.
    rdb = createDbStore();

    try {
      if (!isOpen())
        throw new RocksDBException("Failed to open RocksDB store");

      // The per-object allocation is converted from KB to bytes; 16 KB gives 16,384 bytes. This
      // value is passed to every Kryo serializer built below.
      final int defaultAllocationBytes = configs.getStorageAllocationPerObjectInKb().get() * 1024;

      // Receives this partly built storage before any repository exists, so it must not rely on
      // the other stores during construction.
      this.dataFramePersist = new DataFrameStorage(workFlowFactory, this);

      ColumnFamilyHandle defaultColumnFamilyHandler = familyHandles.get(DEFAULT_COLUMN_FAMILY);
      // Fails fast if RocksDB returned a default family handle that no longer owns its native
      // object, before any repository is built on top of it.
      if (!defaultColumnFamilyHandler.isOwningHandle())
        throw new RocksDBException("Default column family is not ready to be used!");
      DefaultKV defaultKV = new DefaultKV(rdb, defaultColumnFamilyHandler);

      LoggingRepository loggingRepository = new LoggingRepository(rdb,
        familyHandles.get(LOGGING_COLUMN_FAMILY));

      IterationStartInputsRepository iterationStartInputsRepository = new IterationStartInputsRepository(
        rdb,
        familyHandles.get(START_INPUT_COLUMN_FAMILY),
        new KryoSerializer<>(this.workFlowFactory.getStorageLoader(), logger(), IterationStartInput.class, defaultAllocationBytes)
      );

      NodeInputsRepository nodeInputsRepository = new NodeInputsRepository(
        rdb, familyHandles.get(INPUT_COLUMN_FAMILY),
        new KryoSerializer<>(this.workFlowFactory.getStorageLoader(), logger(), NodeInputs.class, defaultAllocationBytes)
      );

      NodeOutputsRepository nodeOutputsRepository = new NodeOutputsRepository(
        rdb, familyHandles.get(OUTPUT_COLUMN_FAMILY),
        new KryoSerializer<>(this.workFlowFactory.getStorageLoader(), logger(), NodeOutputs.class, defaultAllocationBytes)
      );

      PropertiesRepository propertiesRepository = new PropertiesRepository(
        rdb, familyHandles.get(PROPERTIES_COLUMN_FAMILY),
        new KryoSerializer<>(this.workFlowFactory.getStorageLoader(), logger(), NodePropertyValue.class, defaultAllocationBytes)
      );

      // One serializer instance is shared by the queue, trigger and iteration message
      // repositories, because all three store NodeProcessorMessage values.
      StoreSerializerI<NodeProcessorMessage> messagesSerializer = new KryoSerializer<>(
        this.workFlowFactory.getStorageLoader(), logger(), NodeProcessorMessage.class, defaultAllocationBytes);

      MessagesRepository messagesQueueRepository = new MessagesRepository(rdb,
        familyHandles.get(MESSAGES_QUEUE_COLUMN_FAMILY), messagesSerializer);

      MessagesRepository messagesTriggersRepository = new MessagesRepository(rdb,
        familyHandles.get(MESSAGES_TRIGGERS_COLUMN_FAMILY), messagesSerializer);

      MessagesRepository messagesIterationsRepository = new MessagesRepository(rdb,
        familyHandles.get(MESSAGES_ITERATIONS_COLUMN_FAMILY), messagesSerializer);


      this.configurationStorage = new ConfigurationStorage(this.execution, defaultKV);

      this.stateRepository = new StateRepository(
        this.execution.getId(),
        logger(),
        rdb,
        familyHandles.get(NODE_STATES_COLUMN_FAMILY),
        new KryoSerializer<>(this.workFlowFactory.getStorageLoader(), logger(), StateValue.class, defaultAllocationBytes));

      this.loggingStorage = new LoggingStorage(loggingRepository);
      this.iterationStartInputStorage = new IterationStartInputStorage(iterationStartInputsRepository);

      this.inputOutputStorage = new InputOutputStorage(
        execution,
        rdb,
        nodeInputsRepository,
        nodeOutputsRepository);

      this.messagesStore = new MessagesStorage(
        this.workFlowFactory,
        this.execution, this.configs, defaultKV,
        messagesQueueRepository,
        messagesTriggersRepository,
        messagesIterationsRepository);

      // Receives this, like the data frame store, so it can reach the other stores through the
      // getters after construction.
      this.propStore = new PropertiesStorage(this, propertiesRepository);

      this.statsStorage = new StatsStorage(execution, defaultKV);
      // Must come after statsStorage is assigned, because updateStats writes the estimated
      // database size into it.
      updateStats();

      logger().info("Storage opened now Last Iteration: {}. (Took: {}).",
        configurationStorage.getIterationIndex(),
        TextHelper.endTime(startTime));

    } catch (Exception e) {
      // Column family handles are closed before the database itself, as RocksDB requires. The map
      // is then cleared so that no later call reaches a closed handle. The original exception is
      // rethrown.
      logger().error("Failed while opening Storage for execution {}, Workflow id {}, closing the db if it's opened",
        execution.getId(), execution.getWorkFlow().getId());
      for (ColumnFamilyHandle cfHandle : familyHandles.values()) {
        cfHandle.close();
      }
      familyHandles.clear();
      rdb.close();
      throw e;
    }

  }

  public boolean isOpen() {
    // Checks the closing flag first, so the store reports closed once close begins, even while the
    // native handle is still owned.
    return !closing && rdb != null && rdb.isOwningHandle();
  }

  public HashMap<String, StateValue> getAllStates() {
    return stateRepository.getAllStates();
  }

  public HashMap<String, StateValue> getGlobalStates() {
    return stateRepository.getGlobalStates();
  }

  public List<StateValue> getNodeStates(String nodeId) {
    return stateRepository.getNodeStates(nodeId);
  }

  public com.draradex.workflow.engine.core.storage.stores.StatsStorage getStatistics() {
    return null;
  }

  /**
   * Falls back to the class logger when the execution's own logger cannot be obtained. This lets
   * error paths still log during construction and shutdown.
   */
  public Logger logger() {
    try {
      return execution.logger();
    } catch (Exception e) {
      return log;
    }
  }

  /**
   * The trigger node is optional. When it is given, the logs under its process id and current
   * transaction id are removed as well. The last step raises the add/delete counter that compactDb
   * compares against its threshold.
   */
  public void deleteIterationData(@NotNull WorkFlowExecutionIteration iteration, WorkFlowExecutionNode triggerNode) {
    if (triggerNode != null) {
      String transactionId = triggerNode.getState().getTransactionId();
      loggingStorage.deleteTriggerLogs(triggerNode.getProcessId(), transactionId);
    }
    loggingStorage.deleteIterationLogs(iteration.getIteration());
    this.inputOutputStorage.deleteIterationData(iteration);
    this.propStore.deleteIterationProps(iteration.getIteration());
    this.messagesStore.deleteIterationMessages(iteration.getId());
    this.iterationStartInputStorage.remove(iteration.getIteration());
    this.configurationStorage.incIterationsAddedDeletedCount();
  }


  /**
   * Caches and message leftovers are cleared before compacting, so the size recorded by
   * updateStats reflects the compacted files.
   */
  public void cleanUp() {
    configurationStorage.clearCache();
    messagesStore.cleanUp();
    compactDb();
    updateStats();
  }

  private void updateStats() {
    // The value is the sum of the metadata sizes of all column families, taken at call time.
    statsStorage.getDbFileSizeBytes().set(this.estimatedSize());
    statsStorage.updateCurrent();
  }

  private void compactDb() {
    try {

      // When auto compaction is off, this returns before reading any counters, so the
      // last-compaction mark is not advanced.
      if (!configs.getStorageAutoCompact().get()) {
        logger().trace("Auto compaction is disabled, skipping compaction");
        return;
      }
      if (logger().isTraceEnabled()) {
        final String stats = rdb.getProperty("rocksdb.stats");
        logger().trace("Stats: {}", stats);
      }

      final int iterationsThreshold = configs.getStorageCompactAfterThreshold().get();
      final Long lastCompactionCount = configurationStorage.getLastCompaction();
      final Long addDeleteCount = configurationStorage.getIterationsAddDeleteCount();

      // Compaction runs only when more than the threshold of iteration adds and deletes has passed
      // since the last one. For example, with a last mark of 100 and a threshold of 50, a count of
      // 150 skips compaction and a count of 151 compacts.
      if ((lastCompactionCount + iterationsThreshold) < addDeleteCount) {
        final long startTime = TextHelper.startTime();
        // The new mark is stored before any compaction work. If a family fails to compact, the
        // next call still waits for another full threshold.
        configurationStorage.setLastCompaction(addDeleteCount);
        final var totalBefore = new AtomicLong();
        final var totalAfter = new AtomicLong();

        // Each family is compacted on its own and its size is measured before and after. A failure
        // in one family is logged and the loop moves on to the next.
        for (Map.Entry<String, ColumnFamilyHandle> entry : familyHandles.entrySet()) {
          String key = entry.getKey();
          ColumnFamilyHandle cf = entry.getValue();
          try {
            long startTimeCf = TextHelper.startTime();
            ColumnFamilyMetaData metaData = rdb.getColumnFamilyMetaData(cf);
            totalBefore.getAndAdd(metaData.size());
            if (logger().isDebugEnabled())
              logger().debug("- Compacting Column Family {}, Files Sizes: {}, Count: {} ...", key, FileHelper.readableFileSize(metaData.size()), metaData.fileCount());

            rdb.compactRange(cf);

            metaData = rdb.getColumnFamilyMetaData(cf);
            totalAfter.getAndAdd(metaData.size());

            if (logger().isDebugEnabled())
              logger().debug("- Compacting Column Family {}, Files Sizes: {}, Count: {} finished in {}",
                key, FileHelper.readableFileSize(metaData.size()), metaData.fileCount(), TextHelper.endTime(startTimeCf));


          } catch (Exception e) {
            logger().warn("Failed while compacting {}", key, e);
          }
        }

        // After the per-family pass, one more compaction runs through the no-argument compactRange
        // call.
        rdb.compactRange();

        logger().info("Compacting db Before: {}, After: {} finished in {}",
          FileHelper.readableFileSize(totalBefore.get()), FileHelper.readableFileSize(totalAfter.get()),
          TextHelper.endTime(startTime));
      }
    } catch (Throwable e) {
      // Any failure, including one while reading the settings or counters, is logged as a warning
      // and swallowed, so cleanUp and close continue.
      log.warn("Failed while compaction", e);
    }
  }

  public void flushToDisk() throws RocksDBException {
    log.debug("Flushing db {} now...", rdb.getName());

    // setWaitForFlush(true) makes the call block until RocksDB finishes the flush. The options
    // object is closed afterwards by try-with-resources.
    try (FlushOptions flushOptions = new FlushOptions().setWaitForFlush(true)) {
      rdb.flush(flushOptions);
    }
  }

  private long estimatedSize() {
    // The total is the sum of ColumnFamilyMetaData.size over every handle in the map. If the map
    // is empty, for example after close, the result is 0.
    var totalSize = new AtomicLong();
    for (Map.Entry<String, ColumnFamilyHandle> entry : familyHandles.entrySet()) {
      ColumnFamilyHandle cf = entry.getValue();
      ColumnFamilyMetaData metadata = rdb.getColumnFamilyMetaData(cf);
      totalSize.getAndAdd(metadata.size());
    }
    logger().trace("Estimated db size: {}", FileHelper.readableFileSize(totalSize.get()));

    return totalSize.get();
  }

  public String displaySize() {
    return FileHelper.readableFileSize(estimatedSize());
  }

  public void exportCatalog() {
    try {
      // Tests the native handle directly instead of calling isOpen, because close sets closing
      // before calling this method, and isOpen would then skip the export.
      if (rdb != null && rdb.isOwningHandle()) {
        logger().trace("Exporting catalog...");
        // Writes storage-catalog.json into the execution's working folder. It holds the RocksDB
        // stats, all node states, the configuration key-values and the table properties of all
        // tables.
        String contextExport = FileHelper.combine(this.execution.getWorkingDir(), "storage-catalog.json");
        ExportHelper.export(logger(), contextExport, JsonHelper.toJson(
          RocksDBDump.builder()
            .stats(rdb.getProperty("rocksdb.stats"))
            .nodeStates(this.getAllStates())
            .kv(this.configurationStorage.getAll())
            .propertiesOfAllTables(rdb.getPropertiesOfAllTables())
            .build()));

        if (logger().isTraceEnabled())
          logger().trace("## {} Catalogs exported to: {}",
            this.dbPath, contextExport);
      } else {
        log.warn("DB is not open, skipping export");
      }
    } catch (Throwable e) {
      // Export failures are only logged, so they never stop close from continuing.
      logger().warn("Failed while exporting catalog", e);
    }
  }

  public void close() {
    try {
      // Set first, so isOpen reports false to other callers while the remaining shutdown steps
      // still use the open handle.
      closing = true;
      exportCatalog();

      // Read before the message store closes and compaction runs, then reported in both closing
      // log lines.
      var maxIteration = configurationStorage.getIterationIndex();
      messagesStore.close();

      logger().trace("Closing DB {} ...", dbPath);
      // Subject to the same auto-compact switch and threshold as cleanUp, so close may leave the
      // files as they are.
      compactDb();
      String size = this.displaySize();
      logger().trace("DB {} size: {}", dbPath, size);
      getDataFramePersist().close();

      logger().trace("DB {} closing...", dbPath);
      logger().info("Execution {} DB (Last Iteration: {}, Size: {}) was closed. (Opened for {})",
        this.execution.getId(), maxIteration, size,
        TextHelper.endTime(startTime));

      log.info("Execution {} DB (Last Iteration: {}, Size: {}) was closed. (Opened for {})",
        this.execution.getId(), maxIteration, size,
        TextHelper.endTime(startTime));

    } catch (Throwable e) {
      // Errors during the steps above are logged and not rethrown, and the finally block still
      // releases the database.
      log.error("Failed while closing DB {}", this.dbPath, e);
    } finally {
      try {
        // The interrupt is caught and ignored, so the database is closed even if the thread is
        // interrupted during the pause.
        Thread.sleep(500);
      } catch (InterruptedException ignored) {
      }
      // The handle map is cleared only after the database is closed.
      rdb.close();
      familyHandles.clear();
    }
  }


  public void backup(@NotNull Logger logger, File backupPath) throws RocksDBException, IOException {

    // A local copy read from the execution, which hides the field of the same name for this
    // method.
    final String dbPath = this.execution.getDbPath();
    logger.info("Backup database file {} to {} ...",
      dbPath, backupPath);

    var bkpPath = backupPath.toPath();
    // Any existing backup folder is removed completely, so the backup engine starts from an empty
    // folder. Files.delete fails on a non-empty folder, which is why children must go before their
    // parents.
    if (Files.exists(bkpPath)) {
      // Delete the old backup folder together with its content, deepest entries first.
      try (Stream<Path> paths = Files.walk(bkpPath)) {
        for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
          Files.delete(path);
        }
      }
      logger.info("Old backup {} deleted", backupPath);
    }

    Files.createDirectories(bkpPath);
    // The backup engine is opened on the absolute path of the folder created just above. Both the
    // options and the engine are closed when the block ends.
    try (BackupEngineOptions backupOptions = new BackupEngineOptions(backupPath.getAbsolutePath());
         BackupEngine backupEngine = BackupEngine.open(Env.getDefault(), backupOptions);) {
      // Passing true asks RocksDB to flush the memtables before the backup, so data not yet
      // written to SST files is included.
      backupEngine.createNewBackup(this.rdb, true);
      logger.info("Backup database folder to {} Finished", backupPath);
    } catch (Exception e) {
      logger.error("Failed while Backup database {} to {}", dbPath, backupPath, e);
      throw e;
    }
  }

  /**
   * Static, because createDbStore calls it before any RocksDB handle is opened. The destination
   * must not be in use by an open database.
   */
  public static void restoreFrom(String restorePath, String destinationDbPath, @NotNull Logger logger) throws RocksDBException, IOException {

    logger.info("Restoring from backup folder {} to execution folder {} ...",
      restorePath, destinationDbPath);

    // A missing backup folder is reported as an IOException before the backup engine is opened.
    if (!Files.exists(Path.of(restorePath)))
      throw new IOException("Restore path is not exists " + restorePath);

    try (
      BackupEngineOptions backupOptions = new BackupEngineOptions(restorePath);
      RestoreOptions restoreOptions = new RestoreOptions(true);
      BackupEngine backupEngine = BackupEngine.open(Env.getDefault(), backupOptions)) {

      // Only the newest backup in the folder is restored. The same path is used for both the
      // database folder and the write-ahead log folder, and the RestoreOptions flag is the one set
      // to true above.
      backupEngine.restoreDbFromLatestBackup(destinationDbPath, destinationDbPath, restoreOptions);
      logger.info("Database restored successfully from {}, to current path {}",
        restorePath, destinationDbPath);

    } catch (Exception e) {
      logger.error("Failed while restoring database folder {} to {}",
        restorePath, destinationDbPath, e);
      throw e;
    }
  }


  /*** GETTERS **********************/
  public IterationStartInputStorage getIterationStartInputStorage() {
    return iterationStartInputStorage;
  }

  public InputOutputStorage getInputOutputStorage() {
    return inputOutputStorage;
  }

  public PropertiesStorage getPropStore() {
    return propStore;
  }

  public MessagesStorage getMessagesStore() {
    return messagesStore;
  }

  /**
   * close uses this to shut the data frame store after compaction.
   */
  public DataFrameStorage getDataFramePersist() {
    return dataFramePersist;
  }

  public WorkFlowExecution getExecution() {
    return execution;
  }

  public LoggingStorage getLoggingStorage() {
    return loggingStorage;
  }

  public StatsStorage getStatsStorage() {
    return statsStorage;
  }

  /**
   * Holds the iteration index and the add/delete and last-compaction counters that compactDb
   * compares, backed by the default column family.
   */
  public ConfigurationStorage getConfigurationStorage() {
    return configurationStorage;
  }

  /**
   * Gives direct access to the node-state repository that the state getters above also use.
   */
  public StateRepository getStateRepository() {
    return stateRepository;
  }
}
