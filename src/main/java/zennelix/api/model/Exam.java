/*
 * Empty class with no fields or methods; instances carry nothing.
 */
package zennelix.api.model;

public class Exam {
}
