/*
 * Declares nothing, so every instance of this class is empty.
 */
package zennelix.api.model;

public class OcrResult {
}
