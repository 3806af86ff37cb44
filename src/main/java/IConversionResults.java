/**
 * Callbacks for a conversion's outcome: an input load failure, or the finished HTML and JSON text.
 */
public interface IConversionResults {
    void loadingInputFileError();

    void completed(String html, String json);
}
