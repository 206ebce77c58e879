/*
 * Reads packed binary assets and localized strings from the application's resources. A resource
 * reference holds a pack number and an index into recordOffsets, or, with the top bit set, names a
 * separate file; readBytes keeps the last pack stream open and only skips forward when the next
 * record lies further on in the same pack. Strings come from the language file "l<n>" whose offset
 * table loadLocale reads, and getFormattedString likewise reads forward from a cursor, reopening
 * only to move back. Code that closes or reuses a stream resets the matching cursor to -2.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Resources {

    private static Resources instance;
    /**
     * Byte offsets of records within their pack; a negative entry holds the size of a separate
     * file, and entry 42 plus the pack number is read as that pack's end offset.
     */
    private static int[] recordOffsets;
    private static int[] stringOffsets;
    /**
     * Position of dataStream within the pack named by resourceName, or -2 when no reusable
     * position is known.
     */
    private static int streamPos = -2;
    private static String resourceName;
    private static DataInputStream dataStream;
    /**
     * Id of the string stringStream is taken to be at, or -2 when the language file must be
     * reopened.
     */
    private static int stringIndex = -2;
    private static String[] languageNames;
    private static String[] languageCodes;
    private static DataInputStream stringStream;
    private static int currentLocale = 0;

    private Resources() {
    }

    public static final void init() {
        if (instance == null) {
            instance = new Resources();
        }
        try {
            resourceName = "r0";
            InputStream inputStream = instance.getClass().getResourceAsStream(resourceName);
            dataStream = new DataInputStream(inputStream);

            recordOffsets = new int[43];

            for (int i = 0; i < recordOffsets.length; i++) {
                recordOffsets[i] = dataStream.readInt();
            }

            // The header is 43 four-byte ints, so dataStream now sits at byte 172 of "r0".
            streamPos = recordOffsets.length * 4;
            stringIndex = -2;
            stringOffsets = new int[125];

            int locale = RecordStorage.getRegister(2);
            loadLocale(locale);

        } catch (Exception exception) {
        }
    }

    public static final byte[] readBytes(int resourceRef) {
        byte[] data = null;

        if (resourceRef != -1) {
            try {
                DataInputStream inputStream;
                // Bits 16 to 30 give the pack number n of "r<n>", and the low 15 bits index
                // recordOffsets; 0x00020005 is record 5 of "r2".
                int fileIndex = (resourceRef & 0x7FFFFFFF) >> 16;

                // Reuse needs a known position, a packed record at or past it and the same pack:
                // at position 700 a record at 900 skips 200 bytes, while one at 300 reopens the
                // file.
                if (streamPos != -2 && recordOffsets[resourceRef & 0x7FFF] >= streamPos && resourceName.equals("r" + fileIndex) && (resourceRef & 0x80000000) == 0) {

                    dataStream.skipBytes(recordOffsets[resourceRef & 0x7FFF] - streamPos);
                    inputStream = dataStream;
                } else {
                    if (dataStream != null) {
                        dataStream.close();
                        dataStream = null;
                    }

                    resourceName = "r" + fileIndex;
                    inputStream = openStream(resourceRef);
                }

                data = new byte[getSize(resourceRef)];
                inputStream.readFully(data);

                // The pack stream stays open with its new position, so the next record in order
                // needs no reopen; a separate file is closed at once.
                if ((resourceRef & 0x80000000) == 0) {
                    streamPos = recordOffsets[resourceRef & 0x7FFF] + data.length;
                    dataStream = inputStream;
                } else {
                    streamPos = -2;
                    inputStream.close();
                }
            } catch (Exception exception) {
            }
        }
        return data;
    }

    public static final DataInputStream openStream(int resourceRef) {
        DataInputStream inputStream = null;

        if (resourceRef != -1) {
            try {
                // High bit set: a separate file named by the low index; otherwise a record inside pack file "r<n>"
                String file;
                if ((resourceRef & 0x80000000) != 0) {
                    file = "" + (resourceRef & 0x7FFF);

                } else {
                    file = "r" + ((resourceRef & 0x7FFFFFFF) >> 16);

                }
                InputStream stream = instance.getClass().getResourceAsStream(file);

                inputStream = new DataInputStream(stream);

                if ((resourceRef & 0x80000000) == 0) {
                    inputStream.skipBytes(recordOffsets[resourceRef & 0x7FFF]);
                }
            } catch (Exception exception) {
            }
        }
        // Forces the next readBytes to reopen rather than skip on the cached stream.
        streamPos = -2;

        return inputStream;
    }

    public static final Image loadImage(int resourceRef) {
        Image image = null;

        if (resourceRef != -1) {
            byte[] data = readBytes(resourceRef);

            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Exception exception) {
            }
        }

        return image;
    }

    public static final int getSize(int resourceRef) {
        int size = 0;

        if (resourceRef != -1) {
            int index = resourceRef & 0x7FFF;

            if ((resourceRef & 0x80000000) == 0) {
                int next = index + 1;

                // Negative entries belong to separate files and are passed over to find the next
                // packed record: offsets 1000, -300, 1400 at indexes 5, 6 and 7 give record 5 a
                // size of 400.
                while (recordOffsets[next] < 0) {
                    next++;
                }

                // A pack's last record, or one followed by a lower offset, ends at the end offset
                // stored at index 42 + n.
                if (next < 42 && recordOffsets[next] > recordOffsets[index]) {
                    size = recordOffsets[next] - recordOffsets[index];

                } else {
                    size = recordOffsets[42 + ((resourceRef & 0x7FFFFFFF) >> 16)] - recordOffsets[index];

                }
            } else {
                size = -recordOffsets[index];
            }
        }
        return size;
    }

    public static final void closeStreams() {
        try {
            if (dataStream != null) {
                streamPos = -2;
                dataStream.close();
                dataStream = null;
            }

            if (stringStream != null) {
                stringIndex = -2;
                stringStream.close();
                stringStream = null;
            }
        } catch (Exception exception) {
        }
    }

    public static final String[] getLanguages() {
        // Built once and cached by reading "l0", "l1" and so on until one is missing; each file
        // starts with a locale code and a display name.
        if (languageNames == null) {

            Vector names = new Vector();
            Vector codes = new Vector();

            try {
                InputStream inputStream;
                for (int i = 0; (inputStream = instance.getClass().getResourceAsStream("l" + i)) != null; i++) {
                    stringStream = new DataInputStream(inputStream);
                    codes.addElement(stringStream.readUTF());
                    names.addElement(stringStream.readUTF());

                    stringStream.close();
                    stringStream = null;
                }
            } catch (IOException ioException) {
            }

            languageNames = new String[names.size()];

            for (int i = 0; i < languageNames.length; i++) {
                languageNames[i] = (String) names.elementAt(i);
            }

            languageCodes = new String[codes.size()];

            for (int i = 0; i < languageCodes.length; i++) {
                languageCodes[i] = ((String) codes.elementAt(i)).substring(0, 2);
            }

            // The scan used stringStream, so the string cursor must be reset.
            stringIndex = -2;
        }

        return languageNames;
    }

    public static final int findLocale() {
        int index = -1;

        try {
            String name;
            // Matches on the first two characters of the device locale, so "en-US" picks the first
            // file whose code starts with "en"; -1 when none match or the property is unset.
            if ((name = System.getProperty("microedition.locale")) != null) {
                int i = 0;
                InputStream inputStream;
                while ((inputStream = instance.getClass().getResourceAsStream("l" + i)) != null) {
                    stringStream = new DataInputStream(inputStream);

                    String locale = stringStream.readUTF();

                    stringStream.close();
                    stringStream = null;

                    if (locale.substring(0, 2).equals(name.substring(0, 2))) {
                        index = i;
                        break;
                    }
                    i++;
                }
            }
            stringIndex = -2;
        } catch (Exception e) {}

        return index;
    }

    public static final void loadLocale(int locale) {
        try {
            InputStream inputStream;
            // A missing language file leaves the current locale and its offsets unchanged.
            if ((inputStream = instance.getClass().getResourceAsStream("l" + locale)) == null) {
                return;
            }

            stringStream = new DataInputStream(inputStream);

            // Passes the leading fields to reach the table of 125 offsets, which are byte
            // positions from the start of the file.
            stringStream.skipBytes(7);
            stringStream.readUTF();

            for (int i = 0; i < stringOffsets.length; i++) {
                stringOffsets[i] = stringStream.readInt();
            }

            // Resetting the cursor makes the next string read open the new locale's file.
            stringIndex = -2;
            currentLocale = locale;

        } catch (Exception e) {
        }
    }

    /**
     * Only the first occurrence of sub1 is replaced.
     */
    private static String replace(String string, String sub1, String sub2) {
        String target;
        int index;

        if ((index = string.indexOf(sub1)) >= 0) {
            String prefix = string.substring(0, index);
            String suffix = string.substring(index + sub1.length());
            target = prefix + sub2 + suffix;
        } else {
            target = string;
        }
        return target;
    }

    public static final synchronized String getString(int resourceId) {
        return getFormattedString(resourceId, null);
    }

    public static final synchronized String getFormattedString(int resourceId, String[] arguments) {
        String text = null;

        if (resourceId != -1) {
            try {
                // Reopens and skips from the start when the cursor is unset or behind the id;
                // otherwise skips forward from the string at the cursor. Example: after id 10 the
                // cursor is 11, so id 12 skips offsets[12] - offsets[11], while id 5 reopens.
                if (stringIndex == -2 || resourceId < stringIndex) {
                    if (stringStream != null) {
                        stringStream.close();
                        stringStream = null;
                    }
                    InputStream inputStream = instance.getClass().getResourceAsStream("l" + currentLocale);
                    stringStream = new DataInputStream(inputStream);
                    stringStream.skipBytes(stringOffsets[resourceId]);
                } else {
                    stringStream.skipBytes(stringOffsets[resourceId] - stringOffsets[stringIndex]);
                }

                text = stringStream.readUTF();

                // The cursor takes the following id as the stream's new position; after the last
                // id, 124, it is cleared.
                if (resourceId < 124) {
                    stringIndex = resourceId + 1;
                } else {
                    stringIndex = -2;
                }
                if (arguments != null) {
                    // One argument fills "%U"; several fill "%0U", "%1U" and so on by position,
                    // each at its first occurrence.
                    if (arguments.length == 1) {
                        text = replace(text, "%U", arguments[0]);
                    } else {
                        for (int i = 0; i < arguments.length; i++) {
                            text = replace(text, "%" + i + "U", arguments[i]);
                        }
                    }
                }
            } catch (Exception exception) {
            }
        }
        return text;
    }
}
