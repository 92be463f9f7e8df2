package api;

/**
 * One entry of the FAQ list: a question and its answer, as the server sends them ("q", "a").
 */
public class FaqItem {
    /**
     * Both strings are stored as given, with no trimming or null check.
     */
    public String question;
    public String answer;

    public FaqItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
