package library.turboclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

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
            if (!part[0].equals("int")) continue;
            int id = Integer.decode(part[3]);
            Integer library = committed("library.turboclient.R$" + part[1], part[2]);
            Integer app = committed("turbo.client.R$" + part[1], part[2]);
            assertTrue(line, library != null || app != null);
            if (library != null) assertEquals(line, id, (int) library);
            if (app != null) assertEquals(line, id, (int) app);
        }
    }

    static Integer committed(String type, String name) throws Exception {
        try {
            return Class.forName(type).getField(name).getInt(null);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
