/*
 * Validates a delay-time configuration at construction and derives whether polygon filtering
 * applies inside or outside. A disabled configuration or one with a nonzero error count is
 * rejected with an exception whose message comes from the static string table. Matching primary
 * and secondary names also register the velocity column with the context registry. Any failure is
 * recorded in the exception monitor and rethrown.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.PolygonUsage;
import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Refraction.RefractionModel;

/**
 * Checks a delay-time configuration and derives the inside/outside polygon flags from it.
 */
public class DelayTimeChecker
{
    protected DelayTimeConfig config;

    public DelayTimeChecker(DelayTimeConfig config) throws Exception
    {
        try
        {
            RefractionModel model = RefractionModel.getInstance();

            this.config = config;

            if (!this.config.enabled)
                throw new Exception(strings[0]);
            if (this.config.errorCount != 0)
                throw new Exception(strings[1]);

            // Both flags stay false when the model settings are disabled; since polygonUsage holds
            // one value, at most one flag is true.
            insideFlag = model.getSettings().isEnabled() && config.polygonUsage == PolygonUsage.Inside;
            outsideFlag = model.getSettings().isEnabled() && config.polygonUsage == PolygonUsage.Outside;

            // Case is ignored here; a null primaryName throws, and that error is recorded and
            // rethrown like any other.
            if (this.config.primaryName.equalsIgnoreCase(this.config.secondaryName))
            {
                ContextRegistry.register(Pecos.getColNameVel(0), this.config.velocityColumn, config.polygonUsage);
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    protected DelayTimeRange state = new DelayTimeRange();
    protected boolean insideFlag;
    protected boolean outsideFlag;

    private static final String[] strings;

    // Decodes the packed string table.
    static
    {
        String[] decoded = new String[2];
        int count = 0;
        String data = "";
        int length = data.length();
        char chunk = '!';
        int pos = -1;
        // Each record is a length character followed by that many characters; every character is
        // XORed with a key picked by its position modulo 7 combined with a constant, then interned
        // into the next slot.
        while (true)
        {
            pos++;
            char[] chars = data.substring(pos, pos + chunk).toCharArray();
            for (int n = 0; n < chars.length; n++)
            {
                int key;
                switch (n % 7)
                {
                    case 0:
                        key = 69;
                        break;
                    case 1:
                        key = 80;
                        break;
                    case 2:
                        key = 19;
                        break;
                    case 3:
                        key = 82;
                        break;
                    case 4:
                        key = 62;
                        break;
                    case 5:
                        key = 32;
                        break;
                    default:
                        key = 68;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (5 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunk) < length)
            {
                chunk = data.charAt(pos);
                continue;
            }
            strings = decoded;
            break;
        }
    }
}
