package valmeMex.valmeMex.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds the state of an offline caching session
 */
public class CachingProgressInfo {

    /**
     * The number of files requested to be cached.
     */
    private final int totalFilesRequested;

    /**
     * The total number of files we will acutally cache (after adjusting based on what we already have
     * cached).
     */
    private final int totalFilesToCache;

    /**
     * The number of files fully cached (if this is totalFilesToCache and the session has not been
     * canceled, then the caching is complete)
     */
    private final int filesCached;

    /**
     * The number of files that errored during caching
     */
    private final int filesWithError;


    /**
     * The fields are final, so every progress update needs a new instance, and no range checks are
     * made.
     */
    public CachingProgressInfo(int totalFilesRequested, int totalFilesToCache, int filesCached, int filesWithError) {
        this.totalFilesRequested = totalFilesRequested;
        this.totalFilesToCache = totalFilesToCache;
        this.filesCached = filesCached;
        this.filesWithError = filesWithError;
    }

    /**
     * Each count is written under its field name, e.g.
     * {"totalFilesRequested":10,"totalFilesToCache":4,"filesCached":2,"filesWithError":0}.
     * Renaming a field renames its JSON key.
     */
    public String toJSON() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }
}
