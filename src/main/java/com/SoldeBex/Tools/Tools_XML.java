/*
 * Every call builds a fresh DocumentBuilder or Transformer, so no state is shared between calls.
 * Reading parses with external entities, external DTD loading and XInclude turned off. It then
 * strips whitespace-only text, so that writing the document again, which re-indents by two spaces,
 * doesn't stack old and new indentation. Writing emits its own XML declaration line and then lets
 * the transformer write the tree without one. All attribute getters take a default; the number
 * getters treat a missing and an empty attribute alike, while getString returns an empty attribute
 * as it is.
 */
package com.SoldeBex.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static helpers for the XML files: documents are built, read and written with the JDK's DOM
 * and transform classes, and values are kept as attributes of elements. Child lookups look at
 * direct children only, so an element of the same name nested deeper is never returned.
 */
public class Tools_XML
{
	//---------------------------------------------------------------------------------------
	// Documents
	//---------------------------------------------------------------------------------------

	/**
	 * A new empty document. The caller appends the root element.
	 */
	public static Document createDocument() throws Exception
	{
		return newBuilder().newDocument();
	}

	/**
	 * Parses the file. Whitespace-only text inside the elements is removed, so a document read and
	 * written again keeps its indentation.
	 */
	public static Document readDocument(String fileName) throws Exception
	{
		Document doc = newBuilder().parse(new File(fileName));
		// Parse errors are thrown to the caller; a parsed document always has a root element,
		// which is where stripping starts.
		removeWhitespaceText(doc.getDocumentElement());
		return doc;
	}

	/**
	 * Same as readDocument, for XML held in a string.
	 */
	public static Document readDocumentFromString(String xml) throws Exception
	{
		Document doc = newBuilder().parse(new InputSource(new StringReader(xml)));
		removeWhitespaceText(doc.getDocumentElement());
		return doc;
	}

	/**
	 * Writes the document as indented UTF-8 XML, replacing any existing file.
	 */
	public static void writeDocumentToFile(Document document, String fileName) throws Exception
	{
		writeDocumentToFile(null, document, fileName);
	}

	/**
	 * Same as the two-argument form, logging each step to the logger when it is not null.
	 */
	public static void writeDocumentToFile(Logger logger, Document document, String fileName) throws Exception
	{
		if (logger != null) logger.log(Level.INFO, "writeDocumentToFile, create transformer");
		Transformer transformer = newTransformer();
		if (logger != null) logger.log(Level.INFO, "writeDocumentToFile, write " + fileName);
		// FileOutputStream truncates an existing file at once, so a transform that fails
		// afterwards leaves the file empty or partly written.
		Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8);
		try
		{
			transform(transformer, document, writer);
		}
		finally
		{
			// Closed in finally so that the file handle is released even when transform throws;
			// the exception still reaches the caller.
			writer.close();
		}
		if (logger != null) logger.log(Level.INFO, "writeDocumentToFile, done");
	}

	/**
	 * The document as indented XML text, with its XML declaration.
	 */
	public static String writeDocumentToString(Document document) throws Exception
	{
		StringWriter writer = new StringWriter();
		// The text begins with a declaration naming UTF-8, even though a String carries no
		// encoding.
		transform(newTransformer(), document, writer);
		return writer.toString();
	}

	//---------------------------------------------------------------------------------------
	// Children
	//---------------------------------------------------------------------------------------

	/**
	 * The first direct child element with the tag name. When there is none, create true appends
	 * an empty one and returns it, and create false returns null.
	 */
	public static Element getChildWithTagName(Element node, String tagName, boolean create)
	{
		// Unlike getChildListWithTagName, a null node throws here instead of yielding nothing.
		NodeList children = node.getChildNodes();
		for (int n = 0; n < children.getLength(); n++)
		{
			Node child = children.item(n);
			// Because the builder is not namespace aware, getNodeName is the qualified name with
			// any prefix, so a tag such as a:b must be asked for exactly as written.
			if (child instanceof Element && child.getNodeName().equals(tagName))
			{
				return (Element) child;
			}
		}
		if (!create) return null;
		Element child = node.getOwnerDocument().createElement(tagName);
		// The new child goes after all existing children, including any comment added with
		// addBlockComment.
		node.appendChild(child);
		return child;
	}

	/**
	 * The direct child elements with the tag name, in document order. A null node has none.
	 */
	public static ArrayList<Element> getChildListWithTagName(Element node, String tagName)
	{
		ArrayList<Element> list = new ArrayList<Element>();
		if (node == null) return list;
		NodeList children = node.getChildNodes();
		for (int n = 0; n < children.getLength(); n++)
		{
			Node child = children.item(n);
			if (child instanceof Element && child.getNodeName().equals(tagName))
			{
				list.add((Element) child);
			}
		}
		return list;
	}

	/**
	 * Appends a comment to the node, before whatever is appended next.
	 */
	public static void addBlockComment(Element node, String text)
	{
		// Pads the text with a space on each side, so text x is written as <!-- x -->.
		Comment comment = node.getOwnerDocument().createComment(" " + text + " ");
		node.appendChild(comment);
	}

	//---------------------------------------------------------------------------------------
	// Attributes
	//---------------------------------------------------------------------------------------

	/**
	 * The attribute's text, or the default when the element has no such attribute.
	 */
	public static String getString(Element node, String name, String defaultValue)
	{
		// hasAttribute separates a missing attribute from an empty one: width="" returns "", not
		// the default.
		if (!node.hasAttribute(name)) return defaultValue;
		return node.getAttribute(name);
	}

	/**
	 * The attribute as an int. A missing or empty attribute gives the default; other text that is
	 * not an int throws.
	 */
	public static int getInt(Element node, String name, int defaultValue)
	{
		// getAttribute returns "" for a missing attribute, so missing, empty and blank values all
		// fall back to the default. " 42 " gives 42, while "4.5" or a value beyond int range
		// throws NumberFormatException.
		String s = node.getAttribute(name).trim();
		if (s.isEmpty()) return defaultValue;
		return Integer.parseInt(s);
	}

	/**
	 * The attribute as a double. A missing or empty attribute gives the default; other text that
	 * is not a number throws.
	 */
	public static double getDouble(Element node, String name, double defaultValue)
	{
		String s = node.getAttribute(name).trim();
		if (s.isEmpty()) return defaultValue;
		// parseDouble also accepts forms such as 1e3 and NaN.
		return Double.parseDouble(s);
	}

	/**
	 * The attribute as a boolean, read as putBoolean writes it: "true" in any case is true, any
	 * other text false. A missing or empty attribute gives the default.
	 */
	public static boolean getBoolean(Element node, String name, boolean defaultValue)
	{
		String s = node.getAttribute(name).trim();
		if (s.isEmpty()) return defaultValue;
		// parseBoolean ignores case: TRUE gives true, while yes or 1 give false.
		return Boolean.parseBoolean(s);
	}

	/**
	 * Sets the attribute to "true" or "false".
	 */
	public static void putBoolean(Element node, String name, boolean value)
	{
		node.setAttribute(name, Boolean.toString(value));
	}

	//---------------------------------------------------------------------------------------
	// Internals
	//---------------------------------------------------------------------------------------

	protected static DocumentBuilder newBuilder() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// These two features stop external general and parameter entities from being resolved.
		// setFeature throws if the parser doesn't support a feature, and that exception fails the
		// read.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Also keeps the parser from fetching an external DTD named in a DOCTYPE; the DOCTYPE
		// itself is still accepted.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		return factory.newDocumentBuilder();
	}

	protected static Transformer newTransformer() throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// Sets an indent width of 2 through a namespaced property of the JDK's built-in
		// transformer.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		// The declaration is written by transform, since the JDK writer would put the root
		// element on the declaration's line.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		return transformer;
	}

	protected static void transform(Transformer transformer, Document document, Writer writer) throws Exception
	{
		// System.lineSeparator ends the declaration line, so that line uses the platform's line
		// ending.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator());
		transformer.transform(new DOMSource(document), new StreamResult(writer));
	}

	/**
	 * Drops the whitespace-only text nodes below the element, so that the writer's indentation is
	 * not doubled when the document is written again.
	 */
	protected static void removeWhitespaceText(Element element)
	{
		if (element == null) return;
		NodeList children = element.getChildNodes();
		// Walks backwards because the NodeList is live: removing child n shifts the later children
		// down, so a forward loop would skip the child after each removal.
		for (int n = children.getLength() - 1; n >= 0; n--)
		{
			Node child = children.item(n);
			// Whitespace-only text is dropped even when it is an element's only content, so <a>
			// </a> reads back as an empty a element. CDATA sections and comments are not
			// TEXT_NODE, so they stay.
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
			{
				element.removeChild(child);
			}
			else if (child instanceof Element)
			{
				removeWhitespaceText((Element) child);
			}
		}
	}
}
