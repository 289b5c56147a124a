package valmeMex.valmeMex.util;

/**
 * A Runnable whose run method may throw checked exceptions.
 */
public interface RunnableEx {
    /**
     * Any exception thrown here reaches the caller, who must handle or propagate it.
     */
    void run() throws Exception;
}
