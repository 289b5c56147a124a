/*
 * Holds the two string values that name compliance modes.
 */
package valmeMex.valmeMex.constants;

public class Compliance {
    public static final String FEDRAMP = "fedramp";
    public static final String NON_FEDRAMP = "nonfedramp";
}
