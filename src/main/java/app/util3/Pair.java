package app.util3;

public class Pair<F, S> {
    public final F first;

    public final S second;

    public static <A, B> Pair <A, B> create(A a, B b) {
        return new Pair<A, B>(a, b);
    }

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Checks the two objects for equality by delegating to their respective
     * {@link Object#equals(Object)} methods.
     *
     * @param o the {@link Pair} to which this one is to be checked for equality
     * @return true if the underlying objects of the Pair are both considered
     *         equal
     */
    @Override
    public boolean equals(Object o) {
        // This also returns false for null and accepts Pairs with any type arguments.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair p = (Pair) o;
        return ObjectsCompat.equals(p.first, first) && ObjectsCompat.equals(p.second, second);
    }

    /**
     * Compute a hash code using the hash codes of the underlying objects
     *
     * @return a hashcode of the Pair
     */
    @Override
    public int hashCode() {
        // XOR makes Pair(a, b) and Pair(b, a) hash alike, and Pair(x, x) hashes to 0. It stays
        // consistent with equals.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        // For example, "Pair{a b}", with null members printed as "null".
        return "Pair{" + first + " " + second + "}";
    }
}
