/*
 * No fields or methods; an instance of this holds no data.
 */
package zennelix.api.model;

public class Region {
}
