/*
 * Robolectric tests of three utility rules: natural ordering by AlphanumComparator, path joining
 * in StringHelper, and a Parcel round trip of AccountCredentials. Each test builds its input
 * inline and checks the exact result, so the tests share no state.
 */
package library.turboclient.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the panels and the accounts rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void namesSortInNaturalOrder() {
        List<String> names = Arrays.asList("file10", "file2", "file1b", "file", "b", "file02x");
        // The anonymous subclass supplies getTheString, the text the comparator orders each
        // element by; here each element already is that string.
        names.sort(new AlphanumComparator() {
            @Override
            public String getTheString(Object obj) {
                return (String) obj;
            }
        });
        // Digit runs compare as numbers, so file2 precedes file10 and file1b precedes file2,
        // because 1 < 2. file02x follows file2 because its number is equal and the rest breaks the
        // tie. The bare prefix "file" comes before any longer name.
        assertEquals(Arrays.asList("b", "file", "file1b", "file2", "file02x", "file10"), names);
    }

    @Test
    public void pathPartsJoinWithOneSlash() {
        assertEquals("/a", StringHelper.join("/", "a"));
        // Slashes at a joint collapse to one, and a leading slash is kept; ("/", "a") gives "/a".
        assertEquals("/a/b", StringHelper.join("/a/", "/b"));
        // Spaces inside a segment pass through as they are.
        assertEquals("/sd/Turbo Client/temp", StringHelper.join("/sd", "Turbo Client", "temp"));
    }

    @Test
    public void anAccountSurvivesTheParcel() {
        AccountCredentials account = new AccountCredentials("tag", "user", "pw", "host", 2121, "/root", "/local",
                "ACT", "FTPES", "/key", "phrase", true);
        Parcel parcel = Parcel.obtain();
        account.writeToParcel(parcel, 0);
        // writeToParcel leaves the position at the end of the data, so reading without rewinding
        // to 0 would see nothing.
        parcel.setDataPosition(0);
        AccountCredentials copy = AccountCredentials.CREATOR.createFromParcel(parcel);
        // Every constructor argument is compared, which pins the write and read order of each
        // field in the parcel.
        assertEquals(Arrays.asList("tag", "user", "pw", "host", "/root", "/local", "ACT", "FTPES", "/key", "phrase"),
                Arrays.asList(copy.tag, copy.username, copy.password, copy.host, copy.root, copy.localFolder,
                        copy.connectionType, copy.protocolType, copy.privateKey, copy.passphrase));
        assertEquals(2121, copy.port);
        assertTrue(copy.usePassphrase);
    }
}
