/*
 * Provides typed storage of IterationStartInput values keyed by Long in one RocksDB column family;
 * all reading and writing comes from KVRepository, with value encoding supplied by the caller's
 * serializer.
 */
package com.draradex.workflow.engine.core.storage.repositories;

import com.draradex.workflow.engine.core.storage.rocksdb.KVRepository;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.StoreSerializerI;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;

import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDB;

public class IterationStartInputsRepository extends KVRepository<Long, IterationStartInput> {

	public IterationStartInputsRepository(final RocksDB rdb, final ColumnFamilyHandle columnFamilyHandle,
			StoreSerializerI<IterationStartInput> serializer) {

		super(rdb, columnFamilyHandle, Long.class, serializer);
	}

}
