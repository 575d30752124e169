package studies;

// SKELETON (temporary)
public class StudyConfig  {
}
