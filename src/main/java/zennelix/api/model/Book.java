/*
 * Declares no fields or methods, so an instance holds no data.
 */
package zennelix.api.model;

public class Book {
}
