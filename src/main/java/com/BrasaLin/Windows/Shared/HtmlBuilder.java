/*
 * Accumulates an HTML string in one StringBuilder. reset opens it with <html>, the add, addItem,
 * list and line methods append markup in call order, and finish closes it with </html> and returns
 * the text. Caller strings are inserted without escaping, so they may carry their own tags. Each
 * method catches and prints its own exceptions, and the create methods return standalone fragments
 * without touching the builder.
 */
package com.BrasaLin.Windows.Shared;

public class HtmlBuilder {
    /**
     * Maps to the HTML font size attribute, from 1 for Smaller to 6 for Biggest; Normal is 3.
     */
    public enum Size {
        Smaller(1),
        Small(2),
        Normal(3),
        Big(4),
        Bigger(5),
        Biggest(6);

        public final int Value;
        Size(int val) {
            Value = val;
        }
    }

    protected StringBuilder m_builder;
    public HtmlBuilder() {
        try {reset();}
        catch (Exception error) {error.printStackTrace();}
    }


    public void reset() {
        try {
            m_builder = new StringBuilder();
            m_builder.append("<html>");
        }
        catch (Exception error) {error.printStackTrace();}
    }

    public void addLine() {
        try {m_builder.append("<hr>");}
        catch (Exception error) {error.printStackTrace();}
    }

    /**
     * Set by beginOrderedList and cleared by endOrderedList; addItemToOrderedList drops items
     * while it is false.
     */
    protected boolean m_bCreatingOrderedList = false;
    public void beginOrderedList(String type) {
        try {
            m_bCreatingOrderedList = true;
            // The type string goes into the attribute unchanged, for example "a" gives <ol
            // type="a">.
            m_builder.append(String.format("<ol type=\"%s\">", type));
        }
        catch (Exception error) {error.printStackTrace();}
    }

    public void addItemToOrderedList(String s) {
        try {
            if (!m_bCreatingOrderedList) return;
            m_builder.append(String.format("<li>%s</li>", s));
        }
        catch (Exception error) {error.printStackTrace();}
    }

    public void endOrderedList() {
        try {
            m_bCreatingOrderedList = false;
            m_builder.append("</ol>");
        }
        catch (Exception error) {error.printStackTrace();}
    }

    /**
     * Builds "<ul>", one "<li>" per argument, then "</ul>"; with no arguments it returns
     * "<ul></ul>", and on failure an empty string.
     */
    public String createUnorderedList(String ... items) {
        try {
            StringBuilder b = new StringBuilder();
            b.append("<ul>");
            for (String s: items) {
                String line = String.format("<li>%s</li>", s);
                b.append(line);
            }
            b.append("</ul>");
            return b.toString();
        }
        catch (Exception error) {error.printStackTrace();}
        return "";
    }

    public String createOrderedList(String ... items) {
        try {
            StringBuilder b = new StringBuilder();
            b.append("<ol>");
            for (String s: items) {
                String line = String.format("<li>%s</li>", s);
                b.append(line);
            }
            b.append("</ol>");
            return b.toString();
        }
        catch (Exception error) {error.printStackTrace();}
        return "";
    }

    public void addOrderedList(String ... items) {
        try {
            m_builder.append("<ol>");
            for (String s: items) {
                String line = String.format("<li>%s</li>", s);
                m_builder.append(line);
            }
            m_builder.append("</ol>");
        }
        catch (Exception error) {error.printStackTrace();}
    }

    public void addItem(String s, String color, Size fs) {
        try {
            // For example ("Done", "green", Size.Big) gives <li><font size = "4"
            // color=green>Done</font></li>; the overloads below fill in black and Normal.
            String str = String.format("<li><font size = \"%d\" color=%s>%s</font></li>", fs.Value, color, s);
            m_builder.append(str);
        }
        catch (Exception error) {error.printStackTrace();}
    }
    public void addItem(String s, Size fs) {
        try {addItem(s, "black", fs);}
        catch (Exception error) {error.printStackTrace();}
    }

    public void addItem(String s, String color) {
        try {addItem(s, color, Size.Normal);}
        catch (Exception error) {error.printStackTrace();}
    }
    public void addItem(String s) {
        try {addItem(s, "black");}
        catch (Exception error) {error.printStackTrace();}
    }


    public void add(String s, String color, Size size) {
        try {
            // Each call ends with <br>, so consecutive adds land on separate lines; add("Hi")
            // yields <font size="3" color=black>Hi</font><br>.
            String str = String.format("<font size=\"%d\" color=%s>%s</font><br>", size.Value, color, s);
            m_builder.append(str);
        }
        catch (Exception error) {error.printStackTrace();}
    }

    public void add(String s, String color) {
        try {add(s, color, Size.Normal);}
        catch (Exception error) {error.printStackTrace();}
    }
    public void add(String s) {
        try {add(s, "black", Size.Normal);}
        catch (Exception error) {error.printStackTrace();}
    }

    public String finish() {
        try {
            // The builder is not cleared here, so a second document needs reset first; the null
            // check restarts with <html> if the builder was never created.
            if (m_builder == null) reset();
            m_builder.append("</html>");
            return m_builder.toString();
        }
        catch (Exception error) {error.printStackTrace();}
        return "";
    }
}
