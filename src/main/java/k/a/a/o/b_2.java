package k.a.a.o;

/**
 * Looks up an instance of a for the given class.
 */
public interface b_2 {
    /**
     * The result for a class argument that has none is not defined here.
     */
    a a(Class<?> cls);
}
