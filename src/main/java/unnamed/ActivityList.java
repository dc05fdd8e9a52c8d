/*
 * Loads the activities that match one group, term and tab from the database into an in-memory
 * list, ordered by their stored POSITION column, and serves them to the reorderable-list base by
 * index. The query runs once, in the constructor. moveItem then changes only the in-memory order
 * and writes nothing back to the database.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import java.util.LinkedList;
import java.util.List;

/**
 * Reorderable list of the activities of a group, term and tab.
 */
public class ActivityList extends ReorderableList {
  private final Context context;
  /**
   * -1 means no row is selected; moveItem resets it to -1 because a move shifts the indexes under
   * any selection.
   */
  private int selectedPosition = -1;

  private List<ActivityItem> items;
  private long groupId;
  private long termId;
  private long tabId;

  public ActivityList(Context c, long groupId_token, long termId_token, long tabid) {
    context = c;
    groupId = groupId_token;
    termId = termId_token;
    tabId = tabid;

    // loadActivities builds its query from groupId, termId and tabId, so those fields must be
    // assigned before this call.
    items = loadActivities();
  }

  public int size() {
    return items.size();
  }

  public ListItem getItem(int position) {
    // Valid indexes run from 0 to size()-1. With 3 items, position 3 or -1 throws.
    if (position > -1 && position < size())
      return items.get(position);
    else
      throw new IndexOutOfBoundsException("index = " + position);
  }

  public void moveItem(int from, int to) {
    if (from == to) return;

    // The target index applies to the list after the removal. For [A,B,C], moveItem(0,2) removes A
    // to give [B,C], then inserts it at 2 to give [B,C,A].
    ActivityItem item = items.remove(from);

    items.add(to, item);
    selectedPosition = -1;
  }

  public final List<ActivityItem> loadActivities() {
    List<ActivityItem> list = new LinkedList<>();
    // The three ids are written straight into the SQL text, and the ascending POSITION sort sets
    // the order of the list.
    String sql = "SELECT ID AS _id, TITLE, SUBTITLE, HIDDEN  FROM ACTIVITY " +
            " WHERE GROUPID="+groupId+" AND TERMID="+termId+" " +
            " AND TABID="+tabId+
            " ORDER BY POSITION ASC";

    Logger.debug("SQL=" + sql);
    Cursor c = DatabaseHelper.getInstance(context).query(sql);

    Logger.debug("NUM OCULTAR=" + c.getCount());

    if (c.moveToFirst()) {
      // The counter is incremented before each add, so items get 1-based ranks in query order (1,
      // 2, 3…), not the stored POSITION values.
      int position=0;
      do {
        position++;

        list.add(new ActivityItem(position, c.getLong(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("TITLE")), c.getString(c.getColumnIndex("SUBTITLE")), c.getInt(c.getColumnIndex("HIDDEN"))));
      } while (c.moveToNext());
    }
    // An empty result skips the loop and returns an empty list. The cursor is closed in both
    // cases.
    c.close();

    return list;
  }

  public static final class ActivityItem extends ListItem {

    private final long position;
    private boolean hidden;
    private String subtitle;
    private long activityId;
    private final String title;

    public ActivityItem(long position_token, long activityId, String title_token, String subtitleActivity_token, int hidden_token) {
      position = position_token;
      subtitle = subtitleActivity_token;
      // Only the value 1 counts as hidden; 0 or any other integer gives false.
      hidden = (hidden_token==1)?true:false;
      this.activityId = activityId;
      title = title_token;
    }

    @Override
    public long getPosition() {
      return position;
    }
    
    public long getActivityId() {
      return activityId;
    }

    public String getSubtitle(){
      return subtitle;
    }

    public String getTitle(){
      return title;
    }

    public boolean isHidden(){
      return hidden;
    }
    public void setHidden(boolean hidden){this.hidden=hidden;}
    @Override
    public int getType() {
      return 0;
    }
    @Override
    public String toString(){
      return this.title;
    }
  }

}
