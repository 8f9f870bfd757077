package norvora.util.common;

/**
 * The error that a failed call to the application server throws.
 */
public class JDEException extends Exception {

  private static final long serialVersionUID = 1L;

  public JDEException(String message) {
    super(message);
  }

}
