/*
 * Holds a single UUID field, UserID; Homework keeps a list of these.
 */
package zennelix.api.model;

import java.util.UUID;

public class HomeworkUser {
	public UUID UserID;
}
