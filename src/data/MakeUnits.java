/** Writes the game's data files into the folder given as the first argument. */
public class MakeUnits {
    public static void main(String[] args) {
    }
}
