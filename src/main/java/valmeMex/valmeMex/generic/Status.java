package valmeMex.valmeMex.generic;

public enum Status {
    Success,
    Failure;

    // Conversions between Status and a boolean success flag.
    public static Status fromBoolean(boolean success) {
        return success ? Status.Success : Status.Failure;
    }

    /**
     * Failure is the only other value, so this is false exactly for Failure.
     */
    public boolean isSuccess() {
        return this == Status.Success;
    }
}
