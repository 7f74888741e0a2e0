/*
 * Declares no fields or methods, so instances of it stay empty.
 */
package zennelix.api.model;

public class QuesOcrResult {
}
