/*
 * Three public fields: an int Type, a UUID RFID and string Content.
 */
package zennelix.api.model;

import java.util.UUID;

public class UserComment {
	public int Type;
	public UUID RFID;
	public String Content;
}
