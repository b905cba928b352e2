package splg.util.version;

/** Version des Programms */
public class Version {

  public static int getMajor() {
    return 1;
  }
}
