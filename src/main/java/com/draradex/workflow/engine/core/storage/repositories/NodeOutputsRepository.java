/*
 * Provides typed storage of NodeOutputs values keyed by String in one RocksDB column family; all
 * access comes from KVRepository, using the serializer the caller passes in.
 */
package com.draradex.workflow.engine.core.storage.repositories;

import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.rocksdb.KVRepository;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.StoreSerializerI;

import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDB;

public class NodeOutputsRepository extends KVRepository<String, NodeOutputs<?>> {


	public NodeOutputsRepository(RocksDB rdb, ColumnFamilyHandle columnFamilyHandle,
			StoreSerializerI<NodeOutputs<?>> serializer) {

		super(rdb, columnFamilyHandle, String.class, serializer);
	}
}
