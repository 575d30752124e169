package app.studies;

// SKELETON (temporary)
public class StudyConfigParser  {
}
