package control;

public interface TextProvider {
    String getTitle();

    String getDisplayName();

    String close();

    String getMessage();
}
