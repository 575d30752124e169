package studies;

// SKELETON (temporary)
public class StudyInfo  {
}
