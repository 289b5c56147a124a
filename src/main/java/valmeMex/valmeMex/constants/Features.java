/*
 * Empty class that declares no fields, constants or methods.
 */
package valmeMex.valmeMex.constants;

public class Features {

}
