/*
 * Empty class: no fields or methods, so instances hold no data.
 */
package zennelix.api.model;

public class Paper {
}
