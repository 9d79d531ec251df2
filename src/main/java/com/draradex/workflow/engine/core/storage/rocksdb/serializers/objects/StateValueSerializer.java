/*
 * Persists a StateValue whose value type varies per entry. The class is written right after the
 * key, and read uses it to decode the current and previous values, which carry no class tags of
 * their own. The remaining fields follow in a fixed order shared by both methods.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.workflow.engine.core.storage.models.state.StateKey;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateValueSerializer extends Serializer<StateValue> {
   private static final Logger log = LoggerFactory.getLogger(StateValueSerializer.class);

   @Override
   public void write(@NotNull Kryo kryo, Output output, @NotNull StateValue self) {
      kryo.writeObject(output, self.getKey());
      // The class must come before both values, because read needs it to decode either of them.
      kryo.writeClass(output, self.getClassType());
      kryo.writeObject(output, self.getCreated());
      // Both values are written with classType's serializer rather than their own runtime class,
      // so each must fit that serializer. Either may be null.
      kryo.writeObjectOrNull(output, self.getValue(), self.getClassType());
      kryo.writeObjectOrNull(output, self.getPrevious(), self.getClassType());
      output.writeLong(self.getRevision());
      kryo.writeObject(output, self.getModified());
   }

   @Override
   public StateValue read(@NotNull Kryo kryo, Input input, Class<? extends StateValue> type) {
      StateKey key = kryo.readObject(input, StateKey.class);
      @SuppressWarnings({"unchecked", "rawtypes"})
      Class<?> classType = kryo.readClass(input).getType();
      Instant created = kryo.readObject(input, Instant.class);
      Object value = kryo.readObjectOrNull(input, classType);
      Object previous = kryo.readObjectOrNull(input, classType);
      long revision = input.readLong();
      Instant modified = kryo.readObject(input, Instant.class);

      return StateValue.builder()
         .key(key)
         .modified(modified)
         .created(created)
         .value(value)
         .previous(previous)
         .revision(revision)
         .classType(classType)
         .build();
   }
}
