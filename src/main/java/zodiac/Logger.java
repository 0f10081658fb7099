/*
 * Sends module log lines either to a file or to the base logger's default output, depending on a
 * flag copied from Configure.print_file when an instance is built. The debug variants also write
 * to file when Configure.debug_clustering is set.
 */
package zodiac;

import zodiac.util.Configure;

public class Logger extends argo.common.log.Logger {
  public static Logger instance = null;
  public static final synchronized Logger getInstance() {
    if(instance == null) instance = new Logger();
    return instance;
  }
  public static boolean DEFAULT_PRINT_TO_FILE = false;
  public Logger() {
    MODULE_NAME = "ZODIAC";
    // The flag is static, so building any instance resets it for all callers.
    DEFAULT_PRINT_TO_FILE = Configure.print_file;
  }
  public void println(String s, int cnt) {
    if(DEFAULT_PRINT_TO_FILE) printFile(s);
    else argo.common.log.Logger.println(cnt, s);
  }
  public void println(String s) {
    if(DEFAULT_PRINT_TO_FILE) printFile(s);
    else argo.common.log.Logger.println(s);
  }
  public void printFile(String s) {
    argo.common.log.Logger.printFile(s);
  }
  public void printDebug(String s, Throwable t) {
    println(s + ": " + t.toString());
    if(Configure.debug_clustering) {
      argo.common.log.Logger.printFile(s, t);
    }
  }
  public void printDebug(String s) {
    if(Configure.debug_clustering) {
      argo.common.log.Logger.printFile(s);
    }
  }
  public void printDebug(String s, int cnt, Throwable t) {
    // The argument order (int, String) resolves to the base class's static println, so this line
    // skips the file flag; it logs only the throwable's message.
    println(cnt, s + ": " + t.getMessage());
    if(Configure.debug_clustering) {
      argo.common.log.Logger.printFile(s, cnt, t);
    }
  }
}
