package splg.logoutput.log;

/** Log des Programms auf Standard Error */
public class Log {

  public static void log(String message) {
    System.err.println(message);
  }

  public static void log(String message, Exception e) {
    System.err.println(message);
    e.printStackTrace();
  }
}
