/*
 * Round-trips a KeyPairList through JSON. Of three pairs, the one with an empty key is dropped,
 * leaving "d"/"e" at index 1; an empty list gives "", and text that isn't JSON gives an empty
 * list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyPairListTest {
    @Test
    public void pairsSurviveJsonAndEmptyKeysAreIgnored() {
        KeyPairList list = new KeyPairList();
        list.addPair("a", "b");
        list.addPair("", "c");
        list.addPair("d", "e");
        KeyPairList back = KeyPairList.fromJson(list.toJson());
        assertEquals(2, back.getPairs().size());
        assertEquals("d", back.getPairs().get(1).getSourceKey());
        assertEquals("e", back.getPairs().get(1).getDestKey());
        assertEquals("", new KeyPairList().toJson());
        assertEquals(0, KeyPairList.fromJson("not json").getPairs().size());
    }
}
