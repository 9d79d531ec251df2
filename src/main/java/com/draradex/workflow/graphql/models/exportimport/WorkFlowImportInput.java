/*
 * Mutable holder for a workflow import request: an identifier string, a stored archive file
 * reference, and the same history options the export input carries.
 */
package com.draradex.workflow.graphql.models.exportimport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkFlowImportInput {
    private static final Logger log = LoggerFactory.getLogger(WorkFlowImportInput.class);

    private String uid;
    /**
     * Primitive long, so an unset archive reference reads as 0 rather than null.
     */
    private long archiveStoredFile;
    private boolean includeHistory;
    /**
     * No range check here; a zero or negative count is passed through unchanged.
     */
    private int iterationsCount;

    public String getUid() {
        return uid;
    }

    public long getArchiveStoredFile() {
        return archiveStoredFile;
    }

    public boolean isIncludeHistory() {
        return includeHistory;
    }

    public int getIterationsCount() {
        return iterationsCount;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setArchiveStoredFile(long archiveStoredFile) {
        this.archiveStoredFile = archiveStoredFile;
    }

    public void setIncludeHistory(boolean includeHistory) {
        this.includeHistory = includeHistory;
    }

    public void setIterationsCount(int iterationsCount) {
        this.iterationsCount = iterationsCount;
    }
}
