/*
 * Runs a reactive trigger node that answers HTTP calls from an IMS service client and turns
 * uploaded message payloads into a DataFrame. triggerProcess takes the path suffix from the last
 * "/service" and answers the ping, versions and protocol handshakes directly. It sends
 * "/service/v3/multipartMessage" to processMultiPartMessage. That method parses the JSON
 * ParameterRequest form field and copies the MessagePayload file into the working directory. It
 * then decompresses the file by encoding, converts it to a DataFrame with the schema converter and
 * emits it with request properties. onStart must run first, because it creates the converter that
 * every multipart message uses.
 */
package com.draradex.workflow.builtin.triggers.infor.ims;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.draradex.core.helpers.FileHelper;
import com.draradex.workflow.builtin.triggers.http.HttpNodeHelpers;
import com.draradex.workflow.builtin.triggers.infor.ims.converter.DataFrameSchemaConverter;
import com.draradex.workflow.builtin.triggers.infor.ims.exceptions.MismatchColumnException;
import com.draradex.workflow.builtin.triggers.infor.ims.model.api.EncodingTypeEnum;
import com.draradex.workflow.builtin.triggers.infor.ims.model.api.MessageMethodEnum;
import com.draradex.workflow.builtin.triggers.infor.ims.model.api.MultiPartMessageResponse;
import com.draradex.workflow.builtin.triggers.infor.ims.model.api.ParameterRequest;
import com.draradex.workflow.builtin.triggers.infor.ims.model.api.Ping;
import com.draradex.workflow.builtin.triggers.infor.ims.model.api.ProtocolResponse;
import com.draradex.workflow.builtin.triggers.infor.ims.model.api.StatusEnum;
import com.draradex.workflow.builtin.triggers.infor.ims.model.api.VersionsResponse;
import com.draradex.workflow.builtin.triggers.infor.ims.model.schema.DataCatalogSchema;
import com.draradex.workflow.builtin.triggers.infor.ims.utils.CompressionUtils;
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
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

import play.data.DynamicForm;
import play.libs.Files;
import play.libs.Json;
import play.mvc.Http;

/**
 * Registers the node as a trigger-only data source with one DataFrame output port. The four
 * property ids refer to the constants below, so each emitted instance carries properties under
 * exactly these keys.
 */
@SuppressWarnings("unused")
@NodeProcessor(
    id = "IMSEndpoint",
    IdUnderscore = "IMS_ENDPOINT",
    category = NodeCategory.DATASOURCE,
    triggerType = NodeTriggerType.REACTIVE,
    triggerOnly = true,
    ports = @NodeProcessorPort(
        direction = NodePortDirection.OUTPUT,
        name = "Output",
        title = "Dataframe that contains changed data",
        portClass = DataFrame.class
  ),
    properties = {
        @NodeProcessorProperty(
                id = IMSEndPointProcessor.PROPERTY_IMS_PARAMS_REQUEST,
                description = "",
                dataType = FlowDataType.JsonNode),
        @NodeProcessorProperty(
                id = IMSEndPointProcessor.PROPERTY_SCHEMA_PRIMARY_KEYS,
                description = "",
                dataType = FlowDataType.JsonNode),
        @NodeProcessorProperty(
                id = IMSEndPointProcessor.PROPERTY_SCHEMA_NAME,
                description = "",
                dataType = FlowDataType.String),
        @NodeProcessorProperty(
                id = IMSEndPointProcessor.PROPERTY_SCHEMA_LAST_UPDATED,
                description = "",
                dataType = FlowDataType.Long)
    }
)

public class IMSEndPointProcessor extends NodeProcessorTrigger<DataFrame, IMSEndPointConfigs> {
    
    // Property keys written onto each emitted instance; the annotation reads the same constants,
    // so the ids stay in sync.
    static final String PROPERTY_IMS_PARAMS_REQUEST = "IMS_PARAMS_REQUEST";
    static final String PROPERTY_SCHEMA_PRIMARY_KEYS = "SCHEMA_PRIMARY_KEYS";
    static final String PROPERTY_SCHEMA_NAME = "SCHEMA_NAME";
    static final String PROPERTY_SCHEMA_LAST_UPDATED = "SCHEMA_LAST_UPDATED";
    
    // Created in onStart and null until then; processMultiPartMessage dereferences it on every
    // multipart message.
    private DataFrameSchemaConverter converter;

    @NotNull
    public static IMSEndPointProcessor create(ProcessorContext context) {
        return new IMSEndPointProcessor(context);
    }

    public IMSEndPointProcessor(ProcessorContext context) {
        super(context);
    }

    @Override
    public void onDestroy() {
    }

    // Builds the converter from the logger, this node's id, the context revision and the full path
    // of the stored file behind getIonAuthFile. That path must resolve before any payload can be
    // converted.
    @Override
    public void onStart(int revision, @NotNull IMSEndPointConfigs configurations) {
        converter = new DataFrameSchemaConverter(logger(), getId(),
                context.getConfigs().getRevision(),
                configurations.getIonAuthFile().getStoredFile().getFileFullPath());
    }

    // The node takes no inputs, so no checks are made here.
    @Override
    public void validate(NodeInputs<EmptyData> inputs) throws WorkFlowDataInvalidException {

    }


    @Override
    public void onAbort(StopEvent stopEvent) {

    }

    @Override
    public HttpFlowTriggerOutput triggerProcess(@NotNull HttpFlowInput httpRequest,
            @NotNull TriggerDispatcher<DataFrame, IMSEndPointConfigs> out) throws MismatchColumnException {

        // Keeps only the part from the last "/service" onward, so "/x/node/service/ping" becomes
        // "/service/ping". A path with no "/service" leaves this empty and falls to the default
        // branch.
        String servicePath = "";
        int pos = httpRequest.getPath().lastIndexOf("/service");
        if (pos > -1){
            servicePath = httpRequest.getPath().substring(pos);
        }

        if (logger().isDebugEnabled()) {
            logger().debug("Got service request {}, path '{}', Address: '{}' ...",
                    httpRequest, servicePath, httpRequest.getReq().remoteAddress());
        }

        // Each handshake branch answers with a fixed model object. Only the multipart branch reads
        // the payload or emits data.
        return switch (servicePath) {
            case "/service/ping" -> {
                logger().debug("Received ping request.");

                Ping ping = new Ping();
                ping.setCode(200);
                ping.setStatus("OK");
                yield HttpFlowTriggerOutput.builder().object(ping).build();
            }
            case "/service/versions" -> {
                // Get supported message versions url
                logger().info("Received request from client for versions ");

                VersionsResponse versionsResponse = new VersionsResponse();
                // Only "v3" is advertised, which matches the single multipart path handled below.
                versionsResponse.addSupportedVersion("v3");
                
                yield HttpFlowTriggerOutput.builder().object(versionsResponse).build();
            }

            case "/service/protocol" -> {
                logger().info("Received request from client for protocol ");

                ProtocolResponse protocolResponse = new ProtocolResponse();
                protocolResponse.setVersion("v3");
                protocolResponse.setMessageMethod(MessageMethodEnum.MULTIPARTMESSAGE);
                // Falls back to GZIP when the configuration names no encoding. This decides which
                // encoding the client is told to use for payloads.
                protocolResponse.setSupportedEncoding(
                        getConfigs().getData().getEncoding() != null ? 
                        getConfigs().getData().getEncoding() : 
                        EncodingTypeEnum.GZIP );
                protocolResponse.setSupportedCharacterSet("UTF-8");
                protocolResponse.setHasDiscovery(false);
                yield HttpFlowTriggerOutput.builder().object(protocolResponse).build();
            }
            // Passes logging as false, so the debug-only early return in processMultiPartMessage
            // is not taken from here.
            case "/service/v3/multipartMessage" -> processMultiPartMessage(httpRequest, false, out);
            default -> {
                Http.RequestBody body = httpRequest.getReq().body();
                logger().warn("Request body: {}", body.asText());

                logger().warn("Unknown request path: {} has arrive '{}' no action has been done.", servicePath, httpRequest.getReq());
                // Unknown paths produce no output object; nothing is emitted and no error is
                // recorded.
                yield null;
            }
        };
    }

    private HttpFlowTriggerOutput getTestResponse() {
        ObjectNode response = Json.newObject();
        response.put("status", "Success");
        response.put("message", "The test was successful");
        response.put("version", "2.0");
        response.put("logicalId", "lid://infor.iondesk.iondesk/b2data");
        response.put("tenantId", "exampletenant");
        response.put("protocolVersion", "2.0");
        response.put("discovery", false);

        return HttpFlowTriggerOutput.builder().object(response).build();
    }

    @NotNull
    private HttpFlowTriggerOutput processMultiPartMessage(@NotNull HttpFlowInput request, boolean logging, 
            @NotNull final TriggerDispatcher<DataFrame, IMSEndPointConfigs> out
    ) throws MismatchColumnException {
        try {
            // Request properties and query parameters go onto the new instance before any data.
            // The instance is emitted only when the whole conversion succeeds.
            NodeDataWrap<DataFrame> newInstance = out.newDataInstance();
            
            HttpNodeHelpers.logRequestProperties(this, request.getReq(), newInstance, false);            
            HttpNodeHelpers.addQueriesProperties(this, request.getReq(), newInstance);            
            
            // Binds the form fields so the ParameterRequest text field can be read by name.
            DynamicForm postData = request.getFormFactory().form().bindFromRequest(request.getReq());
            Http.RequestBody requestBody = request.getReq().body();
            
            // In logging mode the request is only dumped and a 202 is returned. Nothing is parsed
            // and nothing is emitted.
            if (logging) {
                logger().debug("Request body: {}", Json.prettyPrint(requestBody.asJson()));
                logger().debug("Post Raw Data {}", postData.rawData());
                logger().debug("Post Raw Data Files {}", postData.files());

                return getMultiPartMessageResponse(StatusEnum.OK, 202, "The request was processed successfully");
            }
            
            // Null when the body is not multipart form data. The exception thrown below is caught
            // by the generic handler and becomes a 500 response.
            Http.MultipartFormData<Files.TemporaryFile> body = requestBody.asMultipartFormData();

            // Send error response
            if (body == null) {
                throw new Exception("Multipart message request is invalid. Received MessagePayload body is not as per specification.");
            }

            // A missing or unparsable ParameterRequest throws here, so no payload is read and the
            // client gets a 500.
            ParameterRequest parameterRequest = readMessageParametersRequest(postData.get("ParameterRequest"));
            newInstance.addProperty(this, PROPERTY_IMS_PARAMS_REQUEST, parameterRequest, true);
            
            // Set only after a successful emit, so on failure the decompressed file stays in the
            // working directory.
            boolean finished = false;
            File dataFile = readMessagePayload(parameterRequest, body);
            try {
                DataCatalogSchema dataCatalogSchema = converter.readDataCatalogSchema(
                        parameterRequest.getDocumentName(),
                        parameterRequest.getCharacterSet(),
                        dataFile);
                
                // A null schema is turned into an exception and reported to the client as a 500
                // with this message.
                if (dataCatalogSchema == null) {
                    throw new Exception("Failed while getting schema " + parameterRequest.getDocumentName());
                }
                
                DataFrame df = converter.createDataFrameFromData(context, dataCatalogSchema, newInstance, dataFile);

                newInstance.setData(df);

                // Only logs a warning on a row-count mismatch; the DataFrame is still emitted.
                checkMissingRows(df, parameterRequest);
                
                // Primary keys are converted to a JSON node to match the JsonNode type declared
                // for this property.
                newInstance.addProperty(this, PROPERTY_SCHEMA_PRIMARY_KEYS, Json.toJson(df.getPrimaryKeys()), true);

                newInstance.addProperty(this, PROPERTY_SCHEMA_NAME, df.getName(), true);
                newInstance.addProperty(this, PROPERTY_SCHEMA_LAST_UPDATED, df.getSchemaRevision(), true);

                // Emit happens before the response is built. If emit throws, finished stays false,
                // the file is kept and the client receives a 500.
                out.emit(newInstance);
                finished = true;
                
                return getMultiPartMessageResponse(StatusEnum.OK, 202, "The request was processed successfully");
            } finally {
                // File cleanup
                if (getConfigs().getData().isCleanTempFiles() && finished) {
                    // Runs only when cleanup is configured and processing finished; the boolean
                    // result of delete is not checked.
                    dataFile.delete();
                }
            }
        } catch (MismatchColumnException ex) {
            logger().error("Failed while reading table {}", request, ex);
            throw ex;
        } catch (Exception ex) {
            logger().error("Failed while processing {}", request, ex);
            addError("IMS Failed", ex.getMessage(), ex);
            return getMultiPartMessageResponse(StatusEnum.FAIL, 500, ex.getMessage());
        }

    }
    
    // Compares the instance count the client declared with the rows actually read. Example:
    // instances "120" and 118 rows gives a warning. A null or non-numeric instances value throws
    // NumberFormatException, which is caught and logged as a warning, so this never stops
    // processing.
    private void checkMissingRows(@NotNull DataFrame df, 
            @NotNull ParameterRequest paramsReq) {
        try {
            int instancesSent = Integer.parseInt(paramsReq.getInstances());
            if (df.getTableRowCount() != instancesSent){
                logger().warn("The number of instances received is {}, but the total processed is: {}", instancesSent,
                        df.getTableRowCount());
            } else {
                logger().debug("The number of instances received/processed is {}", instancesSent);
            }
        } catch (Exception ex) {
            logger().warn("Failed while checking number of actual processed instances, request: {}", paramsReq, ex);
        }
    }

    // A null field becomes an IOException. Parse or mapping errors from Json are logged with the
    // raw string and then rethrown unchanged.
    private ParameterRequest readMessageParametersRequest(String parameterRequestString) throws IOException {
        try {
            if (parameterRequestString != null) {

                ParameterRequest parameterRequestObject = Json.fromJson(
                        Json.parse(parameterRequestString),
                        ParameterRequest.class);

                if (logger().isDebugEnabled()) {
                    logger().debug("- ParameterRequest '{}'", parameterRequestString);
                }
                return parameterRequestObject;
            } else {
                throw new IOException("Multipart message request is invalid. Received ParameterRequest body is not as per specification.");
            }
        } catch (Exception ex) {
            logger().error("Failed while parsing ParameterRequest {}", parameterRequestString, ex);
            throw ex;
        }

    }

    // Picks the uncompressed extension from the request: xml when instances is null, json
    // otherwise. Example: document "Orders", id "42", GZIP and instances "10" copies the part to
    // "Orders-42.gz" and decompresses it to "Orders-42.json".
    @NotNull
    private File readMessagePayload(ParameterRequest parameterRequest,
            @NotNull Http.MultipartFormData<Files.TemporaryFile> body) throws Exception {
        Http.MultipartFormData.FilePart<Files.TemporaryFile> messagePayloadFile =
                body.getFile("MessagePayload");

        if (messagePayloadFile != null) {
            // Read file to obj and check if the file was encoded

            String uncompressedExt = parameterRequest.getInstances() == null ? "xml" : "json";
            String compressedExt = compressionExt(parameterRequest.getEncoding(), uncompressedExt);

            String fileName = parameterRequest.getDocumentName() + "-" + parameterRequest.getDocumentId();
            // Both names are checked before any file is written, so a document name or id that
            // resolves outside the working directory is rejected with an IOException.
            checkInWorkingDir(fileName + "." + compressedExt);
            checkInWorkingDir(fileName + "." + uncompressedExt);

            if (logger().isDebugEnabled()) {
                logger().debug("Got file part: {}, Filename: {} ...",
                        messagePayloadFile, fileName);
            }
            boolean finished = false;

            File fileObj = FileHelper.copyFile(logger(),
                    messagePayloadFile.getRef(),
                    context.getWorkingDir(),
                    fileName, compressedExt);

            File uncompressedFile = null;
            try {
                uncompressedFile = uncompressFile(fileObj, fileName, uncompressedExt, parameterRequest.getEncoding());

                logger().info("Processing request for file {} from IMS Service client, size {} bytes ...",
                        uncompressedFile.getName(),
                        uncompressedFile.length());

                finished = true;
                return uncompressedFile;
            } finally {
                // For NONE encoding uncompressFile returns the copied file itself. The equality
                // check keeps that file from being deleted while it is still the result. On
                // failure finished is false and both files are left in place.
                if (getConfigs().getData().isCleanTempFiles() && finished) {
                    /**
                     * Cleanup compressed file
                     */
                    if (!fileObj.equals(uncompressedFile)) {
                        fileObj.delete();
                    }
                }
            }
        } else {
            throw new Exception("No MessagePayload file was found in the request.");
        }
    }
    
    // Canonicalises both paths and requires the target to lie strictly inside the working
    // directory. Path.startsWith compares whole name elements, so a sibling such as "work2" does
    // not count as inside "work".
    private void checkInWorkingDir(String name) throws IOException {
        File base = new File(context.getWorkingDir(), ".").getCanonicalFile();
        File target = new File(context.getWorkingDir(), name).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name " + name);
        }
    }

    // Maps DEFLATE to "def", DEFLATE64 to "def64" and GZIP to "gz". Any other value, NONE
    // included, reuses the uncompressed extension, so both names in readMessagePayload are then
    // the same.
    private String compressionExt(@NotNull EncodingTypeEnum encodingType, String originalExt) {
        if (encodingType.equals(EncodingTypeEnum.DEFLATE)) {
            return "def";
        } else if (encodingType.equals(EncodingTypeEnum.DEFLATE64)) {
            return "def64";
        } else if (encodingType.equals(EncodingTypeEnum.GZIP)) {
            return "gz";
        } else {
            return originalExt;
        }
    }

    // Returns a new file in the working directory for the three compressed encodings and the input
    // file itself for NONE. Any other value raises an IOException.
    private File uncompressFile(
            File inputFile,
            String inputFileName,
            String uncompressedExt,
            @NotNull EncodingTypeEnum encodingType) throws IOException {

        if (encodingType.equals(EncodingTypeEnum.DEFLATE)) {
            try {
                // The file stream stays open only while UnDeflateInputStream reads it;
                // try-with-resources closes it after the result file is written.
                try (InputStream targetStream = new BufferedInputStream(new FileInputStream(inputFile))) {
                    return UnDeflateInputStream(targetStream, inputFileName, uncompressedExt);
                }
            } catch (Exception e) {
                throw new IOException("File " + inputFile + " an error occurred while decompressing DEFLATE", e);
            }
        } else if (encodingType.equals(EncodingTypeEnum.DEFLATE64)) {
            try {
                try (InputStream targetStream = new FileInputStream(inputFile)) {
                    // Reads the whole file into memory and Base64-decodes it before inflating, so
                    // the payload and its decoded bytes are both held in memory at once.
                    byte[] decodedData = Base64.getDecoder().decode(targetStream.readAllBytes());

                    try (InputStream decodedBase64Stream = new ByteArrayInputStream(decodedData)) {
                        return UnDeflateInputStream(decodedBase64Stream, inputFileName, uncompressedExt);
                    }
                }
            } catch (Exception e) {
                throw new IOException("File " + inputFile + " an error occurred while decompressing DEFLATE", e);
            }
        } else if (encodingType.equals(EncodingTypeEnum.GZIP)) {
            try {
                // The target name uses the uncompressed extension, which differs from "gz", so
                // removing any stale target here never touches the input file.
                File unzippedFile = getTmpFilePath(inputFileName, uncompressedExt);
                unGunZipFile(inputFile, unzippedFile);
                return unzippedFile;
            } catch (IOException e) {
                throw new IOException("File " + inputFile + " is not a valid GZIP compression.", e);
            }
        } else if (encodingType.equals(EncodingTypeEnum.NONE)) {
            return inputFile;
        } else {
            throw new IOException("Not-supported encoding file " + encodingType);
        }

    }

    @NotNull
    private File getTmpFilePath(@NotNull String fileName, String ext) {
        String tmpFileName = fileName + "." + ext;
        File file = new File(context.getWorkingDir(), tmpFileName);
        if (file.exists()) {
            file.delete();
            logger().info("Deleted old tmp file {}", file);
        }
        return file;
    }

    // Checks the stream's format first, then decompresses the remaining content fully into a byte
    // array before writing it. A stream that fails the check raises an IOException naming the
    // input file.
    @NotNull
    private File UnDeflateInputStream(InputStream targetStream, String inputFileName, String uncompressedExt)
            throws IOException {

        if (CompressionUtils.isDataStreamInDeflatedFormat(targetStream)) {
            // Any earlier file with the same name and extension is deleted before the new content
            // is written.
            File deflatedFile = getTmpFilePath(inputFileName, uncompressedExt);
            FileUtils.writeByteArrayToFile(deflatedFile,
                    CompressionUtils.decompressDeflatedStream(targetStream));
            return deflatedFile;
        } else {
            throw new IOException("File " + inputFileName + " is not a valid DEFLATE compression.");
        }

    }

    // Copies the decompressed bytes through a 1 KB buffer until read reports end of stream with
    // -1. All three streams are closed by try-with-resources, including when decompression fails.
    private void unGunZipFile(File compressedFile, File decompressedFile) throws IOException {
        try (FileInputStream fileIn = new FileInputStream(compressedFile);
                GZIPInputStream gZIPInputStream = new GZIPInputStream(fileIn);
                FileOutputStream fileOutputStream = new FileOutputStream(decompressedFile)) {

            int bytes_read;

            byte[] buffer = new byte[1024];

            while ((bytes_read = gZIPInputStream.read(buffer)) > 0) {

                fileOutputStream.write(buffer, 0, bytes_read);
            }
            logger().debug("The file {} was decompressed successfully to {}.", compressedFile, decompressedFile);
        }
    }
    
    // Puts the same code into the response body and the HTTP status, so the client sees 202 or 500
    // in both places.
    @NotNull
    @Contract(value = "_, _, _ -> new", pure = true)
    private HttpFlowTriggerOutput getMultiPartMessageResponse(StatusEnum status, int code, String serverMessage) {
        return HttpFlowTriggerOutput.builder().object( new MultiPartMessageResponse(status, code, serverMessage)).statusCode(code).build();
    }

    // The node is trigger-only, so work enters through triggerProcess and this path always throws.
    @Override
    public void execute(NodeDataWrap<EmptyData> input, OutputDispatcher<DataFrame> out) throws Exception {
        throw new TriggerRunTimeException();
    }

}
