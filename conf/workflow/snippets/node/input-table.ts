/**
 * @title Read the input table
 * @tags input, table, NodeInputReader
 * Reads the first rows of the node's input data frame (a Tablesaw Table).
 */
var table = NodeInputReader.inputAsDataFrame();
table.rowCount()
