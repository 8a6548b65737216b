/*
 * Compares the resource ids aapt wrote to target/aapt/R.txt with the committed R classes of both
 * the library package and the app package. The first test requires each single-int entry to exist
 * in at least one of those classes, with the same value wherever it exists. The second test
 * requires, within each R class, that no two resource types share the top 16 bits of their ids.
 */
package library.turboclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * aapt must give every resource the app defines the id that the committed R classes hold.
 */
public class ResourceIdsTest {

    @Test
    public void everyDefinedResourceHasItsCommittedId() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target/aapt/R.txt"));
        assertTrue(lines.size() > 100);
        for (String line : lines) {
            String[] part = line.split(" ");
            // R.txt lines read "int <type> <name> <hex>". Styleable arrays start with "int[]", so
            // they fail this check and only single ids are compared.
            if (!part[0].equals("int")) continue;
            // Integer.decode accepts the "0x" hex prefix that aapt writes.
            int id = Integer.decode(part[3]);
            Integer library = committed("library.turboclient.R$" + part[1], part[2]);
            Integer app = committed("turbo.client.R$" + part[1], part[2]);
            assertTrue(line, library != null || app != null);
            if (library != null) assertEquals(line, id, (int) library);
            if (app != null) assertEquals(line, id, (int) app);
        }
    }

    @Test
    public void noTwoResourceTypesShareATypeId() throws Exception {
        for (String r : new String[]{"library.turboclient.R", "turbo.client.R"}) {
            Map<Integer, String> owners = new HashMap<>();
            for (Class<?> type : Class.forName(r).getClasses()) {
                // Styleable fields hold attribute indexes and arrays rather than resource ids, so
                // they are left out of the check.
                if (type.getSimpleName().equals("styleable")) continue;
                for (Field field : type.getFields()) {
                    // id >>> 16 keeps the package and type bytes, so 0x7f0b0001 gives 0x7f0b.
                    // putIfAbsent returns the type that already holds that prefix, or null if none
                    // does.
                    String owner = owners.putIfAbsent(field.getInt(null) >>> 16, type.getSimpleName());
                    assertTrue(r + " " + type.getSimpleName() + " and " + owner, owner == null || owner.equals(type.getSimpleName()));
                }
            }
        }
    }

    /**
     * Returns null only when the field is absent; a class that does not exist still throws
     * ClassNotFoundException and fails the test.
     */
    static Integer committed(String type, String name) throws Exception {
        try {
            return Class.forName(type).getField(name).getInt(null);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
