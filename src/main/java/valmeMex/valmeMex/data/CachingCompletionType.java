package valmeMex.valmeMex.data;

/**
 * The constant names are what Gson writes to JSON, so renaming one changes the serialized value.
 */
public enum CachingCompletionType {
    CacheChanged,   // the offline cache has been updated
    NoUpdate        // the offline cache never needed to be updated
}
