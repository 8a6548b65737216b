package library.turboclient.utils;

import java.util.Comparator;

/**
 * Natural order on the strings that subclasses take from the objects: runs of digits compare by
 * their value, so "file2" comes before "file10".
 */
public abstract class AlphanumComparator implements Comparator {

    public abstract String getTheString(Object obj);

    @Override
    public int compare(Object o1, Object o2) {
        String s1 = getTheString(o1);
        String s2 = getTheString(o2);
        int i1 = 0, i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            String chunk1 = chunk(s1, i1);
            String chunk2 = chunk(s2, i2);
            i1 += chunk1.length();
            i2 += chunk2.length();
            int result;
            if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))) {
                // Leading zeros go, but one digit stays: "007" becomes "7" and "000" becomes "0",
                // so "01" and "1" compare equal.
                String n1 = chunk1.replaceFirst("^0+(?=.)", "");
                String n2 = chunk2.replaceFirst("^0+(?=.)", "");
                // The longer number is larger, so "10" beats "9" on length alone.
                result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
            } else {
                result = chunk1.compareTo(chunk2);
            }
            if (result != 0) return result;
        }
        // When all chunks are equal, the string with text left over sorts after: "file" comes
        // before "file1".
        return (s1.length() - i1) - (s2.length() - i2);
    }

    /**
     * The run of digits, or of other characters, that starts at index.
     */
    static String chunk(String s, int index) {
        // index must be below the length. The chunk is never empty, so compare's charAt(0) always
        // has a character.
        boolean digits = Character.isDigit(s.charAt(index));
        int end = index + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) end++;
        return s.substring(index, end);
    }
}
