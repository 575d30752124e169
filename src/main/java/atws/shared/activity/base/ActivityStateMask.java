/*
 * Tracks an activity's life-cycle as bit flags kept in the FlagSet base. The on* callbacks add or
 * remove flags as the activity moves through its life-cycle. The is* queries read single bits
 * through hasAll and combine them, so isAlive, isRunning and isFinished derive from the same
 * stored bits. onDestroy also drops the activity reference, so isEmbedded is false after
 * destruction.
 */
package atws.shared.activity.base;

import android.app.Activity;

import app.logging.FlagSet;

import utils.CommonUtils2;

/**
 * Bit-mask of activity fragments life-cycle states: visible/invisible etc.
 */
public class ActivityStateMask extends FlagSet
{
    /**
     * Set by the constructor and nulled in onDestroy; isEmbedded checks for null, and logState
     * simply prints "null".
     */
    public Activity activity;

    /**
     * Each constant is a separate bit so several states coexist, e.g. created and visible are
     * stored together as 8 | 32 = 40.
     */
    private static final long SAVING_INSTANCE_STATE = 1;
    private static final long PAUSED = 2;
    private static final long DESTROYED = 4;
    private static final long CREATED = 8;
    private static final long FINISHING = 16;
    private static final long VISIBLE = 32;

    public ActivityStateMask( Activity activity_ )
    {
        activity = activity_;
    }

    /**
     * The activity runs embedded in another activity (it has a parent activity).
     */
    public boolean isEmbedded()
    {
        return activity != null && activity.getParent() != null;
    }

    public boolean isCreated()
    {
        return hasAll( CREATED );
    }

    public boolean isDestroyed()
    {
        return hasAll( DESTROYED );
    }

    public void markFinishing()
    {
        addFlags( FINISHING );
    }

    public boolean isFinishing()
    {
        return hasAll( FINISHING );
    }

    /**
     * Is activity ready to accept UI operations.
     */
    public boolean isAlive()
    {
        // Nothing in this class clears FINISHING, so once markFinishing is called the activity
        // never counts as alive again.
        return isCreated() && !isDestroyed() && !isFinishing();
    }

    public void logState( String action )
    {
        CommonUtils2.logDebug( "ActivityStateMask. New state for " + activity + " is:" + action + ". States: " + toString() );
    }

    public void onCreate()
    {
        addFlags( CREATED );
        logState( "Create" );
    }

    public void onDestroy()
    {
        addFlags( DESTROYED );
        // Destruction clears VISIBLE and CREATED as well, so isCreated turns false; DESTROYED
        // itself is never cleared here.
        removeFlags( VISIBLE );
        removeFlags( CREATED );
        logState( "Destroy" );
        // Released last, after logState has printed the activity, so this object no longer holds a
        // reference to the destroyed activity.
        activity = null;
    }

    public void onPause()
    {
        // PAUSED stays set until onResume removes it, so isRunning is false in between.
        addFlags( PAUSED );
        removeFlags( VISIBLE );
        logState( "Pause Invisible" );
    }

    public void onResume()
    {
        // Resuming clears the saving flag, so isRecreating is true only from onSaveInstanceState
        // until the next onResume.
        removeFlags( SAVING_INSTANCE_STATE );
        removeFlags( PAUSED );
        addFlags( VISIBLE );

        logState( "Resume Visible" );
    }

    public void onSaveInstanceState()
    {
        addFlags( SAVING_INSTANCE_STATE );
        logState( "SaveInstanceState" );
    }

    public boolean isPaused()
    {
        return hasAll( PAUSED );
    }

    /**
     * Are we in onSaveInstanceState()?
     */
    public boolean isSavingInstanceState()
    {
        return hasAll( SAVING_INSTANCE_STATE );
    }

    /**
     * The state was saved, so the screen is going to be recreated.
     */
    public boolean isRecreating()
    {
        return isSavingInstanceState();
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if ( isCreated() ) {
            sb.append( "created " );
        }
        if ( isPaused() ) {
            sb.append( "paused " );
        }
        if ( isVisible() ) {
            sb.append( "visible " );
        }
        if ( isFinishing() ) {
            sb.append( "finishing " );
        }
        if ( isSavingInstanceState() ) {
            sb.append( "save instance " );
        }
        if ( isDestroyed() ) {
            sb.append( "destroyed " );
        }
        return sb.toString();
    }

    public boolean isVisible()
    {
        return hasAll( VISIBLE );
    }

    /**
     * Alive and in front: created, shown and not paused.
     */
    public boolean isRunning()
    {
        // E.g. created, visible and not paused (8 | 32 = 40, no finishing or destroyed bit) gives
        // true; adding PAUSED (42) gives false.
        return isAlive() && isVisible() && !isPaused();
    }

    /**
     * Finishing or already destroyed: nothing may be shown on the activity any more.
     */
    public boolean isFinished()
    {
        // True as soon as markFinishing is called, even before onDestroy sets DESTROYED.
        return isFinishing() || isDestroyed();
    }
}
