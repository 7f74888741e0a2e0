/*
 * Declares no members at all, so every instance holds no data.
 */
package zennelix.api.model;

public class UserError {
}
