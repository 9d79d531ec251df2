/*
 * Holds node settings as a Lombok bean, with an encoding defaulting to GZIP and cleanup of temp
 * files on by default.
 */
package com.draradex.workflow.builtin.triggers.infor.ims;

import com.draradex.workflow.builtin.triggers.infor.ims.model.api.EncodingTypeEnum;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeStoredFile;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class IMSEndPointConfigs extends AbstractNodeConfigurationData {

  /**
   * Starts null until set, unlike the two fields below, which have defaults.
   */
  private NodeStoredFile ionAuthFile;
  private EncodingTypeEnum encoding = EncodingTypeEnum.GZIP;
  private boolean cleanTempFiles = true;

}
