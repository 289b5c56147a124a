package valmeMex.valmeMex.data;

import com.google.gson.Gson;

/**
 * Holds the state of an offline caching session when it finishes,
 * serialized to JSON
 */
public class CachingCompletionInfo {

    /**
     * The type of finish to the offline caching session
     */
    private CachingCompletionType completionType;


    public CachingCompletionInfo(CachingCompletionType completionType) {
        this.completionType = completionType;
    }

    public CachingCompletionType getCompletionType() {
        return completionType;
    }

    /**
     * Gson writes each private field under its field name and the enum by constant name, e.g.
     * {"completionType":"CacheChanged"}. A null type is left out, because Gson skips nulls by
     * default.
     */
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
