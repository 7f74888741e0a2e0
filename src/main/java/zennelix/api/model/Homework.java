/*
 * Plain public fields; BDate and EDate are held as strings, not parsed dates.
 */
package zennelix.api.model;

import java.util.List;
import java.util.UUID;

public class Homework {
	public String Name;
	public String BDate;
	public String EDate;
	public int Type;
	public List<FilterModel> Filters;
	public List<HomeworkUser> Users;
	public UUID RFID;
}
