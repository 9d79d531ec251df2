/*
 * Polls the server file system each time the trigger runs and emits each file whose modification
 * time is newer than the value held in a node value store. The configured path is evaluated as an
 * expression. If it contains "*", its last segment is used as a glob over the parent folder;
 * otherwise it names a single file. Each changed file is loaded into a fresh NodeFile and emitted.
 * The newest emitted timestamp is then written back to the store, which starts at 1 and is closed
 * in onDestroy.
 */
package com.draradex.workflow.builtin.nodes.files.server;

import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.TriggerRunTimeException;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.models.node.NodePortDirection;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowInput;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowTriggerOutput;
import com.draradex.workflow.engine.core.models.node.trigger.NodeTriggerType;
import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.processor.TriggerDispatcher;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorPort;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorProperty;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorTrigger;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;
import com.draradex.workflow.engine.core.storage.stores.NodeValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;

/**
 * Registered as a thread-driven, trigger-only data source with a single NodeFile output port. Data
 * therefore reaches the flow only through triggerProcess, never through execute.
 */
@NodeProcessor(
        id = "ServerFileListener",
        category = NodeCategory.DATASOURCE,
        triggerType = NodeTriggerType.THREAD,
        triggerOnly = true,
        ports = {
                @NodeProcessorPort(
                        direction = NodePortDirection.OUTPUT,
                        name = "ChangedFile",
                        title = "Output file that been changed",
                        portClass = NodeFile.class
                )}
        ,
        properties = {
                @NodeProcessorProperty(
                        id = "SERVER_FILE_LISTENER_FILE",
                        description = "File information that been listened for changed from the server",
                        dataType = FlowDataType.JsonNode
                ),
                @NodeProcessorProperty(
                        id = "SERVER_FILE_LISTENER_CONTENT",
                        description = "The file content inside a property",
                        dataType = FlowDataType.String
                ),
        }
)
public class
ServerFileListenerProcessor extends NodeProcessorTrigger<NodeFile, ServerFileListenerConfigs> {

    /**
     *  Will store the DateTime of file was last modified
     */
    private final NodeValueStore<Long> fileLastModified
            = getContext().createStore("FileLastModified", Long.class, 1L);

    // Factory that gives the engine a new processor bound to the given context.
    @NotNull
    public static ServerFileListenerProcessor create(ProcessorContext context) {
        return new ServerFileListenerProcessor(context);
    }

    public ServerFileListenerProcessor(ProcessorContext context) {
        super(context);
    }

    // Nothing is prepared here. The only state, the timestamp store, is created when the instance
    // field is initialised.
    @Override
    public void onStart(int revision, ServerFileListenerConfigs configurations) {

    }

    /**
     *  On Destroy must close the store.
     */
    @Override
    public void onDestroy() {
        fileLastModified.close();
    }

    @NotNull
    private List<File> getFolderStream() throws IOException, ExecutionException {
        List<File> files = new ArrayList<>();
        File filePath = new File(getFilePath());
        // A path with no parent folder, for example a bare file name such as "*.csv", uses the working folder.
        Path dir = filePath.getAbsoluteFile().getParentFile().toPath();

        // Try-with-resources closes the directory stream even if adding an entry fails.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, filePath.getName())) {
            stream.forEach(
                    entry -> files.add(entry.toFile()));
        }
        return files;
    }

    // Each run compares every candidate file against the stored timestamp, emits the ones that are
    // newer, and saves the newest emitted time. It returns no trigger output of its own.
    @Override
    public HttpFlowTriggerOutput triggerProcess(
            HttpFlowInput input,
            TriggerDispatcher<NodeFile, ServerFileListenerConfigs> out
    ) throws Exception {

        if (logger().isTraceEnabled()) {
            logger().trace("Trigger has run.");
        }

        // Starts at 0 so that the store is only written when at least one file was emitted.
        long lastModifiedTime = 0L;
        try {
            if (hasRegEx()) {
                List<File> files = getFolderStream();
                // The stored value is not changed inside the loop, so every file newer than it is
                // emitted in the same run. Example: stored 1000 with files at 900, 1500 and 1200
                // emits the last two, then stores 1500.
                for (File foundFile : files) {
                    if (this.isFileUpdated(foundFile)) {
                        logger().debug("Found file {}", foundFile.getName());
                        NodeDataWrap<NodeFile> nodeFile = this.readFile(foundFile, out.newDataInstance());
                        out.emit(nodeFile);
                        // Taken only after emit returns, so a file whose read or emit throws does
                        // not count toward the saved timestamp.
                        lastModifiedTime = Math.max(lastModifiedTime, foundFile.lastModified());
                    }
                }
            } else {
                File file = new File(getFilePath());
                if (this.isFileUpdated(file)) {
                    NodeDataWrap<NodeFile> nodeFile = this.readFile(file, out.newDataInstance());
                    out.emit(nodeFile);
                    lastModifiedTime = Math.max(lastModifiedTime, file.lastModified());
                }
            }
        } finally {
            // Runs even when a later read or emit throws, so files already emitted in this run are
            // not emitted again on the next run.
            if (lastModifiedTime > 0) {
                fileLastModified.set(lastModifiedTime);
            }
        }

        return null;
    }

    // There is nothing to check, since the node takes no inputs.
    @Override
    public void validate(NodeInputs<EmptyData> input) throws WorkFlowDataInvalidException {

    }

    // The expression is evaluated on every call, so one trigger run evaluates it twice: once in
    // hasRegEx, then again when the file or folder is opened.
    private String getFilePath() throws ExecutionException {
        return context.evalExpression(getConfigs().getData().getFilePath());
    }

    // Only "*" switches to folder listing. A path containing other glob characters but no "*" is
    // opened as a single literal file.
    private boolean hasRegEx() throws ExecutionException {
        return this.getFilePath().contains("*");
    }

    // This is a trigger-only node, so a normal execution is refused with an exception.
    @Override
    public void execute(NodeDataWrap<EmptyData> input, @NotNull OutputDispatcher<NodeFile> out) throws Exception {
        throw new TriggerRunTimeException();
    }

    // Fills the NodeFile inside the supplied wrapper from the given file, using its bare name. The
    // content is read only when the configuration's read-file-content flag is set. The same
    // wrapper is returned for emitting.
    @NotNull
    private NodeDataWrap<NodeFile> readFile(File file, @NotNull NodeDataWrap<NodeFile> nodeFile) throws Exception {
        nodeFile.getData().loadFile(
                this,
                nodeFile,
                file,
                file.getName(),
                getConfigs().getData().isReadFileContent()
        );
        return nodeFile;
    }

    @Override
    public void onAbort(StopEvent event) {

    }

    // The comparison is strict, so a file whose time equals the stored value is not emitted again.
    // File.lastModified gives 0 for a missing file, and since the store starts at 1, a missing
    // path is never reported.
    private boolean isFileUpdated(@NotNull File file) {
        return fileLastModified.get() < file.lastModified();
    }

}
