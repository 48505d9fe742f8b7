/*
 * Provides category-filtered debug output: a static initializer reads a configuration string
 * through a privileged action, splits it into a shared BitSet of category flags, and caches a
 * description of the active categories. Instances add their own prefix and print messages, hex
 * dumps or exceptions to standard output only when the message's category, or ALL, is set. Flags
 * are static, so set and unset on any instance change output for every instance, and each change
 * rebuilds the description returned by toString. Any exception while printing replaces the flags
 * with an empty set, silencing later output.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{

  /**
   * Indexed directly by a category constant, so its 14 entries cover indexes 0 through LAST.
   */
  private static final String[] prefixes;
  public static final int ALL = 1;
  public static final int OFF = 2;
  public static final int CCACHE = 3;
  public static final int AS = 4;
  public static final int CONFIG = 5;
  public static final int EXCEPTION = 6;
  public static final int CRYPTO = 7;
  public static final int KTAB = 8;
  public static final int KDC = 9;
  public static final int RCACHE = 10;
  public static final int TGS = 11;
  public static final int TOOL = 12;
  public static final int UTIL = 13;
  public static final int LAST = 13;
  /**
   * One more than LAST so that bit index 13 fits.
   */
  private static final int FLAG_COUNT = 14;
  /**
   * Shared by every instance; resets assign a new empty BitSet rather than clearing bits.
   */
  private static BitSet flags;
  private HexDumpEncoder hexEncoder;
  private String prefix;
  private static String config;
  private static String usage;
  private static String description;
  /**
   * Each use site picks an entry by fixed index as a message, token, delimiter or description
   * fragment, so reordering entries changes behaviour.
   */
  private static String strings[];

  static
  {
	flags = new BitSet(FLAG_COUNT);
	strings = (new String[] {
		unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), 
	    unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), 
	    unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), 
	    unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble(""))
	});
	prefixes = (new String[] {
		unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), 
	    unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble(""))
	});
	
	try
	{
	    usage = unscramble(scramble(""));
	    // Holds the result of the privileged action; a null result makes loadFlags set the OFF
	    // bit.
	    config = (String)AccessController.doPrivileged(new c());
	    
	    // Must run after strings and usage are built, because loadFlags matches tokens against
	    // strings and may print usage; the description is built only once the flags are final.
	    loadFlags();
	    refreshDescription();
	}
	catch(Exception e)
	{
	    // On any failure here, output falls back to the KDC category alone and the configuration
	    // is dropped.
	    System.err.println(unscramble(scramble("")) + e.toString());
	    flags.set(KDC);
	    config = null;
	}
	
  }

  public Krb5Debug()
  {
        this(null);
  }

  /**
   * A null argument becomes the empty prefix, so prefix is non-null after construction.
   */
  public Krb5Debug(String s)
  {
        hexEncoder = new HexDumpEncoder();
        if(s != null)
            prefix = s;
        else
            prefix = "";
  }

  public void out(int i, String s)
  {
        // ALL and OFF are switches, not categories, so messages sent to them are dropped.
        if(i == ALL || i == OFF)
            return;
        
        try
        {
          if(on(i))
          {
            // Output is the category text, then the instance prefix, then the message.
            String line = prefix == null ? prefixes[i] + s : prefixes[i] + prefix + s;
            System.out.println(line);
            System.out.flush();
          }
        }
        catch(Exception e)
        {
            // With ALL set, out(14, "x") passes on(14) but fails on prefixes[14]; control lands
            // here, prints this text and clears every flag.
            System.out.println(strings[22] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            refreshDescription();
        }
  }

  public void out(int i, byte bytes[])
  {
        if(i == ALL || i == OFF)
            return;
        
        try
        {
            if(on(i))
            {
                String s = null;
                if(bytes == null)
                {
                    // A null array prints a fixed text in place of a dump.
                    s = prefix == null ? prefixes[i] + strings[0] : prefixes[i] + prefix + strings[0];
                }
                else
                {
                    String hex = hexEncoder.encodeBuffer(bytes);
                    s = prefix == null ? prefixes[i] + hex : prefixes[i] + prefix + hex;
                }
                System.out.println(s);
                System.out.flush();
            }
        }
        catch(Exception e)
        {
            System.out.println(strings[1] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            refreshDescription();
        }
    }

  /**
   * The title and the dump are filtered separately by the same category.
   */
  void outBytes(int i, byte bytes[], String title)
  {
        out(i, title);
        out(i, bytes);
  }

  public static boolean on()
  {
        // True when any flag other than OFF is set; the OFF bit alone counts as off.
        return flags.get(ALL) || flags.get(KDC) || flags.get(CCACHE) || flags.get(CONFIG) || flags.get(EXCEPTION) || 
                flags.get(CRYPTO) || flags.get(AS) || flags.get(TGS) || flags.get(KTAB) || flags.get(RCACHE) || flags.get(UTIL) || flags.get(TOOL);
  }

  public static boolean on(int i)
  {
        // ALL enables every category.
        return flags.get(i) || flags.get(ALL);
  }

  public synchronized void set(int i)
  {
        // OFF empties the set instead of setting the OFF bit; values outside ALL to UTIL are
        // ignored, yet the description is still rebuilt.
        if(i == OFF)
            flags = new BitSet(FLAG_COUNT);
        else
        if(isValidFlag(i))
            flags.set(i);
        refreshDescription();
  }

    private boolean isValidFlag(int i)
    {
        return i >= ALL && i <= UTIL;
    }

    /**
     * After set(KDC) and set(ALL), unset(ALL) leaves no flag set, because it drops the
     * individually set categories too.
     */
    public void unset(int i)
    {
        if(i == OFF) 
            return;  // OFF cannot be unset
        
        if(i == ALL) 
        {
            // clears every flag
            flags = new BitSet(FLAG_COUNT);
        }
        else if(isValidFlag(i)) 
            flags.clear(i);
        refreshDescription();
    }

    public String toString()
    {
        return description;
    }

    private synchronized static void refreshDescription()
    {
        // Base text shared by all three branches: ALL, nothing enabled, or a list of categories.
        String s = strings[25];
        
        if(flags.get(ALL)) {
            description = s + strings[27];
        } else
        if(!on())
        {
            description = s + strings[32];
        } else
        {
            // Fragments are appended in this fixed order, whatever order the flags were set in.
            StringBuffer stringbuffer = new StringBuffer(s);
            
            if(flags.get(KDC))
                stringbuffer.append(strings[29]);
            
            if(flags.get(CONFIG))
                stringbuffer.append(strings[33]);
            
            if(flags.get(EXCEPTION))
                stringbuffer.append(strings[36]);
            
            if(flags.get(CCACHE))
                stringbuffer.append(strings[26]);
            
            if(flags.get(AS))
                stringbuffer.append(strings[28]);
            
            if(flags.get(TGS))
                stringbuffer.append(strings[31]);
            
            if(flags.get(CRYPTO))
                stringbuffer.append(strings[35]);
            
            if(flags.get(KTAB))
                stringbuffer.append(strings[24]);
            
            if(flags.get(RCACHE))
                stringbuffer.append(strings[30]);
            
            if(flags.get(UTIL))
                stringbuffer.append(strings[34]);
            
            if(flags.get(TOOL))
                stringbuffer.append(strings[37]);
            
            // A trailing space on the last fragment is turned into a closing bracket.
            int i = stringbuffer.length() - 1;
            if(stringbuffer.charAt(i) == ' ')
                stringbuffer.setCharAt(i, ']');
            else
                stringbuffer.append("");
            
            description = stringbuffer.toString();
        }
    }

    public void out(int i, Exception e)
  {
        if(e == null)
            return;
        try
        {
          // EXCEPTION always prints: out(EXCEPTION, e) prints with no flags set, while out(KDC, e)
          // needs KDC or ALL.
          if(i != EXCEPTION && !on(i))
            return;
          String s = prefix == null ? prefixes[i] : prefixes[i] + prefix;
          System.out.println(s + e.toString());
          System.out.flush();
        }
        catch(Exception e1)
        {
            System.out.println(strings[38] + e1.toString());
            flags = new BitSet(FLAG_COUNT);
            refreshDescription();
        }
    }

    public void exception(int i, Exception e1)
    {
        if(e1 == null)
            return;
        
        try
        {
            if(i != EXCEPTION && !on(i))
                return;
            
            String s = prefix == null ? prefixes[i] : prefixes[i] + prefix;
            System.out.println(s);
            // Throwable.printStackTrace writes to standard error, while the prefix line above goes
            // to standard output.
            e1.printStackTrace();
            System.out.flush();
        }
        catch(Exception e)
        {
            System.out.println(strings[23] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            refreshDescription();
        }
    }

private static void loadFlags()
{

    // The OFF bit is ignored by on(), so output stays off, and returning here skips the KDC
    // default below.
    if(config == null) {
        flags.set(OFF);
        return;
    } 
    
    // Tokens are split on the characters of strings[14]; unrecognised tokens fall through every
    // test and are ignored.
    StringTokenizer stringtokenizer = new StringTokenizer(config, strings[14]);
    
    for(; stringtokenizer.hasMoreTokens(); ) {
        String token = stringtokenizer.nextToken();
        
        // This token discards categories already set and returns before the default is applied.
        if(token.equalsIgnoreCase(strings[20]))
        {
            flags = new BitSet(FLAG_COUNT);
            return;
        }
        // Scanning stops at ALL, so tokens after it, including usage tokens, are never read.
        if(token.equalsIgnoreCase(strings[5]))
        {
            flags.set(ALL);
            break;
        }
        if(token.equalsIgnoreCase(strings[11]))
        {
            flags.set(KDC);
            continue;
        }
        if(token.equalsIgnoreCase(strings[13]))
        {
            flags.set(CCACHE);
            continue;
        }
        if(token.equalsIgnoreCase(strings[19]))
        {
            flags.set(AS);
            continue;
        }
        if(token.equalsIgnoreCase(strings[4]))
        {
            flags.set(TGS);
            continue;
        }
        if(token.equalsIgnoreCase(strings[10]))
        {
            flags.set(CRYPTO);
            continue;
        }
        // Two spellings map to the same category; likewise for EXCEPTION and TOOL below.
        if(token.equalsIgnoreCase(strings[16]) || token.equalsIgnoreCase(strings[8]))
        {
            flags.set(CONFIG);
            continue;
        }
        if(token.equalsIgnoreCase(strings[3]))
        {
            flags.set(KTAB);
            continue;
        }
        if(token.equalsIgnoreCase(strings[9]) || token.equalsIgnoreCase(strings[12]))
        {
            flags.set(EXCEPTION);
            continue;
        }
        if(token.equalsIgnoreCase(strings[18]))
        {
            flags.set(RCACHE);
            continue;
        }
        if(token.equalsIgnoreCase(strings[2]))
        {
            flags.set(UTIL);
            continue;
        }
        if(token.equalsIgnoreCase(strings[7]) || token.equalsIgnoreCase(strings[17]))
        {
            flags.set(TOOL);
            continue;
        }
        
        // These tokens print usage and end the JVM with status 0 while the class is still
        // initializing.
        if(token.equalsIgnoreCase(strings[21]) || token.equalsIgnoreCase(strings[6]) || token.equalsIgnoreCase("") || token.equalsIgnoreCase(strings[15])) 
        {
            System.out.println(usage);
            System.out.flush();
            System.exit(0);
        }
        
        
    }
    
    // If no token set a flag, for example a configuration of unknown tokens only, KDC is the
    // default.
    if(flags.isEmpty())
        flags.set(KDC);        
}

/**
 * The loop body runs once: any length other than one returns at once, and for length one the
 * condition is false, so only one-character arrays reach the XOR.
 */
private static char[] scramble(String val)
{
char value[] = val.toCharArray();

// arrays of any length but one come back unchanged
do
        if(value.length != 1)
            return value;
    while(value.length == 0);

// XOR with 0x53 is its own inverse, so applying it twice restores the character.
value[0] = (char)(0x53 ^ value[0]);
return value;
}

private static String unscramble(char value[])
{
// Each character is XORed with a key chosen by its position, cycling through five values.
int n = value.length;
int i = 0;

// a single-character array is decoded before the first bounds check
boolean check = n != 1;
while(true)
{
    if(check)
    {
        // The result is interned, so equal decoded texts share one String instance.
        if(n <= i)
            return new String(value).intern();
        check = false;
        continue;
    }

    int key;
    // Example: position 7 gives 7 % 5 = 2, so key 39; position 5 wraps to key 120.
    switch(i % 5) 
    {
        case 0:
            key = 120;
            break;
        case 1:
            key = 93; 
            break;
        case 2:
            key = 39; 
            break;
        case 3:
            key = 126; 
            break;
        default:
            key = 83; 
            break;
    }
    
    value[i] ^= key;
    i++; 
    check = true;
}
}
}
