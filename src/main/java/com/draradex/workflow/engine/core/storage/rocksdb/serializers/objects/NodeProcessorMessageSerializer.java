/*
 * Writes a NodeProcessorMessage field by field into a Kryo stream and reads it back, with read
 * consuming values in exactly the order write produces them. Enums are stored as ordinals, and
 * tags as a count followed by each string, so both methods must change together.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessageStatus;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessageType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class NodeProcessorMessageSerializer extends Serializer<NodeProcessorMessage> {


  @Override
  public void write(Kryo kryo, Output output, NodeProcessorMessage message) {
    try {
      output.writeString(message.getUuid());
      // Stored as an ordinal, so reordering or inserting NodeProcessorMessageType constants
      // changes the meaning of records already written. The status below works the same way.
      output.writeInt(message.getType().ordinal());
      output.writeString(message.getIterationId());
      output.writeString(message.getProcessId());
      // Only millisecond precision survives. An Instant 1,500,000 nanoseconds past a second is
      // read back at 1,000,000.
      output.writeLong(message.getTime().toEpochMilli());
      output.writeString(message.getExecutionId());
      output.writeInt(message.getStatus().ordinal());
      output.writeString(message.getTitle());
      output.writeString(message.getMessage());
      kryo.writeObjectOrNull(output, message.getData(), JsonNode.class);
      // The count goes first so read can size its list and knows how many strings follow.
      output.writeInt(message.getTags().size());
      for (String s : message.getTags()) {
        output.writeString(s);
      }
      output.writeBoolean(message.isRead());
      output.writeString(message.getThrowable());
    } finally {

    }
  }

  @Override
  public NodeProcessorMessage read(Kryo kryo, Input input, Class<? extends NodeProcessorMessage> aClass) {
    try {
      String uuid = input.readString();
      // An ordinal outside the current enum's range throws ArrayIndexOutOfBoundsException.
      NodeProcessorMessageType type = NodeProcessorMessageType.values()[input.readInt()];
      String iterationId = input.readString();
      String processId = input.readString();
      Instant time = Instant.ofEpochMilli(input.readLong());
      String executionId = input.readString();
      NodeProcessorMessageStatus status = NodeProcessorMessageStatus.values()[input.readInt()];
      String title = input.readString();
      String message = input.readString();
      JsonNode data = kryo.readObjectOrNull(input, JsonNode.class);
      int count = input.readInt();
      Collection<String> tags = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
        String tag = input.readString();
        // Blank or null tags are dropped. A message written with tags "a", " " and "b" reads back
        // with two tags, even though the stored count is three.
        if (StringUtils.isNotBlank(tag)) tags.add(tag);
      }
      boolean read = input.readBoolean();
      String throwable = input.readString();

      // The constructor takes only the identifying fields; the rest are applied through setters.
      NodeProcessorMessage msg = new NodeProcessorMessage(uuid, type, iterationId, processId, time);
      msg.setExecutionId(executionId);
      msg.setStatus(status);
      msg.setTitle(title);
      msg.setMessage(message);
      msg.setData(data);
      msg.setTags(tags);
      msg.setRead(read);
      msg.setThrowable(throwable);

      return msg;
    } finally {

    }
  }
}
