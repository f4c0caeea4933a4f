/*
 * Checks the text form, equality and parcel round trip of ClientIdentity. The objects come from a
 * helper that fixes every field but four.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientIdentityTest {
    private static ClientIdentity identity(int uid, String attributionTag, List<String> workSource, ClientIdentity nested) {
        return new ClientIdentity(2, uid, "a.b", attributionTag, "tag", 5, workSource, nested);
    }

    @Test
    public void textEqualityAndParcel() {
        ClientIdentity nested = new ClientIdentity(1, 7, "c.d", null, null, 3, List.of(), null);
        ClientIdentity id = identity(10, "a.b.x", List.of("w"), nested);
        // With both tags null, the text is just the leading number and the package.
        assertEquals("1/c.d", nested.toString());
        // An attribution tag that starts with the package is shown by its remainder, here "[.x]".
        // The fifth argument appears as the hex of its hashCode.
        assertEquals("2/a.b[.x]/" + Integer.toHexString("tag".hashCode()), id.toString());
        assertEquals("2/a.b[other]/" + Integer.toHexString("tag".hashCode()), identity(10, "other", List.of(), null).toString());

        assertEquals(id, identity(10, "a.b.x", List.of("w"), nested));
        assertEquals(id.hashCode(), identity(10, "a.b.x", List.of("w"), nested).hashCode());
        // Uid, attribution tag, work source and nested identity each take part in equality.
        assertNotEquals(id, identity(11, "a.b.x", List.of("w"), nested));
        assertNotEquals(id, identity(10, "a.b.y", List.of("w"), nested));
        assertNotEquals(id, identity(10, "a.b.x", List.of(), nested));
        assertNotEquals(id, identity(10, "a.b.x", List.of("w"), null));

        Parcel parcel = Parcel.obtain();
        id.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets the creator read what was just written; the pid and the
        // text survive the trip.
        parcel.setDataPosition(0);
        ClientIdentity back = ClientIdentity.CREATOR.createFromParcel(parcel);
        assertEquals(id, back);
        assertEquals(5, back.pid);
        assertEquals(id.toString(), back.toString());
    }
}
