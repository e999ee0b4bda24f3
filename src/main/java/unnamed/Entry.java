package unnamed;

/** An item of the server contact list: a Contact or a group (LocalEntry). */
public interface Entry {
}
