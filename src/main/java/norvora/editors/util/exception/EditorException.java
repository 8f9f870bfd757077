package norvora.editors.util.exception;

/**
 * An editor error, known by its code and, where the code needs one, an argument such as the
 * name that caused it.
 */
public class EditorException extends Exception {

  private static final long serialVersionUID = 1L;

  public EditorException(int code) {
    this(code, null);
  }

  public EditorException(int code, String argument) {
    super("editor error " + code + (argument == null ? "" : ": " + argument));
  }

}
