package unnamed;

/** The handler type a CommandScreen keeps. */
public interface ScreenHandler {
}
