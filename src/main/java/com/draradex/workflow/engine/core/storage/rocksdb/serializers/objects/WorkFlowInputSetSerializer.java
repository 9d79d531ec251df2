/*
 * Stores a WorkFlowInputSet as its id, its environment and the user name it executes as, and reads
 * the three back in that order into the constructor.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.workflow.graphql.models.WorkFlowInputSet;

import models.workflow.builder.WorkFlowEnvironment;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkFlowInputSetSerializer extends Serializer<WorkFlowInputSet> {

  private static final Logger log = LoggerFactory.getLogger(WorkFlowInputSetSerializer.class);

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull WorkFlowInputSet object) {
    output.writeLong(object.getId());
    // The environment is written without a class tag or null marker, so it must be non-null, and
    // read decodes it with the serializer for WorkFlowEnvironment.
    kryo.writeObject(output, object.getEnv());
    output.writeString(object.getExecuteAsUserName());
  }

  @Override
  public WorkFlowInputSet read(@NotNull Kryo kryo, @NotNull Input input, Class<? extends WorkFlowInputSet> type) {
    // The id is stored as a plain long with no null marker, then boxed into Long here.
    Long id = input.readLong();
    WorkFlowEnvironment env = kryo.readObject(input, WorkFlowEnvironment.class);
    String executeAsUserName = input.readString();
    return new WorkFlowInputSet(
      id, env, executeAsUserName
    );
  }
}
