/*
 * Empty abstract type accepted by one ChoiceStudyParameter constructor but not stored.
 */
package app.studies;

public abstract class StudyParameterTag {
}
