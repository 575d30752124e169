package atws.activity.base;

import app.attrs.LoginSubscription;

import android.app.Activity;
import android.content.Intent;

import app.logging.StringUtils;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuHandler;
import atws.activity.quotes.simplified.WatchlistSelectorFragment;
import atws.shared.activity.base.ActivityHandler;

import utils.CommonUtils2;
import utils.Filter2;

/**
 * Singleton that finishes activities one by one until the collapse target is reached.
 *
 * BaseActivity passes the currently running activity to applyPendingCollapse.
 * If the activity does not match the collapse target it is finished.
 */

public class ActivityCollapser {

	/**
	 * Single shared instance, so only one collapse can be pending at a time; starting a new one
	 * replaces the pending one.
	 */
	public static ActivityCollapser instance = new ActivityCollapser();

	/**
	 * Filter used to find the target activity
	 */
	public Filter2 collapseTarget;
	
	/**
	 * Callback notified when the collapse reaches an activity.
	 */
	public ActivityHandler onDone;
	
	/**
	 * Result delivered to the activity the collapse stops on; null when no result was supplied.
	 */
	public CollapseResult resultData;

	/**
	 * Resets the pending collapse.
	 */
	public final void clearState() {
	   // isCollapsing() and applyPendingCollapse() treat a null collapseTarget as "no collapse
	   // pending".
	   onDone = null;
	   resultData = null;
	   collapseTarget = null;
	}
	
	public static ActivityCollapser getInstance() {
		return instance;
	}
	
   /**
    * Compares fully qualified class names; a null activity never matches.
    */
   public static boolean isActivityNamed(Activity activity, String name) {
      return activity != null && (StringUtils.isEqual(activity.getClass().getName(), name));
   }

   public static boolean isSameActivity(Activity activity, Class<?> clazz) {
      return isActivityNamed(activity, clazz != null ? clazz.getName() : null);
   }
   
	/**
	 * Collapses the activity stack down to the given activity class.
	 */
	public void collapse(Activity activity, Class<?> collapseToActivity) {
	   doCollapse(activity, collapseToActivity, null, null, null);
	}

	public void collapseWithCallback(Activity activity, Class<?> collapseToActivity, ActivityHandler onDone) {
      doCollapse(activity, collapseToActivity, onDone, null, null);
	}

   public void collapseWithResult(Activity activity, Class<?> collapseToActivity, ActivityHandler onDone, CollapseResult result) {
      doCollapse(activity, collapseToActivity, onDone, result, null);
   }
	
   /**
    * An explicit class takes precedence over targetCriteria and matches only that exact class, not
    * subclasses.
    */
   public final void doCollapse(Activity activity, final Class<?> collapseToActivity, ActivityHandler onDone, CollapseResult result, Filter2 targetCriteria) {
       // Any earlier pending collapse is dropped so its callback or result cannot reach this
       // collapse's target.
       clearState();

      Filter2 target = new Filter2() {
          @Override
          public boolean accept(Object val) {
              if (collapseToActivity != null) {
                  return val.getClass().equals(collapseToActivity);
              } else {
                  return targetCriteria.accept(val);
              }
          }

          @Override
          public String toString() {
              return "CollapseToActivity:" + collapseToActivity + " targetCriteria:" + targetCriteria;
          }
      };

      CommonUtils2.logWithFlag(target.toString(), true);

      // The starting activity is already the target: nothing is finished and no state is kept, but
      // the callback is still notified.
      if (target.accept(activity)) {
	      CommonUtils2.logWithFlag(target + " click ignored due to already collapsed", true);
	      if (onDone != null) {
	         notifyDone(onDone, activity);
	      }
	      return;
	   }

	   // State must be stored before finish() so the activity that comes back into view finds it
	   // in applyPendingCollapse().
	   this.onDone = onDone;
      this.resultData = result;
	   this.collapseTarget = target;

	   if (resultData != null) {
	      // Must precede finish(); Android reads the activity result when the activity finishes.
	      activity.setResult(resultData.getResultCode(), resultData.getIntent());
	   }
	   
	   /*
       * We do not collapse to the Login activity.
       */
      if (ActivityCollapser.isSameActivity(activity, LoginSubscription.getLoginActivityClass())) {
          CommonUtils2.logError("Attempt to collapse Login Activity!!!");
      } else {
          activity.finish();
      }
	}
	
	/**
	 * Perform collapse to the specific target using abstract Filter2 with the specified activity being included.   
	 */
	public void collapseToTarget(Activity activity, final Filter2 target, ActivityHandler onDone) {
      // The filter is also tested against the given activity, so a match there ends the collapse
      // at once.
      doCollapse(activity, null, onDone, null, target);
	}

   /**
    * Collapses to the navigation root.
    */
   public void collapseToNavRoot(Activity activity, ActivityHandler onDone) {
        doCollapse(activity, null, onDone, null, new Filter2() {
            @Override
            public boolean accept(Object val) {
                return NavMenuHandler.handlesBack(val);
            }

            @Override
            public String toString() {
                return "Collapse to Navigation root";
            }
        });
    }

	/**
	 * Checks the given activity against the pending collapse.
	 * 
	 * Returns true when a collapse is pending and the activity is not its target, so the activity should finish.
	 */
	public boolean applyPendingCollapse(Activity activity) {
	   
	   boolean finishingActivity = false;
	   
	   boolean hasPendingCollapse = collapseTarget != null;
	   
      // A restored activity skips the checks but leaves the state pending for the next activity.
      if (hasPendingCollapse && activity instanceof BaseActivity) {
	      BaseActivity baseActivity = (BaseActivity)activity;
	      if (baseActivity.getModel2().isSavingInstanceState()) {
	         CommonUtils2.logWithFlag("activity in saved state - ignore collapsing checks " + activity, true);
	         hasPendingCollapse = false;
	      }
      }
	   boolean matchesCollapse = hasPendingCollapse && collapseTarget.accept(activity);
	   boolean matchesDone = onDone != null && onDone.isActivityAttached(activity);
	   
	   // Here finishingActivity means "this is where the collapse stops"; the method returns its
	   // negation.
	   if (hasPendingCollapse && (matchesCollapse || matchesDone)) {
	      finishingActivity = true;
      }
	   
	   /*
       * The Login activity is never collapsed: if it was reached without matching the target,
       * the collapse is dropped and the watchlist is opened instead.
       */
      if (hasPendingCollapse && !finishingActivity && StringUtils.isSameValue(LoginSubscription.getLoginActivityClass(), activity.getClass())) {
          CommonUtils2.logError("Attempt to collapse Login Activity!!!" + " collapseTo:" + collapseTarget
                  + " onDone:" + onDone + " data:" + resultData + "\nFalling back to watchlist");
          clearState();
          Intent i = createWatchlistIntent(activity);
          i.putExtra("open_in_root", true);
          activity.startActivity(i);
          hasPendingCollapse = false;
      }

      /*
       * Target reached: notify the callback and pass the result data, if any, to the activity.
       */
	   if (hasPendingCollapse && finishingActivity) {
	      if (onDone != null) {
	         notifyDone(onDone, activity);
	      }
	      if (resultData != null) {
	         // A BaseActivity that has not passed its create state keeps the state pending; the
	         // next call notifies onDone again and retries delivery.
	         boolean isAlreadyResumed;
	         if (activity instanceof BaseActivity) {
	            BaseActivity baseActivity = (BaseActivity)activity;
	            isAlreadyResumed = baseActivity.getModel2().isCreated();
	         } else {
	            // A non-BaseActivity counts as resumed, so its result is logged and dropped, and
	            // the state is cleared.
	            isAlreadyResumed = true;
	         }
	         if (isAlreadyResumed) {
	            if (activity instanceof BaseActivity) {
	               BaseActivity baseActivity = (BaseActivity)activity;
	               baseActivity.deliverResult(resultData);
	            } else {
	               CommonUtils2.logError("Failed to pass result data to non base activity:" + activity);
	            }
	            clearState();
	         } else {
	            CommonUtils2.logWithFlag("activity not yet passed create state - leave collapse data: " + activity, true);
	         }

	      } else {
	         clearState();
	      }
	      
	   }
      // True only while a collapse is pending and this activity is not where it stops.
      return hasPendingCollapse && !finishingActivity;
	}
	
	public boolean isCollapsing() {
	   return collapseTarget != null;
	}
	
    /**
     * Opens the root container with the watchlist selector as its root fragment.
     */
    public static Intent createWatchlistIntent(Activity activity){
        Intent i = new Intent(activity, RootContainerActivity.class);
        i.putExtra("atws.root.fragment", WatchlistSelectorFragment.class);
        return i;
    }

	public final void notifyDone(ActivityHandler onDone, Activity activity) {
      // The attached state decides both the visibility callback and whether the subscription is
      // paused.
      boolean isActive = onDone.isActivityAttached(activity);
      onDone.onActivityVisibility(activity, isActive);
      resubscribeAfterCollapse(activity, isActive);
	}

   /*
    * Pauses the subscription of a base activity which is not the collapse target.
    */
   public static void resubscribeAfterCollapse(Activity activity, boolean isActive) {
      // Only a BaseActivity that is not attached to the callback has its subscription paused.
      if (!isActive && activity instanceof BaseActivity) {
         final String msg = "collapse is done; final target is not yet reached; skip subscribe for " + activity;
         CommonUtils2.logWithFlag(msg, true);
         ((BaseActivity)activity).pauseSubscription();
      }
   }
   
   /**
    * Result data passed to the activity the collapse ends on.
    */
   public static class CollapseResult {

      public final Intent intent;
      
      public final int resultCode;

      public final int requestCode;
      
      /**
       * The constructor takes requestCode before resultCode, in the reverse order of the fields.
       */
      public CollapseResult(Intent data, int requestCode, int resultCode) {
         super();
         this.intent = data;
         this.resultCode = resultCode;
         this.requestCode = requestCode;
      }

      public Intent getIntent() {
         return intent;
      }

      public int getRequestCode() {
         return requestCode;
      }

      public int getResultCode() {
         return resultCode;
      }
   }
   
}
