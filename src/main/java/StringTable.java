/*
 * Reads the whole resource into memory, splits it at '\n' (dropping a trailing '\r', so CRLF files
 * give the same strings) and stores each line at its line number; getString with arguments runs
 * the same replace helper over the stored line once per placeholder.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * One string table. File: UTF-8 text, line i is string i; the two characters \n stand for a line
 * break and {0}, {1} for the arguments of getString(i, args).
 */
public final class StringTable
{
    private String[] strings;

    public StringTable(InputStream is, int size) throws IOException
    {
        byte[] data = new byte[size];
        new DataInputStream(is).readFully(data);
        String text = new String(data, "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        // Runs one past the end so a last line without '\n' is kept; a text ending in '\n' adds an
        // empty final string.
        for (int i = 0; i <= text.length(); i++)
        {
            if (i == text.length() || text.charAt(i) == '\n')
            {
                String line = text.substring(start, i > start && text.charAt(i - 1) == '\r' ? i - 1 : i);
                lines.addElement(replace(line, "\\n", "\n"));
                start = i + 1;
            }
        }
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    public String getString(int i)
    {
        return strings[i];
    }

    public String getString(int i, String[] args)
    {
        String s = strings[i];
        for (int k = 0; k < args.length; k++)
        {
            s = replace(s, "{" + k + "}", args[k]);
        }
        return s;
    }

    private static String replace(String s, String from, String to)
    {
        // The search resumes after the inserted text, so a replacement that contains the pattern
        // is not replaced again.
        for (int i = s.indexOf(from); i >= 0; i = s.indexOf(from, i + to.length()))
        {
            s = s.substring(0, i) + to + s.substring(i + from.length());
        }
        return s;
    }
}
