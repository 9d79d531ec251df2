/*
 * Stacks the rows of the right data frame under those of the left one and sends the result as one
 * data frame. execute reads both inputs by port name and builds the output frame's metadata from
 * the left frame only: column settings, primary keys, schema revision, name and encoding. It then
 * calls appendTable to join the rows and writes the joined table into the output frame before
 * sending it. Columns are paired by position, not by name, so a difference in column count only
 * raises a warning.
 */
package com.draradex.workflow.builtin.nodes.dataappender;

import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.models.connections.EmptyConnectionData;
import com.draradex.workflow.engine.core.models.node.NodePortDirection;
import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorPort;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorMultipleInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameColumnSettings;
import com.draradex.workflow.engine.core.storage.utils.dataframe.DataFrameTableWriter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;

@NodeProcessor(
    id = "DataAppender",
    category = NodeCategory.DATATRANSFORM,
    ports = {
        @NodeProcessorPort(
            name = "LeftDataFrame",
            title = "Left Input",
            direction = NodePortDirection.INPUT,
            portClass = DataFrame.class
        ),
        @NodeProcessorPort(
            name = "RightDataFrame",
            title = "Right Input",
            direction = NodePortDirection.INPUT,
            portClass = DataFrame.class
        ),
        @NodeProcessorPort(
            name = "OutputDataFrame",
            title = "Appended Output",
            direction = NodePortDirection.OUTPUT,
            portClass = DataFrame.class
        )
    }
)
@SuppressWarnings("unused")
public class DataAppenderProcessor
  extends NodeProcessorMultipleInputs<DataFrame, DataFrame, DataAppenderConfigs, EmptyConnectionData> {

  public static @NotNull DataAppenderProcessor create(ProcessorContext context) {
    return new DataAppenderProcessor(context);
  }


  public DataAppenderProcessor(ProcessorContext context) {
    super(context);
  }

  @Override
  public void init(DataAppenderConfigs configurations) {

  }

  @Override
  public void validate(NodeInputs<DataFrame> input) throws WorkFlowDataInvalidException {

  }

  @Override
  public void execute(List<NodeDataWrap<DataFrame>> inputs, @NotNull OutputDispatcher<DataFrame> out) throws Exception {
    // The output wrapper is created first because updateUuidFromData and the final send both take
    // it.
    NodeDataWrap<DataFrame> outData = out.newDataInstance();
    logger().debug("Data Frame Linker Processor Execute");

    // First Input Frame
    NodeDataWrap<DataFrame> leftInput = getInputByPortId(inputs, "LeftDataFrame");
    DataFrame inFrame1 = leftInput.getData();
    Table inTable1 = inFrame1.getTable(context);

    // Second Input Frame
    NodeDataWrap<DataFrame> rightInput = getInputByPortId(inputs, "RightDataFrame");
    DataFrame inFrame2 = rightInput.getData();
    Table inTable2 = inFrame2.getTable(context);

    // Loading Left Frame to starter of the Output Frame
    DataFrame outFrame = outData.getData();
    // Every left-side column setting is copied into the output frame, and each copy is stamped with
    // this node's id and revision.
    for (DataFrameColumnSettings colSet: inFrame1.getColumns()) {
      DataFrameColumnSettings colCopy = colSet.createNewCopy();
      colCopy.setModifiedBy(getId());
      colCopy.setRevision(getContext().getNode().getRevision());
      outFrame.getColumns().add(colCopy);
    }
    // Keys, schema revision, name and encoding come from the left frame alone, and nothing from
    // the right frame's metadata is merged in.
    outFrame.setPrimaryKeys(inFrame1.getPrimaryKeys());
    outFrame.setSchemaRevision(inFrame1.getSchemaRevision());
    outFrame.setName(inFrame1.getName());
    outFrame.setEncoding(inFrame1.getEncoding());
    outFrame.updateUuidFromData(outData);

    // A width mismatch does not stop the run, because appendTable pads missing columns and drops
    // extra ones, so the node only warns.
    if (inTable1.columnCount() != inTable2.columnCount()) {
      addWarning("Warning", "Note that the inputs don't have the same number of columns!");
    }

    // Appending table to the Output table now:
    Table outTable = appendTable(inTable1, inTable2);
    // try-with-resources closes the writer even when writing the table throws.
    try (DataFrameTableWriter tableWriter = outFrame.newWriter(context)) {
      tableWriter.writeTable(outTable, 1);
    }

    outData.setData(outFrame);
    out.send(outData);
    logger().debug("End of Data Frame Linker Processor.");

  }

  /**
   * Appending all rows (Records/Lines) from inTable2 to a copy of inTable1.
   * Columns missing in inTable2 are filled with missing values.
   */
  private Table appendTable(Table inTable1, Table inTable2) {
    // Appending to a copy leaves the left input's table unchanged, and the copy is renamed to the
    // current iteration id.
    Table outTable = inTable1.copy();
    outTable.setName(context.iterationId());

    // Only the left table's columns are visited, so any right column beyond the left's count is
    // dropped. Example: the left table has 3 columns and 10 rows and the right has 2 columns and 4
    // rows; columns 0 and 1 each get the 4 right values, column 2 gets 4 missing values, and every
    // column ends with 14 rows.
    for (int c = 0; c < outTable.columnCount(); c++) {
      if (c < inTable2.columnCount()) {
        Column tCol = inTable2.column(c);
        outTable.column(c).append(tCol);
      } else {
        // Adding one missing value per right row keeps this column as long as the columns that
        // received real values.
        for (int r = 0; r < inTable2.rowCount(); r++) {
          outTable.column(c).appendMissing();
        }
      }
    }
    return outTable;
  }

  @Override
  public void onAbort(StopEvent event) {

  }
}
