/*
 * Empty class with no fields; its instances hold nothing to read.
 */
package zennelix.api.model;

public class PointTD {
}
