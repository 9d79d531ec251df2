package models.system;

import com.draradex.core.defines.StoredFileLabel;
import com.draradex.core.helpers.FileHelper;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.ebean.DB;
import io.ebean.Model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.io.FileUtils;

/**
 * An uploaded file kept by the program. The file lives in the data folder, under
 * storedfiles/&lt;uuid&gt;/&lt;name&gt;; the row holds its name, place and label.
 */
@Entity
@Table(name = "stored_files")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
@NoArgsConstructor
public class StoredFile extends Model {

    /**
     * New files go under this folder of the data folder. Rows keep the full relative path they
     * were saved with, so existing rows do not depend on this constant.
     */
    private static final String STORE_DIR = "storedfiles";

    @Id
    private long id;

    /**
     * The file's name as uploaded.
     */
    @Column(name = "file_name", nullable = false)
    private String fileName;

    /**
     * Where the file is, relative to the data folder.
     */
    @Column(name = "path", nullable = false, length = 1024)
    private String path;

    @Column(name = "size")
    private long size;

    @Column(name = "label", nullable = false)
    private StoredFileLabel label = StoredFileLabel.NONE;

    public static StoredFile getbyid(Long id) {
        // A null id gives null without a lookup.
        return id == null ? null : DB.find(StoredFile.class, id);
    }

    /**
     * Copies the file into the store and saves a new record for it.
     */
    public static StoredFile store(File source, String fileName, StoredFileLabel label) throws IOException {
        // Checked first, so a missing source fails before any folder or row is made.
        if (!source.isFile()) {
            throw new FileNotFoundException("The file " + source + " doesn't exist!");
        }
        // A fresh UUID folder for each file keeps two uploads with the same name apart, e.g.
        // storedfiles/<uuid>/data.csv. Only the disk name is cleaned.
        String relativePath = FileHelper.combine(FileHelper.combine(STORE_DIR, UUID.randomUUID().toString()),
                FileHelper.cleanFileName(fileName));
        File target = new File(FileHelper.getDataDir(), relativePath);
        FileHelper.copyFile(source, target);

        StoredFile storedFile = new StoredFile();
        // Keeps the name as uploaded; only the path on disk uses the cleaned name.
        storedFile.setFileName(fileName);
        storedFile.setPath(relativePath);
        // Taken from the copy after copying.
        storedFile.setSize(target.length());
        // The column is not nullable, so a null label becomes NONE.
        storedFile.setLabel(label != null ? label : StoredFileLabel.NONE);
        storedFile.save();
        return storedFile;
    }

    public String getFileFullPath() {
        return FileHelper.combine(FileHelper.getDataDir(), path);
    }

    /**
     * Removes the file from the store and deletes its record.
     */
    public void deleteFile() {
        File file = new File(getFileFullPath());
        // deleteQuietly ignores a file that is already gone, so the row is still deleted.
        FileUtils.deleteQuietly(file);
        // The parent is the file's own UUID folder from store.
        FileHelper.deleteIfEmptyDir(file.getParent());
        delete();
    }

    /**
     * Writes a copy of the file into dir as &lt;id&gt;.data, with its details in &lt;id&gt;.json, for
     * {@link #importFile(String, long)}. An existing export of the file is replaced only when
     * overwrite is set.
     */
    public static void ExportStoredFile(StoredFile storedFile, String dir, boolean overwrite) throws IOException {
        File dataFile = new File(dir, storedFile.getId() + ".data");
        File infoFile = new File(dir, storedFile.getId() + ".json");
        // Skips only when both files exist; if only one exists, both are written again.
        if (!overwrite && dataFile.exists() && infoFile.exists()) {
            return;
        }
        // Named by id, not by file name, so exports of files that share a name do not collide.
        FileHelper.copyFile(new File(storedFile.getFileFullPath()), dataFile);

        ObjectNode info = JsonHelper.newObject();
        info.put("fileName", storedFile.getFileName());
        // Stored by constant name. importFile reads it back with valueOf, so renaming a constant
        // makes older exports fail to import.
        info.put("label", storedFile.getLabel().name());
        JsonHelper.mapper.writeValue(infoFile, info);
    }

    /**
     * Stores a new file from an export made by {@link #ExportStoredFile(StoredFile, String, boolean)}.
     *
     * @param oldId the id the file had when it was exported
     * @return the new record
     */
    public static StoredFile importFile(String dir, long oldId) throws IOException {
        File dataFile = new File(dir, oldId + ".data");
        File infoFile = new File(dir, oldId + ".json");
        if (!infoFile.isFile() || !dataFile.isFile()) {
            throw new FileNotFoundException("No exported file " + oldId + " in " + dir);
        }
        JsonNode info = JsonHelper.mapper.readTree(infoFile);
        // When fileName is missing or null, falls back to the export's own name, e.g. "17.data"
        // for oldId 17.
        String fileName = info.path("fileName").asText(oldId + ".data");
        // An unknown label name throws IllegalArgumentException instead of falling back to NONE.
        StoredFileLabel label = StoredFileLabel.valueOf(info.path("label").asText(StoredFileLabel.NONE.name()));
        // Goes through store, so the import gets a new id and a new UUID folder; oldId only names
        // the export files.
        return store(dataFile, fileName, label);
    }
}
