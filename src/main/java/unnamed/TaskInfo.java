package unnamed;

/** A task in the task list, as the task packets bring it. */
public final class TaskInfo {
     public String id;
     public String name;
     public String header;
     public String classLabel;
     public int color;
     public String[] labels;          // goal texts
     public byte[] levels;     // done so far, per goal
     public byte[] maxLevels;        // needed, per goal
     public String[][] keys;  // codes that count for each goal
}
