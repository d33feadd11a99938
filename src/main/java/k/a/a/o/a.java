package k.a.a.o;

import k.a.a.l;

/**
 * Implemented per class; the result of c() is the same type, so implementations can be chained.
 */
public interface a {
    l[] a();

    Class<?> b();

    a c();
}
