package melneno;

/**
 * One file of a web app download request: its name and the version held locally (null when the
 * local copy is missing or invalid, so the server sends the file).
 */
public class FilePayload {
    public final String fileName;
    public final String fileVersion;

    public FilePayload(String fileName, String fileVersion) {
        this.fileName = fileName;
        this.fileVersion = fileVersion;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileVersion() {
        return fileVersion;
    }
}
