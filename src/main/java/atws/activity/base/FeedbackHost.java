package atws.activity.base;

/**
 * A screen that decides itself whether the feedback entry is offered.
 */
public interface FeedbackHost {
    boolean isFeedbackAllowed();
}
