package norvora.util.type;

/**
 * Binary data, such as a resource file's bytes.
 */
public class Blob {

  private final byte[] bytes;

  public Blob(byte[] bytes) {
    this.bytes = bytes.clone();
  }

  public int length() {
    return bytes.length;
  }

  public byte[] copyBytes() {
    return bytes.clone();
  }

}
