/*
 * Represents a workflow file value. loadFile either uses a source that already lies under the
 * execution directory or copies it into the working directory, then records its original name,
 * extension, size and its path relative to the execution directory. The computed name is the
 * original name unless a rename has set a non-empty renamed filename. Loading publishes a JSON
 * attributes property, and optionally the file's text, onto a NodeDataWrap under ids derived from
 * the processor's node type. fullPath is set only by init, so link() reads null until init has
 * run, while getLink resolves the path from a given directory instead.
 */
package com.draradex.workflow.engine.core.storage.models.inout.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.core.exceptions.FileSecurityPathException;
import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.TextHelper;
import com.draradex.noms.websocket.helpers.ServerHelpers;
import com.draradex.workflow.engine.core.exceptions.PropertyNotFoundException;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.processor.AbstractNodeProcessor;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataSchemaId;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.helpers.JsonHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

import javax.activation.MimetypesFileTypeMap;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.val;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeFile extends Any implements Serializable {

  private static final Logger log = LoggerFactory.getLogger(NodeFile.class);

  /**
   * Filled by loadFile from the source; originalName falls back to processorId + "." + extension
   * when no name is given.
   */
  private String originalPath;
  private String originalName;
  private String originalExtension;

  /**
   * Stored relative to the execution directory so getFile can rebuild the absolute file from any
   * execution directory; length is the source size captured at load time.
   */
  private String relativePath;
  private long length;

  private String renamedFilename;
  private String renamedExtension;

  /**
   * Derived by setComputeFileName and must be recomputed whenever the original or renamed fields
   * change.
   */
  private String computedName;

  private JsonNode data;

  @NotNull
  public static NodeFile create(String name, NodeDataSchemaId schemaId) {
    return new NodeFile(name, schemaId);
  }

  private NodeFile(String name, NodeDataSchemaId nodeDataSchemaId) {
    super(name, nodeDataSchemaId);
  }

  /**
   * Caches the absolute path built from executionDir and relativePath, which both link() and the
   * serialized fullPath read.
   */
  public void init(@NotNull String executionDir) {
    final var file = getFile(executionDir);
    fullPath = file.getAbsolutePath();
  }

  @JsonIgnore
  public void validate(@NotNull ProcessorContext context) throws WorkFlowDataInvalidException{
    final var source = this.getFile(context);
    if (!source.exists())
      throw new WorkFlowDataInvalidException("The source file need to exists " + source);
  }

  @JsonIgnore
  public File getFile(@NotNull ProcessorContext context) {
    return getFile(context.getExecutionDir());
  }

  @JsonIgnore
  public File getFile(@NotNull String executionDir) {
    return new File(executionDir, relativePath);
  }

  /**
   * Transient and without a setter, so only init assigns it.
   */
  @Setter(AccessLevel.NONE)
  private transient String fullPath;

  /**
   * A null extension keeps the previous renamed extension, which loadFile sets to the source
   * extension; e.g. original "a.csv" renamed to "out" gives computed name "out.csv".
   */
  public void renameFile(@NotNull ProcessorContext context, String name, String extension) {
    setRenamedFilename(name);
    if (extension != null)
      setRenamedExtension(extension);

    setComputeFileName();
    context.logger().debug("Renamed file {} to computed filename {}", getOriginalName(), getComputedName());
  }

  /**
   * A null or empty renamed filename both count as not renamed.
   */
  public boolean hasRenamed() {
    return getRenamedFilename() != null && !getRenamedFilename().isEmpty();
  }

  public File loadFile(
      @NotNull AbstractNodeProcessor<?, ?, ?, ?> processor, @NotNull NodeDataWrap<?> dataWrap,
      @NotNull String fromFile, String name, boolean includeContents) throws Exception {
    return loadFile(processor, dataWrap, new File(fromFile), name, includeContents);
  }

  public File loadFile(
      @NotNull AbstractNodeProcessor<?, ?, ?, ?> processor, @NotNull NodeDataWrap<?> dataWrap,
      @NotNull File srcFile, String name, boolean includeContents) throws IOException, PropertyNotFoundException {

    final var context = processor.getContext();
    String execDir = context.getWorkingDir();

    if (!srcFile.exists()) {
      throw new IOException("The source file " + srcFile + " doesn't exist!");
    }

    String ext = FileHelper.extension(srcFile.getAbsolutePath());
    setLength(srcFile.length());

    File dstFile;

    // Decided by a substring match: the source is used in place when its absolute path contains
    // the execution directory string.
    if (isLocalLoaded(context, srcFile)) {
      //Source is same Run Dir
      dstFile = srcFile;
    } else {
      long startTime = TextHelper.startTime();

      String fileNoExt = FileHelper.getFilenameWithoutExt(srcFile.getName());
      // The copy is named processorId + "-" + source name without extension; e.g. processor "p1"
      // and "data.csv" give base "p1-data" with extension "csv". A null result falls through to
      // the IOException at the end.
      dstFile = FileHelper.copyFileSafe(
          context.logger(),
          srcFile,
          execDir,
          null,
          context.getProcessorId() + "-" + fileNoExt,
          ext,
          3
      );
      processor.logger().info("Copying file from {} to {}, Size: {}, Took: {}",
          srcFile, dstFile, size(), TextHelper.endTime(startTime));
    }

    if (dstFile != null) {

      // Measured against the execution directory even though copies go to the working directory.
      final var rel = FileHelper.getRelativePath(context.getExecutionDir(), dstFile.getAbsolutePath());
      setRelativePath(rel);

      setOriginalPath(srcFile.getAbsolutePath());
      setOriginalName(name != null ? name : context.getProcessorId() + "." + ext);
      setOriginalExtension(ext);

      //No Renamed
      setRenamedFilename(null);
      // Loading clears any earlier rename but seeds the renamed extension, so a later renameFile
      // with a null extension keeps the source extension.
      setRenamedExtension(ext);

      //Computed name
      setComputeFileName();

      // For a node type whose upper-case id is "CSV", the ids become "CSV_FILE" and "CSV_CONTENT".
      String ID_FILE = processor.getNodeType().getUpperCaseId() + "_FILE";
      dataWrap.addProperty(
          processor,
          ID_FILE,
          getFileAttributes(dstFile),
        true
      );

      if (includeContents) {
        String ID_CONTENT = processor.getNodeType().getUpperCaseId() + "_CONTENT";
        readContentToProperty(processor, dstFile, dataWrap, ID_CONTENT);
      }

      processor.logger().debug("Loaded file {}, computed name: {}, Size: {}",
          rel, this.getComputedName(), size());

      return dstFile;
    }

    throw new IOException("Failed while copying file " + srcFile.getAbsolutePath());
  }

  @NotNull
  private JsonNode getFileAttributes(@NotNull File file) {
    val n = JsonHelper.newObject();

    // When renamed, fileName is the bare renamed filename with the extension reported separately.
    if (this.hasRenamed()) {
      n.put("fileName", this.getRenamedFilename());
      n.put("fileNameNoExt", FileHelper.getFilenameWithoutExt(this.getRenamedFilename()));
      n.put("ext", this.getRenamedExtension());
    } else {
      n.put("fileName", this.getOriginalName());
      n.put("fileNameNoExt", FileHelper.getFilenameWithoutExt(this.getOriginalName()));
      n.put("ext", this.getOriginalExtension());
    }

    // The MIME type is looked up from the file name; size is given both human-readable and as raw
    // bytes.
    MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();
    String mimeType = mimeTypesMap.getContentType(file);
    n.put("mimeType", mimeType);
    n.put("renamed", this.hasRenamed());
    n.put("relativePath", this.relativePath);
    n.put("lastModified", file.lastModified());
    n.put("hashCode", file.hashCode());
    n.put("size", FileHelper.readableFileSize(file.length()));
    n.put("bytes", file.length());

    return n;
  }


  /**
   * Renamed name plus renamed extension takes precedence over the original name.
   */
  private void setComputeFileName() {
    //Original Or renamed
    String name = this.getOriginalName();
    if (this.hasRenamed())
      name = this.getRenamedFilename() + "." + this.getRenamedExtension();
    this.setComputedName(name);
  }

  public void readContentToProperty(
      @NotNull AbstractNodeProcessor<?, ?, ?, ?> processor,
      File file, @NotNull NodeDataWrap<?> dataWrap, String propertyId
  ) throws IOException {
    long startTime = TextHelper.startTime();
    // Any failure, including undecodable bytes, is rethrown as an IOException that names the file
    // and property id.
    try{
      String content = Files.readString(file.toPath());
      dataWrap.addProperty(processor, propertyId, content, true);
      processor.logger().info("Finished reading file {} content. (Took: {})",
          this.getComputedName(), TextHelper.endTime(startTime));
    }catch (Exception e){
      throw new IOException(
          "Failed while reading file " + file + " contents to property " + propertyId +
              ", could be it's a binary format", e);
    }
  }

  private boolean isLocalLoaded(@NotNull ProcessorContext context, @NotNull File srcFile) {
    return srcFile.getAbsolutePath().contains(context.getExecutionDir());
  }

  /**
   * Serialized as the "link" property and built from the fullPath that init cached.
   */
  @JsonProperty("link")
  public String link() throws FileSecurityPathException {
    return ServerHelpers.generateDownloadLink(
        this.fullPath, this.getComputedName());
  }

  /**
   * Resolves the path from the given directory, so it does not depend on init; any failure is
   * rethrown unchecked.
   */
  public String getLink(@NotNull String executionDir) {
    try {
      final var file = getFile(executionDir);
      return ServerHelpers.generateDownloadLink(
          file.getAbsolutePath(), this.getComputedName());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Formats the stored length from load time, not the file's current size.
   */
  @JsonProperty("size")
  public String size() {
    return FileHelper.readableFileSize(this.getLength());
  }

  @JsonProperty("fullPath")
  public String getFullPath() {
    return fullPath;
  }

}
