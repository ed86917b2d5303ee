/**
 * Program entry point that passes its command-line arguments unchanged to Main.main.
 */
public class Launcher {
  public static void main(String[] args) {
    Main.main(args);
  }
}
