/*
 * Serves GraphQL queries for workflows started by an input form. The queries return the form
 * definition, a user's saved defaults, the workflow's global properties, and the results of an
 * execution iteration. Each public method gets the user from the DataFetchingEnvironment, runs ACL
 * checks, reads the workflow version for the requested environment, and wraps any exception in a
 * GraphQLException. For a completed iteration, getFinishResults gathers output files through
 * getNodeDownloadFiles and can zip them with compressFiles. It also gathers launch URLs through
 * getNodeLaunchFiles, which hands non-browser launches to launchFileOnClient. Each of these paths
 * posts an info message to the execution's message store.
 */
package com.draradex.workflow.graphql.resolvers.queries.inputform;

import com.draradex.core.helpers.FileHelper;
import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLResolver;
import com.draradex.noms.websocket.cmds.ClientLaunchFile;
import com.draradex.noms.websocket.helpers.ServerHelpers;
import com.draradex.workflow.builtin.triggers.inputform.InputFormConfigs;
import com.draradex.workflow.builtin.triggers.inputform.InputFormProcessor;
import com.draradex.workflow.builtin.triggers.inputform.models.InputForm;
import com.draradex.workflow.builtin.triggers.inputform.models.settings.LaunchType;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.WebUrl;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.graphql.models.inputform.InputFormFinishMessages;
import com.draradex.workflow.graphql.models.inputform.InputFormFinishResults;
import com.draradex.workflow.graphql.models.inputform.InputFormSettingsInput;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.users.UserClient;
import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.defaults.WorkFlowDefault;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.WorkFlowExecutionIterationStatus;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton resolver: its only state is the injected factory and a constant, so requests sharing
 * the instance share nothing mutable here.
 */
@Singleton
public class InputFormQuery extends AbstractGraphQLResolver {

    private static final Logger log = LoggerFactory.getLogger(InputFormQuery.class);

    /**
     * Injections
     */
    private final WorkFlowFactory workFlowFactory;

    /**
     * Name prefix given to FileHelper.createTempFile for each archive built by compressFiles.
     */
    public final static String compressPrefix = "InputForm-";

    /**
     * Constructor
     *
     * @param workFlowFactory Workflow Factory
     */
    @Inject
    public InputFormQuery(WorkFlowFactory workFlowFactory) {
        this.workFlowFactory = workFlowFactory;
    }


    /**
     * Returns null, not an error, when the current workflow has no InputFormProcessor node or that
     * node has no form. Checks run in order: license, workflow lookup, per-workflow read ACL,
     * system reports ACL, then PROD publication.
     */
    public InputForm getInputForm(Long workFlowId, WorkFlowEnvironment env, DataFetchingEnvironment environment) {

        try {

            User user = getUser(environment);
            // The license check comes before the workflow lookup, so an unlicensed caller gets the
            // license error whatever id it sends.
            if (!WorkFlowFactory.hasB2dataOrB2OutputLicense()) {
                throw new GraphQLException("You don't have a license to use B2Data");
            }

            WorkFlowParent workFlowParent = WorkFlowParent.getById(workFlowId);
            if (workFlowParent == null) {
                throw new GraphQLException("Can't find workflow!");
            }
            ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_READ);
            ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_REPORTS_ACCESS, false);
            // Only PROD enforces publication, and only for a deployed workflow; a workflow that
            // has never been deployed passes.
            if (env.equals(WorkFlowEnvironment.PROD)) {
                if (workFlowParent.deployed() && !workFlowParent.deployment().isPublished()) {
                    throw new GraphQLException("Workflow is not published!");
                }
            }

            WorkFlow current = workFlowParent.current(env);

            NodeConfiguration<? extends AbstractNodeConfigurationData> inputFormNodeConfig = current
                    .getNodeByProcessorType(InputFormProcessor.class, true);
            if (inputFormNodeConfig == null) {
                return null;
            }

            // The cast assumes InputFormProcessor nodes carry InputFormConfigs data; any
            // ClassCastException is wrapped by the catch below.
            InputForm inputForm = ((InputFormConfigs) inputFormNodeConfig.getData()).getInputForm();
            if (inputForm == null) {
                return null;
            }

            WorkFlowFactory.isLicenseExpired(false);
            // Title and description come from the workflow parent, not the form config, so
            // renaming the workflow changes the form's title.
            inputForm.setTitle(workFlowParent.getName());
            inputForm.setDescription(workFlowParent.getDescription());
            inputForm.setNodeProperties(inputFormNodeConfig.getProperties());
            // The enabled flag mirrors the node's UI state, letting the client show a disabled
            // form.
            inputForm.setEnabled(inputFormNodeConfig.getUi().isEnabled());

            return inputForm;

        } catch (Exception e) {
            // Every failure is wrapped again with the original as cause, including the
            // GraphQLExceptions thrown above.
            throw new GraphQLException(e);
        }
    }

    /**
     * Returns the user's stored defaults, or null if they have none. No license or publication
     * check is made here, and the ACL checks run in the reverse order from getInputForm.
     */
    public WorkFlowDefault getUserDefaults(Long workFlowId, WorkFlowEnvironment env, DataFetchingEnvironment environment) {
        try {
            User user = getUser(environment);

            WorkFlowParent workFlowParent = WorkFlowParent.getById(workFlowId);
            if (workFlowParent == null) {
                throw new GraphQLException("Can't find workflow!");
            }
            ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_REPORTS_ACCESS, false);
            ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_READ);

            WorkFlowDefault userDefaults = WorkFlowDefault.getUserDefault(workFlowParent, user);

            if (userDefaults != null) {

                WorkFlow current = workFlowParent.current(env);
                NodeConfiguration<? extends AbstractNodeConfigurationData> inputFormNodeConfig = current
                        .getNodeByProcessorType(InputFormProcessor.class, true);

                if (inputFormNodeConfig != null) {
                    // Defaults are stale when the form node's revision is newer than the revision
                    // saved in them. For example, node revision 5 against defaults saved at 3
                    // replaces the settings; equal or lower revisions keep the user's choices.
                    if (inputFormNodeConfig.getRevision() > userDefaults.getSettings().getNodeRevision()) {

                        //Set the new changes to the defaults
                        InputForm inputForm = ((InputFormConfigs) inputFormNodeConfig.getData()).getInputForm();
                        // This overwrites the user's saved settings on the returned object with
                        // the form's current view settings.
                        userDefaults.setSettings(inputForm.getViewSettings());
                    }
                }
            }

            return userDefaults;
        } catch (Exception e) {
            throw new GraphQLException(e);
        }
    }

    /**
     * Returns the global properties of the workflow version for env, after the same two ACL checks
     * as the other queries.
     */
    public List<NodePropertyValue> getGlobalProperties(Long workFlowId, WorkFlowEnvironment env, DataFetchingEnvironment environment) {
        try {
            User user = getUser(environment);

            WorkFlowParent workFlowParent = WorkFlowParent.getById(workFlowId);
            if (workFlowParent == null) {
                throw new GraphQLException("Can't find workflow!");
            }

            ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_REPORTS_ACCESS, false);
            ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_READ);

            WorkFlow current = workFlowParent.current(env);
            return current.properties();

        } catch (Exception e) {
            throw new GraphQLException(e);
        }
    }

    /**
     * Builds the status view of one iteration and, when it has completed, carries out the
     * requested download and launch actions.
     */
    public InputFormFinishResults getFinishResults(String iterationId, InputFormSettingsInput settings, DataFetchingEnvironment environment) {
        try {
            User user = getUser(environment);

            InputFormFinishResults results = new InputFormFinishResults();

            WorkFlowExecutionIteration iteration = WorkFlowExecutionIteration.getById(iterationId, true);
            ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_REPORTS_ACCESS, false);
            // Permission is checked against the workflow that owns the iteration's execution, not
            // against an id supplied by the caller.
            ACLPermissionCheck.permCheck(iteration.getParent().getWorkFlow(), user, ACLSubject.B2DATA_READ);

            ExecutionStorage storage = workFlowFactory.getStorageLoader().get(iteration.getParent());
            // Storage must be loaded and attached before the iteration's messages, data, status
            // and nodes are read below.
            iteration.initIteration(storage);

            results.setMessages(iteration.getMessages());
            results.setExecutionData(iteration.getData());
            results.setStatus(iteration.getStatus());
            results.setRunning(iteration.isRunning());

            // NodeFile paths and links are resolved against this execution working directory.
            String executionDir = iteration.getParent().getWorkingDir();

            for (WorkFlowExecutionNode node : iteration.getNodes()) {
                results.getNodeStates().add(new InputFormFinishMessages(node.getProcessId(), node.getState()));
            }

            // Download and launch actions run only for a COMPLETED iteration with settings given;
            // otherwise the result carries just status, messages, data and node states.
            if (iteration.getStatus().equals(WorkFlowExecutionIterationStatus.COMPLETED) && settings != null) {
                if (settings.getDownloadSettings() != null && settings.getDownloadSettings().isChecked()) {
                    List<String> downloadNodes = settings.getDownloadSettings().getNodes();

                    List<NodeFile> outputFiles = getNodeDownloadFiles(storage, iteration, downloadNodes);

                    // Compressed mode always builds an archive and sets hasActions, even when no
                    // output files were found.
                    if (settings.getDownloadSettings().isCompressed()) {

                        File filesArchive = compressFiles(executionDir, outputFiles);

                        // Two or more files give a name like "Archive-3.zip" for iteration 3. A
                        // single file uses its computed name without its extension, plus ".zip".
                        String archiveFileName = "Archive-" + iteration.getIteration() + ".zip";
                        if (outputFiles.size() == 1) {
                            archiveFileName = FileHelper.getFilenameWithoutExt(
                                    outputFiles.get(0).getComputedName()
                            ) + ".zip";
                        }

                        String archiveFileDownloadLink = ServerHelpers.generateDownloadLink(
                                filesArchive.getAbsolutePath(),
                                archiveFileName
                        );
                        results.setDownloadArchiveLink(archiveFileDownloadLink);
                        results.setHasActions(true);

                    } else {
                        if (!outputFiles.isEmpty()) {
                            // Each file is initialised against the execution directory before
                            // being returned to the client.
                            outputFiles.forEach(nodeFile -> nodeFile.init(executionDir));
                            results.getDownloadFiles().addAll(outputFiles);
                            results.setHasActions(true);

                            // The count is the total of download files in the results, reported
                            // through the iteration's message store.
                            String message = String.format("File(s) sent to the browser. (Total: %d)",
                                    results.getDownloadFiles().size());

                            storage.getMessagesStore().onNext(
                                    NodeProcessorMessage.buildIterationInfo(iteration.getId(),
                                            "Download File",
                                            message)
                            );
                        }
                    }
                }

                // Launch is handled separately from download, so a request can both download and
                // launch.
                if (settings.getLaunchSettings() != null && settings.getLaunchSettings().isChecked()) {
                    List<String> launchNodes = settings.getLaunchSettings().getNodes();

                    results.getLaunchUrls().addAll(
                            getNodeLaunchFiles(
                                    storage,
                                    executionDir,
                                    iteration,
                                    launchNodes,
                                    user,
                                    settings.getLaunchSettings().getLaunchType(),
                                    iteration.logger()
                            )
                    );

                    // Client-side launches add no URL, so under a client launch type this message
                    // and hasActions depend only on WebUrl outputs.
                    if (!results.getLaunchUrls().isEmpty()) {
                        results.setHasActions(true);

                        String message = String.format("Web URL(s) sent to the browser. (Total: %d)",
                                results.getLaunchUrls().size());

                        storage.getMessagesStore().onNext(
                                NodeProcessorMessage.buildIterationInfo(iteration.getId(),
                                        "Open Web Url",
                                        message)
                        );

                    }

                }
            }
            return results;
        } catch (Exception e) {
            throw new GraphQLException(e);
        }
    }

    /**
     * Returns the NodeFile outputs of the listed nodes for this iteration number. Missing outputs
     * and outputs of other types are skipped, and a node id listed twice adds its files twice.
     */
    @NotNull
    private List<NodeFile> getNodeDownloadFiles(ExecutionStorage storage, WorkFlowExecutionIteration iteration, @NotNull List<String> nodes) {
        List<NodeFile> downloadFiles = new ArrayList<>();
        if (!nodes.isEmpty()) {
            for (String nodeId : nodes) {
                // Outputs are keyed by node id and iteration number, so files from other
                // iterations of the same node are not picked up.
                NodeOutputs<?> outputs = storage
                        .getInputOutputStorage()
                        .getOutputs(nodeId,
                                iteration.getIteration());


                if (outputs != null) {

                    //Only checking for Node File Outputs
                    if (outputs.getClassType().equals(NodeFile.class)) {
                        outputs.getOutputs().forEach((key, output) -> {

                            NodeFile nodeFile = output.getGenericData(NodeFile.class);
                            downloadFiles.add(nodeFile);

                        });
                    }

                }

            }
        }

        return downloadFiles;
    }

    /**
     * Collects URLs for the browser and performs client launches as a side effect. File outputs
     * give their link under BROWSER and go to launchFileOnClient otherwise. WebUrl outputs add
     * their launch URL only when they have one, and other types are ignored.
     */
    @NotNull
    private List<String> getNodeLaunchFiles(
            ExecutionStorage storage,
            String executionDir,
            WorkFlowExecutionIteration iteration,
            @NotNull List<String> nodes,
            User user,
            LaunchType launchType,
            Logger logger
    ) {
        List<String> urls = new ArrayList<>();

        if (!nodes.isEmpty()) {
            for (String nodeId : nodes) {
                NodeOutputs<?> outputs = storage
                        .getInputOutputStorage()
                        .getOutputs(nodeId,
                                iteration.getIteration());

                // Unlike the download path, nodes whose outputs exist but are empty are skipped
                // here.
                if (outputs != null && outputs.hasOutputs()) {

                    outputs.getOutputs().forEach((key, output) -> {

                        //For node files
                        if (outputs.getClassType().equals(NodeFile.class)) {
                            NodeFile nodeFile = output.getGenericData(NodeFile.class);

                            if (launchType.equals(LaunchType.BROWSER)) {
                                String launchInBrowserUrl = nodeFile.getLink(executionDir);
                                // The extension must equal "pdf" exactly: "a.pdf" gets
                                // "?embed=true" added to its link, while "a.PDF" and "b.csv" get
                                // the bare link.
                                if (nodeFile.getOriginalExtension().equals("pdf")) {
                                    launchInBrowserUrl += "?embed=true";
                                }

                                urls.add(launchInBrowserUrl);
                            } else {
                                // A client launch that throws escapes this lambda and fails the
                                // whole request, even after earlier files were launched.
                                launchFileOnClient(storage,
                                        iteration,
                                        executionDir,
                                        nodeFile,
                                        user,
                                        logger
                                );
                            }
                        } else {
                            if (outputs.getClassType().equals(WebUrl.class)) {
                                WebUrl data = output.getGenericData(WebUrl.class);
                                if (data.isHasLaunchUrl()) {
                                    urls.add(data.getLaunchUrl());
                                }
                            }
                        }
                    });
                }
            }

        }

        return urls;
    }

    /**
     * Sends the file's link to the user's online client through ClientLaunchFile, then posts an
     * info message naming the file, user and client id.
     */
    private void launchFileOnClient(
            ExecutionStorage storageRef,
            WorkFlowExecutionIteration iteration,
            String executionDir,
            NodeFile nodeFile,
            @NotNull User user,
            Logger logger
    ) {
        UserClient onlineClient = user.getOnlineClient();
        if (onlineClient != null) {

            ClientLaunchFile cLaunchFile = new ClientLaunchFile();
            cLaunchFile.launch(
                    null,
                    nodeFile.getComputedName(),
                    nodeFile.getLink(executionDir),
                    null,
                    onlineClient.getId(),
                    logger
            );

            String message = String.format("File %s launched on client %s:%s",
                    nodeFile.getComputedName(),
                    user.getUsername(),
                    onlineClient.getId());

            storageRef.getMessagesStore().onNext(
                    NodeProcessorMessage.buildIterationInfo(iteration.getId(),
                            "Launch File",
                            message)
            );

        } else {
            // A user with no online client fails the request; getFinishResults wraps this in a
            // GraphQLException.
            throw new RuntimeException("User " + user.getUsername() + " doesn't have an online client!");
        }
    }


    /**
     * Writes every file into a new temporary zip and returns it; this method does not delete the
     * archive.
     */
    @NotNull
    private File compressFiles(String executionDir, @NotNull List<NodeFile> outputFiles) throws Exception {

        File zipTmpFile = FileHelper.createTempFile(compressPrefix, "zip");
        // Try-with-resources closes the ZipOutputStream, which writes the central directory before
        // the file is returned; returning before the close would give an unreadable archive.
        try (FileOutputStream fos = new FileOutputStream(zipTmpFile);
             ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos))) {

            for (NodeFile nodeFile : outputFiles) {
                File input = nodeFile.getFile(executionDir);

                try (FileInputStream fis = new FileInputStream(input)) {
                    // Entries are named by computed name; two files with the same computed name
                    // make ZipOutputStream throw a duplicate-entry ZipException.
                    ZipEntry ze = new ZipEntry(nodeFile.getComputedName());
                    // Each entry keeps its source file's modification time.
                    ze.setTime(input.lastModified());

                    zipOut.putNextEntry(ze);

                    // Contents are copied in 4 KB chunks, so large files are never held in memory
                    // whole.
                    byte[] tmp = new byte[4 * 1024];
                    int size = 0;
                    while ((size = fis.read(tmp)) != -1) {
                        zipOut.write(tmp, 0, size);
                    }
                    zipOut.flush();
                }
            }
        }
        return zipTmpFile;
    }

}
