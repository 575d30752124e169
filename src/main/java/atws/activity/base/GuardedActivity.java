package atws.activity.base;

/**
 * Activity which may be busy with an exclusive operation.
 */
public interface GuardedActivity extends BaseMarker {

   /**
    * Whether the activity is executing an exclusive operation.
    */
   public boolean hasPendingWork();
   
}
