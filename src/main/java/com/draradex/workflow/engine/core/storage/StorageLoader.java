/*
 * Keeps one open ExecutionStorage per workflow execution in a bounded Guava cache, closes each
 * storage when it leaves the cache, and supplies a pool of identically configured Kryo
 * serializers. On a cache miss the cache calls load, which builds a new ExecutionStorage from the
 * shared WorkFlowFactory. The removal listener closes the storage when an entry is evicted,
 * expires or is invalidated. Opening and closing each take a lock from one shared striped lock
 * set. Callers get storage through get or getIfPresent, and release it early with
 * closeExecutionStorage or shutDownDbs.
 */
package com.draradex.workflow.engine.core.storage;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.minlog.Log;
import com.esotericsoftware.kryo.kryo5.serializers.MapSerializer;
import com.esotericsoftware.kryo.kryo5.util.Pool;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.Striped;
import com.draradex.core.helpers.AppConfig;
import com.draradex.workflow.engine.common.defines.ColumnSourceType;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataDirection;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataKey;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataSchemaId;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodePortType;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.Any;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataObject;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.WebUrl;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameColumnSettings;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameFilterOrderBy;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFramePrimaryKey;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameTablePart;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessageStatus;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessageType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDomainType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.models.state.StateKey;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.DBSchemaDomainEnumItemSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.DataFrameColumnSettingsSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.DataFrameSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.DataFrameTablePartSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.JsonNodeSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.NodeDataKeySerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.NodeDataSchemaIdSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.NodeDataWrapSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.NodeInputsSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.NodeOutputsSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.NodeProcessorMessageSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.NodePropertyValueSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.ObjectNodeSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.PropertyInputSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.StateKeySerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.StateValueSerializer;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.WorkFlowInputSetSerializer;
import com.draradex.workflow.graphql.models.WorkFlowInputSet;
import com.draradex.workflow.graphql.models.execution.ExecutionStartType;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;
import com.draradex.workflow.graphql.models.properties.PropertyInput;
import com.draradex.workflow.graphql.models.workflowinput.NodesConnectionsPropertiesInput;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.inject.Singleton;

import models.system.db.dd.DBSchemaDomainEnumItem;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.executions.WorkFlowExecution;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own CacheLoader: the constructor passes this to build, so load runs whenever the
 * cache misses an execution key.
 */
@Singleton
public class StorageLoader extends CacheLoader<WorkFlowExecution, ExecutionStorage> {

    private static final Logger log = LoggerFactory.getLogger(StorageLoader.class);
    /**
     * Supplies the class loader for every pooled Kryo and is passed to each ExecutionStorage that
     * load builds.
     */
    private final WorkFlowFactory workFlowFactory;

    // opened DBs cache
    private final LoadingCache<WorkFlowExecution, ExecutionStorage> openedDbs;

    // DB closing locks so that could prevent DB Close in between
    private final Striped<Lock> closingLocks = Striped.lock(20);

    /**
     * Thread-safe pool without soft references that keeps up to 4 idle Kryo instances. A Kryo
     * instance is not thread-safe, so each thread obtains one and frees it back. create runs
     * lazily when the pool is empty, so it reads workFlowFactory only after the constructor has
     * set it.
     */
    public final Pool<Kryo> kryoPool = new Pool<>(true, false, 4) {
        @Override
        @NotNull
        protected Kryo create() {
            return createDefaultConfiguration(workFlowFactory.classLoader());
        }
    };

    public StorageLoader(@NotNull WorkFlowFactory workFlowFactory) {
        this.workFlowFactory = workFlowFactory;
        // Holds at most 1024 open storages. Entries unused for 5 minutes in production, or 2
        // otherwise, expire. Guava removes expired entries during later cache calls or cleanUp,
        // not on a timer, so a storage can stay open past its expiry until then.
        this.openedDbs = CacheBuilder.newBuilder()
                .concurrencyLevel(4)
                .maximumSize(1024)
                .expireAfterAccess(AppConfig.isProd ? 5L : 2L, TimeUnit.MINUTES)
                .<WorkFlowExecution, ExecutionStorage>removalListener(removed -> {
                    // With Guava's default strong keys and values, the removal notification always
                    // carries both key and value; these asserts only run with assertions enabled.
                    assert removed.getKey() != null;
                    // The listener runs for size eviction, expiry and explicit invalidation alike,
                    // and closes the storage while holding the stripe lock so close does not
                    // overlap other work on that stripe.
                    Lock lock = closingLocks.get(removed.getKey());
                    lock.lock();
                    try {
                        assert removed.getValue() != null;
                        removed.getValue().close();
                    } finally {
                        lock.unlock();
                    }
                })
                .build(this);

        log.info("Initializing StorageLoader with class loader: {}", workFlowFactory.classLoader().getClass());
    }

    /**
     * Builds one Kryo with a fixed registration table. Registration is required and the IDs are
     * explicit, so data written earlier can only be read back if every class keeps the same ID.
     * Renumbering or removing an entry makes that older data unreadable.
     */
    @NotNull
    private Kryo createDefaultConfiguration(ClassLoader classLoader) {
        Kryo kryo = new Kryo();
        kryo.setClassLoader(classLoader);
        // With reference tracking off, an object reached twice is written twice, and a cyclic
        // object graph would recurse without end.
        kryo.setReferences(false);
        // Sets the process-wide minlog level, shared by every Kryo, each time an instance is
        // created.
        Log.set(Log.LEVEL_INFO);

        // Writing or reading any class not registered below throws, instead of writing the class
        // name into the output.
        kryo.setRegistrationRequired(true);
        kryo.setWarnUnregisteredClasses(true);

        // One serializer instance serves several registrations: nodeSerializer handles JsonNode
        // directly and is also handed to the NodePropertyValue and PropertyInput serializers.
        NodeDataWrapSerializer<?> dataWrapSerializer = new NodeDataWrapSerializer<>();
        JsonNodeSerializer nodeSerializer = new JsonNodeSerializer();

        // Model
        kryo.register(NodePropertyValue.class, new NodePropertyValueSerializer(nodeSerializer), 10);
        kryo.register(NodeInputs.class, new NodeInputsSerializer(), 11);
        kryo.register(NodeOutputs.class, new NodeOutputsSerializer(), 12);
        kryo.register(NodeDataWrap.class, dataWrapSerializer, 13);

        // Files always bypass serializer
        kryo.register(NodeFile.class, 14);

        kryo.register(DataFrame.class, new DataFrameSerializer(), 15);
        kryo.register(DataFrameColumnSettings.class, new DataFrameColumnSettingsSerializer(), 16);
        kryo.register(DBSchemaDomainEnumItem.class, new DBSchemaDomainEnumItemSerializer(), 17);
        kryo.register(NodeDataKey.class, new NodeDataKeySerializer(), 18);
        kryo.register(NodeProcessorMessage.class, new NodeProcessorMessageSerializer(), 19);
        // Classes registered with only an ID use the serializer Kryo picks by default for their
        // type.
        kryo.register(NodeProcessorMessageType.class, 20);
        kryo.register(NodeProcessorMessageStatus.class, 21);
        kryo.register(Instant.class, 22);
        kryo.register(WebUrl.class, 23);
        kryo.register(EmptyData.class, 24);
        kryo.register(NodeDataSchemaId.class, new NodeDataSchemaIdSerializer(), 25);
        kryo.register(DataFrameTablePart.class, new DataFrameTablePartSerializer(), 26);
        kryo.register(DataFrameFilterOrderBy.class, 27);
        kryo.register(NodePropertyDomainType.class, 28);

        kryo.register(FlowDataType.class, 29);
        kryo.register(Object[].class, 30);
        kryo.register(ArrayList.class, 36);
        kryo.register(Class.class, 37);
        kryo.register(NodePortType.class, 38);
        kryo.register(NodeDataDirection.class, 40);
        kryo.register(ColumnSourceType.class, 41);

        kryo.register(ConcurrentHashMap.class, 42);
        kryo.register(Any.class, 43);
        kryo.register(IterationStartInput.class, 44);
        kryo.register(WorkFlowEnvironment.class, 45);
        kryo.register(ExecutionStartType.class, 46);

        kryo.register(PropertyInput.class, 47);
        kryo.register(DataObject.class, 48);

        kryo.register(LinkedHashMap.class, 49);
        kryo.register(JsonNode.class, nodeSerializer, 50);
        kryo.register(DataFramePrimaryKey.class, 51);
        kryo.register(List.class, 52);

        kryo.register(StateValue.class, new StateValueSerializer(), 53);
        kryo.register(StateKey.class, new StateKeySerializer(), 54);
        kryo.register(ObjectNode.class, new ObjectNodeSerializer(), 55);

        kryo.register(WorkFlowInputSet.class, new WorkFlowInputSetSerializer(), 56);
        kryo.register(NodesConnectionsPropertiesInput.class, 57);

        kryo.register(PropertyInput.class, new PropertyInputSerializer(nodeSerializer), 58);
        kryo.register(LocalDateTime.class, 59);
        kryo.register(ZonedDateTime.class, 60);

        // Add Map<String, NodeDataWrap<?>>
        final MapSerializer<HashMap<String, NodeDataWrap<?>>> dataWrapMapSerializer = new MapSerializer();
        // Registered without an ID, HashMap takes the next free ID, so its number shifts if the
        // registrations above change.
        kryo.register(HashMap.class, dataWrapMapSerializer);
        // With a fixed key class, the key's class is not written per entry; keys must not be null.
        dataWrapMapSerializer.setKeyClass(String.class, kryo.getSerializer(String.class));
        dataWrapMapSerializer.setKeysCanBeNull(false);
        dataWrapMapSerializer.setValueClass(String.class, kryo.getSerializer(NodeDataWrap.class));

        return kryo;
    }

    /**
     * The cache calls this on a miss, and Guava lets only one thread load a given key while others
     * wait for its result. A failure is logged with the database path and rethrown, so nothing is
     * cached and the next get tries to open the storage again.
     */
    @Override
    @NotNull
    public ExecutionStorage load(@NotNull WorkFlowExecution execution) throws Exception {
        // Holds a stripe lock for the whole construction of the storage.
        Lock lock = closingLocks.get(execution.hashCode());
        lock.lock();
        try {
            return new ExecutionStorage(this.workFlowFactory, execution);
        } catch(Exception e) {
            log.error("Failed while opening RocksDB path {}", execution.getDbPath(), e);
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Approximate: Guava may still count entries that have expired but have not been cleaned up
     * yet.
     */
    public long size() {
        return this.openedDbs.size();
    }

    /**
     * Removes the entry if it is present, which fires the removal listener and closes the storage;
     * a later get opens it again through load.
     */
    public void closeExecutionStorage(WorkFlowExecution execution) {
        this.openedDbs.invalidate(execution);
    }

    /**
     * The total is read before invalidation. invalidateAll closes each storage through the removal
     * listener, and cleanUp then runs any maintenance still pending.
     */
    public void shutDownDbs() {
        long total = openedDbs.size();
        openedDbs.invalidateAll();
        openedDbs.cleanUp();
        log.info("Shutting down all dbs finished, Total: {}.", total);
    }

    /**
     * Runs pending eviction and expiry right away, closing storages whose idle time has passed;
     * otherwise Guava does this only during other cache calls.
     */
    public void cleanUp() {
        openedDbs.cleanUp();
        log.trace("Cleaning up storage finished.");
    }

    /**
     * Returns the open storage without opening one, or null when the execution has none or its
     * entry was removed.
     */
    public @Nullable ExecutionStorage getIfPresent(WorkFlowExecution execution) {
        return this.openedDbs.getIfPresent(execution);
    }

    /**
     * Opens the storage through load on first use. Checked failures from load arrive as
     * ExecutionException and are rethrown wrapped in RuntimeException. Unchecked ones reach the
     * caller as Guava's UncheckedExecutionException, which this catch does not handle.
     */
    @NotNull
    public ExecutionStorage get(WorkFlowExecution execution) throws RuntimeException {
        try {
            return this.openedDbs.get(execution);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

}
