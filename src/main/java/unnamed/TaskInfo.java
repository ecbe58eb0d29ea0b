package unnamed;

/** A task in the task list, as the task packets bring it. */
public final class TaskInfo {
     public String id;
     public String name;
     public String description;
     public String typeName;
     public int typeColor;
     public String[] goals;          // goal texts
     public byte[] goalProgress;     // done so far, per goal
     public byte[] goalTotal;        // needed, per goal
     public String[][] goalDetails;  // codes that count for each goal
}
