/*
 * Keeps one IterationStartInput per iteration number in an IterationStartInputsRepository. add,
 * remove and get pass the iteration number straight through as the key.
 */
package com.draradex.workflow.engine.core.storage.stores;

import com.draradex.workflow.engine.core.storage.repositories.IterationStartInputsRepository;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterationStartInputStorage {

  private static final Logger log = LoggerFactory.getLogger(IterationStartInputStorage.class);
  private final IterationStartInputsRepository iterationStartInputsRepository;

  public IterationStartInputStorage(IterationStartInputsRepository iterationStartInputsRepository) {
    this.iterationStartInputsRepository = iterationStartInputsRepository;
  }


  /**
   * SneakyThrows lets checked exceptions from the repository escape without being declared, here
   * and in remove.
   */
  @SneakyThrows
  public void add(final long iteration, final IterationStartInput input) {
    iterationStartInputsRepository.put(iteration, input);
  }

  @SneakyThrows
  public void remove(final long iteration) {
    iterationStartInputsRepository.delete(iteration);
  }

  /**
   * No conversion is applied; whatever the repository returns, including for an unknown iteration,
   * is passed back as is.
   */
  public IterationStartInput get(final long iteration) {
    return iterationStartInputsRepository.get(iteration);
  }

}
