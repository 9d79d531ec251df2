/*
 * Both actions answer 401 before anything else when RequestUser.of finds no user for the request.
 * A download turns the token into a path and a download name through ServerHelpers. An upload
 * keeps the part named "file".
 */
package com.draradex.noms.app;

import com.draradex.core.defines.StoredFileLabel;
import com.draradex.core.exceptions.FileSecurityPathException;
import com.draradex.noms.app.auth.RequestUser;
import com.draradex.noms.websocket.helpers.ServerHelpers;
import models.system.StoredFile;
import play.libs.Files;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

import java.io.File;
import java.io.IOException;

/**
 * GET /download/:token serves the links of ServerHelpers.generateDownloadLink; POST /upload stores a multipart
 * file part as a StoredFile and answers its id.
 */
public class FilesController extends Controller {

    public Result download(Http.Request request, String token) {
        if (RequestUser.of(request) == null) {
            return unauthorized("Unknown user");
        }
        try {
            File file = new File(ServerHelpers.resolveDownload(token));
            // A missing path and a directory both answer 404. A token whose path ServerHelpers
            // rejects answers 403 with the exception's message.
            if (!file.isFile()) {
                return notFound("The file doesn't exist");
            }
            return ok(file, ServerHelpers.resolveDownloadName(token));
        } catch (FileSecurityPathException e) {
            return forbidden(e.getMessage());
        }
    }

    public Result upload(Http.Request request) {
        if (RequestUser.of(request) == null) {
            return unauthorized("Unknown user");
        }
        // asMultipartFormData gives null for a body that is not multipart, and getFile gives null
        // when no part is named "file". Either case answers 400.
        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
        Http.MultipartFormData.FilePart<Files.TemporaryFile> part = body == null ? null : body.getFile("file");
        if (part == null) {
            return badRequest("Expected a multipart body with a file part named 'file'");
        }
        try {
            // The temporary file is stored under the client's file name with the NONE label. An
            // IOException answers 500 with its message.
            StoredFile storedFile = StoredFile.store(part.getRef().path().toFile(), part.getFilename(), StoredFileLabel.NONE);
            return ok(Json.newObject().put("id", storedFile.getId()));
        } catch (IOException e) {
            return internalServerError(e.getMessage());
        }
    }
}
