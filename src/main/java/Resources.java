import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Resources {

  // resource id: bits 0..14 index, bits 16..30 resource pack, top bit = separate MIDP resource
  private static final int MASK_INDEX = 0x00007fff;
  private static final int MASK_MIDP = 0x80000000;
  private static final String RES_LOCALES_NAME = "l";
  private static final String RES_IMAGES_NAME = "r";
  private static Resources instance;
  private static int[] resourceOffsets;
  private static int[] stringOffsets;
  private static int resourceStreamPos = -2;
  private static DataInputStream resourceStream;
  private static String resourceName;
  private static int stringStreamPos = -2;
  private static DataInputStream stringStream;
  private static Image[] images;
  private static String[] strings;
  private static byte[][] rawData;
  private static String[] localeNames;
  private static String[] localeCodes;
  private static int currentLocale = 0;

  private Resources() {  }

  public static final void initialize() {
    if (instance == null)
      instance = new Resources();

    try {
      resourceName = RES_IMAGES_NAME + "0";
      resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(resourceName));

      // offsets of all resources followed by the end offset of the pack
      resourceOffsets = new int[67];
      for (int i = 0; i < resourceOffsets.length; ++i)
        resourceOffsets[i] = resourceStream.readInt();
      // Each offset is a 4 byte int, so after the table the stream sits at 67 * 4 = 268 bytes.
      resourceStreamPos = resourceOffsets.length * 4;

      int locale = 0;
      images = new Image[52];
      for (int i = 0; i < 52; ++i)
      if (resourceOffsets[i] >= 0) {
        // An offset of 0 starts a new pack, so the locale number counts up and every later
        // resource is tagged with it.
        if (resourceOffsets[i] == 0) ++locale;
        images[i] = getImage(i | (locale << 16));
      }

      rawData = new byte[14][];
      for (int i = 52; i < 66; ++i)
      if (resourceOffsets[i] >= 0) {
        if (resourceOffsets[i] == 0) ++locale;
        rawData[i-52] = getBytes(i | (locale << 16));
      }

      // Separate MIDP resources load only after all pack entries, so the shared pack stream is not
      // reopened between pack reads.
      for (int i = 0; i < 52; ++i)
      if (resourceOffsets[i] < 0) {
        images[i] = getImage(MASK_MIDP | i);
      }

      for (int i = 52; i < 66; ++i)
      if (resourceOffsets[i] < 0) {
        rawData[i-52] = getBytes(MASK_MIDP | i);
      }

      // Strings are read from a new stream opened by loadLocale, so the string stream position is
      // marked invalid first.
      stringStreamPos = -2;
      strings = new String[113];
      stringOffsets = new int[113];
      loadLocale(RecordStorage.getSetting(2));
    } catch (Exception e) { }
  }

  public static final byte[] getBytes(int index) {
    byte[] data = null;

    if (index != -1) {
      if ((index & MASK_INDEX) >= 52)
        data = rawData[(index&MASK_INDEX)-52];

      if (data == null) { // nebyly predem cachovany
        try {
          DataInputStream is;
          // Bits 16..30 select the pack; masking off the MIDP bit first keeps the shift from
          // carrying the sign, e.g. index 0x00020005 gives locale 2 and position 5.
          int locale = (index & 0x7fffffff) >> 16;

          // chance na presun v mem., jinak zavrit vsechno
          if ((resourceStreamPos != -2) && (resourceOffsets[index&MASK_INDEX] >= resourceStreamPos) && resourceName.equals(RES_IMAGES_NAME + locale)
           && ((index & MASK_MIDP) == 0)) {
            resourceStream.skipBytes(resourceOffsets[index&MASK_INDEX] - resourceStreamPos);
            is = resourceStream;
          } else {
            if (resourceStream != null) {
              resourceStream.close();
              resourceStream = null;
            }
            // otevrit novy stream
            resourceName = RES_IMAGES_NAME + locale;
            is = Resources.getStream(index);
          }
          // The byte count comes from the offset table, so a table that disagrees with the file
          // gives a short or wrong read.
          data = new byte[getLength(index)];
          is.readFully(data);

          // Only pack streams are kept open for a later forward skip; a separate resource stream
          // is closed, and the position becomes -2 so the next call reopens.
          if ((index & MASK_MIDP) == 0) {
            resourceStreamPos = resourceOffsets[index&MASK_INDEX] + data.length;
            resourceStream = is;
          } else {
            resourceStreamPos = -2;
            is.close();
          }
        } catch (Exception e) { }
      }
    }

    return data;
  }

  public static final DataInputStream getStream(int index) {
    DataInputStream is = null;

    if (index != -1) {
      try {
        // nalezene v interni tabulce
        if ((index & MASK_INDEX) >= 52)
        if (rawData[(index&MASK_INDEX)-52] != null)
          is = new DataInputStream(new ByteArrayInputStream(rawData[(index&MASK_INDEX)-52]));

        // nebylo toto nalezene v tabulce -> otevrit stream k resource
        if (is == null) {
          String name;

          // MIDP resource, tedy cislo v ASCII
          if ((index & MASK_MIDP) != 0)
            name = ((index & MASK_INDEX) + "");
          // jiny resource, prvni ze sady na jazyku
          else name = RES_IMAGES_NAME + ((index & 0x7fffffff) >> 16);

          is = new DataInputStream(instance.getClass().getResourceAsStream(name));

          // neni MIDP, tedy se presouvame na zadany zacatek
          if ((index & MASK_MIDP) == 0)
            is.skipBytes(resourceOffsets[index&MASK_INDEX]);
        }
      } catch (Exception e) { }
    }

    // After this call the shared pack stream is no longer at a known offset, so later getBytes
    // calls must reopen it.
    resourceStreamPos = -2;
    return is;
  }

  public static final Image getImage(int index) {
    Image img = null;

    if (index != -1)
      if ((img = images[index&MASK_INDEX]) == null) {

        // nebylo toto nalezene v tabulce -> otevrit stream k resource
        if (img == null) {
          byte[] img_data = getBytes(index);
          try {
            img = Image.createImage(img_data, 0, img_data.length);
          } catch (Exception e) { }
        }
      }

    return img;
  }

  public static final int getLength(int index) {
    int size = 0;

    if (index != -1) {
      int pos = index & MASK_INDEX;
      if ((index & MASK_MIDP) == 0) {
        // A negative entry marks a separate MIDP resource, so it is skipped while searching for
        // the next offset inside the pack.
        for (++pos; resourceOffsets[pos] < 0; ++pos); // obtain next valid position in resource pack
        // If no later entry exists, or the next offset is not larger, the pack's end offset is
        // used; those sit after the 66 resource entries at 66 plus the pack number.
        if (pos >= 66 || (resourceOffsets[pos] <= resourceOffsets[index&MASK_INDEX]))
          pos = 66+((index&0x7fffffff) >> 16);
        size = resourceOffsets[pos] - resourceOffsets[index&MASK_INDEX];
      } else size = -resourceOffsets[index&MASK_INDEX];
    }

    return size;
  }

  /**
   * Close all open streams.
   */
  public static final void closeStreams() {
    try {
      if (resourceStream != null) {
        resourceStreamPos = -2;
        resourceStream.close();
        resourceStream = null;
      }
      if (stringStream != null) {
        stringStreamPos = -2;
        stringStream.close();
        stringStream = null;
      }
    } catch (Exception e) { }
  }

  public static final String[] getLocaleNames() {
    if (localeNames == null) {
      Vector v_name = new Vector();
      Vector v_code = new Vector();

      try {
        InputStream stream;
        for (int i = 0; (stream = instance.getClass().getResourceAsStream(RES_LOCALES_NAME + i)) != null; ++i) {
          // zjisti kod a nazev daneho jazyka
          stringStream = new DataInputStream(stream);
          v_code.addElement(stringStream.readUTF());
          v_name.addElement(stringStream.readUTF());

          // zavrit stream
          stringStream.close();
          stringStream = null;
        }
      } catch (IOException ioe) { }

      localeNames = new String[v_name.size()];
      for (int i = 0; i < localeNames.length; ++i)
        localeNames[i] = (String) v_name.elementAt(i);

      localeCodes = new String[v_code.size()];
      for (int i = 0; i < localeCodes.length; ++i)
        localeCodes[i] = ((String) v_code.elementAt(i)).substring(0, 2);

      // priste pri pouziti Resources.getString se bude na retezce zase posunovat stream, proto teto hodnote priradit neplatnou hodnotu rovnou
      stringStreamPos = -2;
    }

    return localeNames;
  }

  public static final int findLocaleIndex() {
    int i_locale = -1; // no matching locale

    try {
      InputStream stream;

      int i = 0; // locale number
      String actual = System.getProperty("microedition.locale"); // full code of default locale
      // check every available locale
      if (actual != null) for (; (stream = instance.getClass().getResourceAsStream(RES_LOCALES_NAME + i)) != null; ++i) {
        // zjisti kod a nazev daneho jazyka
        stringStream = new DataInputStream(stream);
        String code = stringStream.readUTF(); // language code with additional text
        stringStream.close();
        stringStream = null;

        // first two characters needs to match
        if (code.substring(0, 2).equals(actual.substring(0, 2))) {
          // found needed locale
          i_locale = i;
          break;
        }
      }

      // priste pri pouziti Resources.getString se bude na retezce zase posunovat stream, proto teto hodnote priradit neplatnou hodnotu rovnou
      stringStreamPos = -2;
    } catch (Exception e) { }

    return i_locale;
  }

  public static final void loadLocale(int locale) {
    // otevrit dany lang.resource
    InputStream stream;
    try {
      if ((stream = instance.getClass().getResourceAsStream(RES_LOCALES_NAME + locale)) == null)
        return;
      if (stringStream != null)
        stringStream.close();
      stringStream = new DataInputStream(stream);

      // skip locale identifier
      stringStream.skipBytes(7);
      stringStream.readUTF();

      // initialize strings offset table
      for (int i = 0; i < stringOffsets.length; ++i)
        stringOffsets[i] = stringStream.readInt();

      // cache string table
      for (int i = 0; i < strings.length; ++i)
        strings[i] = stringStream.readUTF();

      // priste pri pouziti Resources.getString se bude na retezce zase posunovat stream, proto teto hodnote priradit neplatnou hodnotu rovnou
      stringStreamPos = -2;
      // set new locale
      currentLocale = locale;
    } catch (Exception e) {
    }
  }

  private static String replace(String src, String identifier, String value) {
    int index;
    // retezec obsahuje tuto sekvenci - vymenit to za hodnotu
    if ((index = src.indexOf(identifier)) >= 0) {
      return src.substring(0, index) + value + src.substring(index + identifier.length());
    }
    return src;
  }

  public static final synchronized String getString(int index) {
    return getFormattedString(index, null);
  }

  public static final synchronized String getFormattedString(int index, String[] attrib) {
    String str = null;

    if (index != -1) {
      try {
        // nebylo toto nalezene v tabulce -> napozicovat stream k resource
        if ((str = strings[index]) == null) {
          // pokud nejsme ve streamu nebo jsme pod aktualni pozicei -> otevrit novy stream
          if (stringStreamPos == -2 || index < stringStreamPos) {
            if (stringStream != null) {
              stringStream.close();
              stringStream = null;
            }
            stringStream = new DataInputStream(instance.getClass()
                .getResourceAsStream(RES_LOCALES_NAME + currentLocale));
            stringStream.skipBytes(stringOffsets[index]);
          }
          // jinak uz jsme za poz.nebo na stejne
          else {
            // stringStreamPos holds the index of the next unread string, so the skip covers the
            // gap between the two offsets.
            stringStream.skipBytes(stringOffsets[index] - stringOffsets[stringStreamPos]);
          }
          str = stringStream.readUTF();

          // next string
          if (index < 112)
            stringStreamPos = index + 1;
          else stringStreamPos = -2;

          strings[index] = str;
        }

        // kdyz byl zadan parametr, nahradit nim sekvenci %U
        if (attrib != null) {
          // A single argument fills "%U"; several arguments fill "%0U", "%1U" and so on, and only
          // the first match of each is replaced.
          if (attrib.length == 1)
            str = replace(str, "%U", attrib[0]);
          else for (int i = 0; i < attrib.length; ++i)
            str = replace(str, "%" + i + "U", attrib[i]);
        }
      } catch (Exception e) {
      }
    }

    return str;
  }

  public static final String[] getLocaleCodes() {
    if (localeCodes == null)
      getLocaleNames();
    return localeCodes;
  }
}
