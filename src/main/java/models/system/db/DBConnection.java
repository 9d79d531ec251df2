/*
 * Maps a stored database connection row, with finders by id and by the sample name, and turns
 * passwords into stored text and back. setPasswordDecrypted and getPasswordDecrypted both call
 * key(), which reads the shared key file and writes a fresh 256-bit key when the file is absent.
 * The stored value is Base64 of the 12-byte IV followed by the ciphertext and its 16-byte tag. A
 * value stored under one key file cannot be read back under another: getPasswordDecrypted then
 * throws IllegalStateException.
 */
package models.system.db;

import com.draradex.core.helpers.FileHelper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.ebean.DB;
import io.ebean.Model;
import io.ebean.annotation.DbJson;
import io.ebean.annotation.WhenModified;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import models.acl.ACLContainer;
import models.users.User;

/**
 * A connection to an outside database, reached over JDBC with its URL. The password is stored
 * encrypted (AES-GCM) with a key kept in the data folder (keys/dbconnections.key), made on first
 * use.
 */
@Entity
@Table(name = "db_connections")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
@NoArgsConstructor
public class DBConnection extends Model {

    /**
     * The name of the connection to the sample database that SamplesGenerator creates.
     */
    private static final String SAMPLE_DATABASE_NAME = "Sample Database (MySQL)";

    /**
     * Resolved against FileHelper.getDataDir() each time key() runs; File.separator gives the
     * separator of the running platform.
     */
    private static final String KEY_FILE = "keys" + File.separator + "dbconnections.key";
    /**
     * Encryption writes exactly this many IV bytes first and decryption reads the same count back,
     * so changing it makes every stored password unreadable.
     */
    private static final int IV_LENGTH = 12;

    @Id
    private int id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "driver")
    private DBConnectionDriver driver;

    @Column(name = "enabled")
    private boolean enabled;

    /**
     * The connection is made with the URL as written.
     */
    @Column(name = "url_enabled")
    private boolean urlEnabled;

    @Column(name = "url", length = 2048)
    private String url;

    @Column(name = "username")
    private String username;

    /**
     * The encrypted password.
     */
    @JsonIgnore
    @ToString.Exclude
    @Column(name = "password", length = 1024)
    private String password;

    @DbJson
    @Column(name = "acl")
    private ACLContainer acl;

    @DbJson
    @Column(name = "data")
    private DBConnectionData data;

    @JsonIgnore
    @ToString.Exclude
    @ManyToOne
    @JoinColumn(name = "created_by", referencedColumnName = "userid")
    private User owner;

    @JsonIgnore
    @ToString.Exclude
    @ManyToOne
    @JoinColumn(name = "updated_by", referencedColumnName = "userid")
    private User updatedby;

    @JsonIgnore
    @ToString.Exclude
    @OneToMany(mappedBy = "connection")
    private List<DBSchema> schemas = new ArrayList<>();

    @Column(name = "deleted")
    private boolean deleted;

    @WhenModified
    private Instant updated;

    /**
     * The creator is also the first updater, and data starts as an empty DBConnectionData so its
     * property map exists from the start.
     */
    public DBConnection(User owner) {
        this.owner = owner;
        this.updatedby = owner;
        this.data = new DBConnectionData();
    }

    /**
     * Primary key lookup; null when no row has the id, and deleted rows are returned too.
     */
    public static DBConnection getbyid(int id) {
        return DB.find(DBConnection.class, id);
    }

    /**
     * The connection to the sample database, or null when it has not been made yet.
     */
    public static DBConnection getSampleDatabase() {
        // Only non deleted rows match; setMaxRows(1) keeps findOne from failing when several rows
        // share the sample name.
        return DB.find(DBConnection.class).where()
                .eq("name", SAMPLE_DATABASE_NAME)
                .eq("deleted", false)
                .setMaxRows(1)
                .findOne();
    }

    /**
     * Stores the password, encrypted.
     */
    public void setPasswordDecrypted(String plainPassword) {
        // A null password is stored as null without touching the key file.
        if (plainPassword == null) {
            this.password = null;
            return;
        }
        try {
            // A fresh random IV on each call, so storing the same password twice gives different
            // text; GCM needs a new IV for each encryption under one key.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            // doFinal appends the 128-bit tag to the ciphertext, so a 5-byte password gives 5 + 16
            // = 21 bytes.
            byte[] encrypted = cipher.doFinal(plainPassword.getBytes(StandardCharsets.UTF_8));
            // For the 21 bytes above the buffer holds 12 + 21 = 33 bytes, which Base64 turns into
            // 44 characters.
            this.password = Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            // Checked crypto errors become unchecked; the message names the connection, not the
            // password.
            throw new IllegalStateException("Failed while encrypting the password of connection " + name, e);
        }
    }

    /**
     * The stored password, decrypted.
     */
    @JsonIgnore
    public String getPasswordDecrypted() {
        // A null stored value gives null back, matching what setPasswordDecrypted(null) stores.
        if (password == null) {
            return null;
        }
        try {
            byte[] stored = Base64.getDecoder().decode(password);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, stored, 0, IV_LENGTH));
            // The rest is ciphertext plus tag; doFinal checks the tag, so an altered value or a
            // different key throws AEADBadTagException, a GeneralSecurityException.
            byte[] plain = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException comes from Base64 decoding of text that is not Base64; both
            // cases end as IllegalStateException.
            throw new IllegalStateException("Failed while decrypting the password of connection " + name, e);
        }
    }

    /**
     * Synchronized so two first calls cannot each generate and write a different key; the file is
     * read again on every call and no key is kept in memory.
     */
    private static synchronized SecretKey key() throws GeneralSecurityException {
        File keyFile = new File(FileHelper.getDataDir(), KEY_FILE);
        try {
            if (!keyFile.isFile()) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                // The keys folder is created first, since Files.write does not create parent
                // folders.
                Files.createDirectories(keyFile.getParentFile().toPath());
                Files.write(keyFile.toPath(), generator.generateKey().getEncoded());
            }
            // The file bytes are used as the key as they are; a file written above holds 32 bytes,
            // an AES-256 key.
            return new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
        } catch (IOException e) {
            throw new UncheckedIOException("Failed while reading the key file " + keyFile, e);
        }
    }
}
