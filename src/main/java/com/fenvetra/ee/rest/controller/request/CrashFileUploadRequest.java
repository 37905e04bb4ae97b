/*
 * Builds a crash-file upload. The constructor sets the target and the parameters, and then each
 * addFile call appends one "file" element that holds the file's name and its bytes as Base64 text.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.logging.AgentLogger;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The upload of the files a crashed JVM left, with values that say which node crashed.
 */
public class CrashFileUploadRequest extends BaseRequest {

    public CrashFileUploadRequest(String host, int port, boolean ssl, AgentLogger log, List<NameValuePair> params) {
        // The machine id is null here, so this request names the node only through the params.
        super(host, port, null, log);
        setSecure(ssl);
        putObjects("param", params);
    }

    /** Adds the file's name and content; a file that can't be read is left out and logged. */
    public void addFile(File file) {
        try {
            // A LinkedHashMap keeps fileName ahead of content in the element.
            Map<String, String> values = new LinkedHashMap<String, String>();
            values.put("fileName", file.getName());
            values.put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
            addElement("file", values);
        } catch (IOException e) {
            log.warn("crash file " + file + " not read", e);
        }
    }
}
