/*
 * Tests both toArray forms of CollectionToArray with collections from claiming(), whose size()
 * disagrees with their iterator, so a result can only match if the copy follows the iterator. One
 * test covers the form that returns a new Object array. The other covers the form that fills or
 * replaces a caller's array, checking which object comes back and what runtime element type a new
 * array has.
 */
package c.j.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** CollectionToArray.kt: toArray(collection) and toArray(collection, array) copy what the iterator yields, whatever size() says. */
public class CollectionToArrayTest {

    /** A collection whose size() claims {@code size} while its iterator yields {@code items}. */
    private static AbstractCollection<Object> claiming(int size, Object... items) {
        List<Object> list = Arrays.asList(items);
        return new AbstractCollection<Object>() {
            @Override public Iterator<Object> iterator() { return list.iterator(); }
            // size() returns the claimed count whatever the list holds; that mismatch is what
            // every assertion relies on.
            @Override public int size() { return size; }
        };
    }

    @Test
    public void copiesIntoExactLengthArrays() {
        Object[] abc = {"a", "b", "c"};
        assertArrayEquals(abc, CollectionToArray.toArray(Arrays.asList(abc)));
        assertArrayEquals(abc, CollectionToArray.toArray(claiming(1, abc)));          // grows past size()
        assertArrayEquals(new Object[] {"a"}, CollectionToArray.toArray(claiming(4, "a"))); // trims to what came
        assertEquals(0, CollectionToArray.toArray(claiming(2)).length);               // size() > 0, nothing yielded
        assertEquals(0, CollectionToArray.toArray(claiming(0)).length);
    }

    @Test
    public void fillsTheCallersArrayOrOneOfItsType() {
        Object[] big = {"x", "x", "x", "x"};
        // When there is room to spare, the caller's array itself is returned.
        assertSame(big, CollectionToArray.toArray(Arrays.asList("a", "b"), big));
        // As Collection.toArray(T[]) specifies, only the slot right after the last element (index
        // 2) is set to null; index 3 keeps "x".
        assertArrayEquals(new Object[] {"a", "b", null, "x"}, big);

        // Three items exceed both the String[1] and the claimed size of 2, so a new array is
        // needed, and it keeps the runtime type String[] of the array passed in.
        Object[] grown = CollectionToArray.toArray(claiming(2, "a", "b", "c"), new String[1]);
        assertEquals(String[].class, grown.getClass());
        assertArrayEquals(new String[] {"a", "b", "c"}, grown);

        // One item fits the String[1] exactly; the test checks only type and content, not whether
        // it is the same array.
        Object[] trimmed = CollectionToArray.toArray(claiming(3, "a"), new String[1]);
        assertEquals(String[].class, trimmed.getClass());
        assertArrayEquals(new String[] {"a"}, trimmed);

        Object[] empty = {"x", "x"};
        // With nothing yielded, the caller's array comes back with only index 0 nulled.
        assertSame(empty, CollectionToArray.toArray(claiming(2), empty));
        assertNull(empty[0]);
        assertEquals("x", empty[1]);
    }
}
