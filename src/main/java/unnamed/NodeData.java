package unnamed;

/** The type of a result such as EmptyResult. */
public interface NodeData {
}
