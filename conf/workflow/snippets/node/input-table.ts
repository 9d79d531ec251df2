/**
 * @title Read the input table
 * @tags input, table, NodeInputReader
 * Reads the node's input data frame (a Tablesaw Table) and answers its number of rows.
 */
var table = NodeInputReader.inputAsDataFrame();
table.rowCount()
