/*
 * Runs a user-written Python script through an embedded Jep interpreter and emits the file that
 * script names. For each input, execute opens a fresh sub-interpreter whose standard output and
 * error go to in-memory buffers. A DataFrame input is first loaded into a pandas variable called
 * dataframe from its stored parquet file. After the configured code runs, the script's filePath
 * variable is read, and when the input was a file that path is wrapped as a new NodeFile and sent
 * on. Whatever the script printed is reported back as information or error messages, even when the
 * run fails.
 */
package com.draradex.workflow.builtin.nodes.scripting.pythonscript;

import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.InputDataInstanceException;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.exceptions.WorkflowNodeNoOutputsException;
import com.draradex.workflow.engine.core.models.connections.EmptyConnectionData;
import com.draradex.workflow.engine.core.models.node.NodePortDirection;
import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorPort;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorProperty;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorSingleInput;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.Any;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import jep.Interpreter;
import jep.JepConfig;
import jep.JepException;
import jep.SharedInterpreter;
import jep.SubInterpreter;

import org.jetbrains.annotations.NotNull;

/**
 * One Any input and one Any output named True; the Python code comes from the configs, not from
 * the input item.
 */
@SuppressWarnings("unused")
@NodeProcessor(
    id = "PythonScript",
    category = NodeCategory.DATATRANSFORM,
    ports = {
        @NodeProcessorPort(
            direction = NodePortDirection.INPUT,
            name = "Input",
            title = "Any Input",
            portClass = Any.class
        ),
        @NodeProcessorPort(
            direction = NodePortDirection.OUTPUT,
            name = "True",
            title = "Output if the condition = true",
            portClass = Any.class
        ),
    },
    properties = {
        @NodeProcessorProperty(
            id = "PYTHON_SCRIPT_FILE",
            description = "",
            dataType = FlowDataType.JsonNode
        ),
    }
)

public class PythonScriptProcessor
    extends NodeProcessorSingleInput<Any, Any, PythonScriptConfigs, EmptyConnectionData> {

    private static boolean isPythonInitialized = false;
    @NotNull
    public static PythonScriptProcessor create(ProcessorContext context) {
        return new PythonScriptProcessor(context);
    }

    private static void checkPythonJEP() {
        if (!isPythonInitialized) {
            try(Interpreter interp = new jep.SharedInterpreter()) {
                interp.exec("print(\"Hello World\")");
                isPythonInitialized = true;
            }
            catch (JepException e) {
                throw new RuntimeException("Python is not installed or not configured correctly:\n" +
                        "1) Check that you have Python installed\n" +
                        "2) If there is a Python installed, you should install JEP, you can do this with: pip install jep\n" +
                        "3) Make sure you have the path to jep.dll in PATH variable, for example the path should be similar to: C:\\Users\\user\\AppData\\Local\\Programs\\Python\\Python311\\Lib\\site-packages\\jep\\",
                    e
                );
            }
        }
    }

    public PythonScriptProcessor(ProcessorContext context) {
        super(context);
    }

    @Override
    public void init(PythonScriptConfigs configurations) {

    }

    @Override
    public void validate(NodeInputs<Any> input) throws WorkFlowDataInvalidException {

    }

    @Override
    public void execute(NodeDataWrap<Any> input, @NotNull OutputDispatcher<Any> out) throws Exception {
        // Each run builds its own config, so buffers and settings never carry over between calls.
        JepConfig config = new JepConfig();
        // Modules listed as shared are loaded once and shared by the sub-interpreters instead of
        // being imported separately in each one.
        config.addSharedModules("pandas");
        config.addSharedModules("pyarrow");
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // Script prints land in these buffers rather than the process console, so they can be
        // reported in the finally block.
        config.redirectStdout(stdout).redirectStdErr(stderr);

        // Path of the input parquet file (DataFrame input only), normalized for use inside a Python string literal
        var parquetFilePart1 = input.isDataFrame() ? input.getGenericData(DataFrame.class)
            .getStorageAllFile(storage(), this.getIterationIndex(), 1) : "";
        // For example, a path "C:\data\part.parquet" becomes "C:/data/part.parquet", so no
        // backslash is read as a Python escape inside the quoted literal below. For non-DataFrame
        // input the value stays empty and is never used.
        parquetFilePart1 = parquetFilePart1.trim().replace("\n", "").replace("\\", "/");
        // The try-with-resources closes the sub-interpreter before the finally block runs.
        try(Interpreter interp = new jep.SubInterpreter(config)) {
            if (input.isDataFrame()) {
                // The frame is bound to the name dataframe before the user code runs, so scripts
                // can refer to it directly.
                interp.exec("import pandas as pd\n"
                    + "dataframe = pd.read_parquet('" + parquetFilePart1 + "')");
            }
            // The whole configured code runs as one block in the same interpreter, so it sees
            // dataframe and must leave a string in filePath.
            interp.exec(this.getConfigs().getData().getCode());
            String outputFilePath;
            try {
                // getValue throws JepException when filePath was never defined; that is turned
                // into a no-outputs failure with a clearer message.
                outputFilePath = interp.getValue("filePath", String.class);
            }
            catch (JepException e) {
                throw new WorkflowNodeNoOutputsException("Script response without any filePath defined!");
            }
            if (outputFilePath.isEmpty()) {
                throw new WorkflowNodeNoOutputsException("Script response with an empty filePath");
            } else {
                // Only a file input can yield an output; a DataFrame input with a valid filePath
                // still ends in the exception below.
                if (input.isFile()) {
                    File createdFile = new File(outputFilePath);
                    NodeDataWrap<Any> newCreatedFile = out.newDataInstance(NodeFile.class);
                    // The new NodeFile is loaded from the path the script gave and named after the
                    // last element of that path.
                    newCreatedFile.getGenericData(NodeFile.class).loadFile(this, newCreatedFile, createdFile, createdFile.getName(), false);
                    out.send(newCreatedFile);
                } else {
                    throw new InputDataInstanceException(new IOException("You have returned a file but this node doesn't output a file!"));
                }
            }
        } finally {
            // These lines run on success and on failure, so a script that raises still has its
            // printed output recorded; the bytes are decoded with the platform default charset.
            String stdoutString = stdout.toString();
            String stderrString = stderr.toString();

            if (!stdoutString.isEmpty()) {
                this.addInformation("Python Script Stdout", stdoutString);}
            if (!stderrString.isEmpty()) {
                // Anything on stderr is recorded as an error entry, even when the run otherwise
                // succeeded and sent an output.
                this.addError("Python Script Stderr", stderrString, null);}
        }
    }
    @Override
    public void onAbort(StopEvent event) {

    }

}
