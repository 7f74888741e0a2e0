/*
 * Empty class: nothing is declared, so instances carry no values.
 */
package zennelix.api.model;

public class Report {
}
