package studies;

// SKELETON (temporary)
public class StudyDefinition  {
}
