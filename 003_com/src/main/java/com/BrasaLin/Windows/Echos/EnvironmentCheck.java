/*
 * Checks for an environment variable and, when it is missing, tells the user with a message dialog
 * assembled from a string table built at class load time. The static initializer must finish
 * first, because checkVariable reads messages at fixed positions 0 to 5.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JOptionPane;

public class EnvironmentCheck
  {
    /**
     * Assigned only by the static initializer; it holds six strings, which checkVariable reads by
     * position.
     */
    private final static String[] messages;

    // Decodes the packed string table.
    static
      {
        // Works like the other string tables: the length of each chunk comes from the preceding
        // character, and each character is XORed with seed ^ mask. Here the seed is 22 for the
        // first packed string and 34 for the second.
        String[] decoded = new String[ 6 ];
        int      count = 0;
        String   packed = "";
        int      packedLength = ""
                .length();
        char     chunkLength = 'E';
        int      position = -1;

        outer:
        while( true )
          {
            int seed = 22;

            position++;

            String chunk = packed.substring( position, position + chunkLength );
            int    stage = -1;

            while( true )
              {
                char[] chars = chunk.toCharArray();
                int    index = 0;

                while( true )
                  {
                    if( chars.length <= index )
                      {
                        String value = new String( chars ).intern();

                        switch( stage )
                          {
                            case 0:
                              decoded[ count++ ] = value;
                              if( ( position += chunkLength ) < packedLength )
                                {
                                  chunkLength = packed.charAt( position );
                                  break;
                                }
                              messages = decoded;
                              break outer;
                            default:
                              decoded[ count++ ] = value;
                              if( ( position += chunkLength ) < packedLength )
                                {
                                  chunkLength = packed.charAt( position );
                                  continue outer;
                                }
                              packed = "";
                              packedLength = ""
                                      .length();
                              chunkLength = '\f';
                              position = -1;
                              break;
                          }

                        seed = 34;
                        position++;
                        chunk = packed.substring( position, position + chunkLength );
                        stage = 0;
                        break;
                      }

                    int mask;

                    // The masks cycle every seven characters; at index 3, for example, mask 105
                    // with seed 22 gives the key 22 ^ 105 = 127.
                    switch( index % 7 )
                      {
                        case 0:
                          mask = 73;
                          break;
                        case 1:
                          mask = 76;
                          break;
                        case 2:
                          mask = 125;
                          break;
                        case 3:
                          mask = 105;
                          break;
                        case 4:
                          mask = 38;
                          break;
                        case 5:
                          mask = 76;
                          break;
                        default:
                          mask = 127;
                          break;
                      }

                    chars[ index ] = (char) ( chars[ index ] ^ ( seed ^ mask ) );
                    index++;
                  }
              }
          }
      }

    /**
     * Returns false only when the variable is absent and the dialog has been shown; result starts
     * as true, so a present variable or an exception caught below both give true.
     */
    public static boolean checkVariable( String name )
      {
    	boolean result = true;

        try
          {
            // The variable looked up is the fixed entry messages[1]; the name argument is used
            // only inside the message text.
            String value   = System.getenv( messages[1] );

            if( value == null )
              {
                result = false;

                StringBuilder builder = new StringBuilder();

                // The text is assembled as messages 5, 4, the name, 3, 2, then 0; this order
                // decides how the dialog reads.
                builder.append( messages[5] );
                builder.append( messages[4] + name + messages[3] );
                builder.append( messages[2] );
                builder.append( messages[0] );

                // showMessageDialog is modal and has no parent, so the call blocks until the user
                // dismisses it, and the dialog is centered on the screen.
                JOptionPane.showMessageDialog
                  (
                    null,
                    builder.toString()
                  );
              }
          }
        catch( Exception ex )
          {
            ExceptionMonitor.add( ex );
          }

        return result;
      }
  }
