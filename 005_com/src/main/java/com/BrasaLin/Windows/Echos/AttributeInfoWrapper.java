package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;
import com.BrasaLin.Refraction.RefractionContext;

public class AttributeInfoWrapper {

	XtParadigmSeisDataAttributeInfo attributeInfo;
	String label;
	String dataType;
	String surveyName;
	String attributeName;
	int count;
	int step;
	int start;
	int length;
	int flags;

	private static final String[] labels;
	// Decodes the label table
	static {
		String[] table = new String[2];
		int index = 0;
		String data = "";
		int length = data.length();
		int start = -1;
		int count = 8;
		int keyOffset = 117;
		while (true) {
			start++;
			int end = start + count;
			String sub = data.substring(start, end);
			char[] chars = sub.toCharArray();
			int p = 0;
			while (p < chars.length) {
				int pos, key, mask;
				pos = p % 7;
				key = keyOffset;
				switch (pos) {
				case 0:
					mask = 121;
					break;
				case 1:
					mask = 75;
					break;
				case 2:
					mask = 38;
					break;
				case 3:
					mask = 28;
					break;
				case 4:
					mask = 3;
					break;
				case 5:
					mask = 2;
					break;
				default:
					mask = 20;
				}
				chars[p] = (char) (chars[p] ^ key ^ mask);
				p++;
			}

			String newStr = new String(chars).intern();
			table[index++] = newStr;
			start += count;
			if (start < length) {
				count = data.charAt(start);
			} else {
				labels = table;
				break;
			}
		}
	}
	
	/**
	 * Constructor. Wraps a XtParadigmSeisDataAttributeInfo
	 * @param attInfo XtParadigmSeisDataAttributeInfo to wrap
	 */
	public AttributeInfoWrapper(XtParadigmSeisDataAttributeInfo attInfo) {
		int[] flipLocal = EchoJobConfig.getFlowState();
		attributeInfo = attInfo;
		label = attributeInfo.getLabel();
		dataType = attributeInfo.getDataType();
		count = attributeInfo.getCount();
		step = attributeInfo.getStep();
		surveyName = attributeInfo.getSurveyName();
		attributeName = attributeInfo.getAttributeName();
		start = attributeInfo.getStart();
		length = attributeInfo.getLength();
		flags = attributeInfo.getFlags();
		
		int test = 0;
		if(surveyName.equals(labels[0]) &&
				attributeName.equals(labels[1]))
		{
			++test;
		}
		
		if(flipLocal == null)
		{
			RefractionContext.log("");
		}
	}
	
	/**
	 * Gets the XtParadigmSeisDataAttributeInfo being wrapped
	 * @return XtParadigmSeisDataAttributeInfo: XtParadigmSeisDataAttributeInfo being wrapped
	 */
	public XtParadigmSeisDataAttributeInfo getAttributeInfo() {
		return attributeInfo;
	}

	/**
	 * Gets the label of the XtParadigmSeisDataAttributeInfo
	 * @return String: Label of the XtParadigmSeisDataAttributeInfo
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Gets the data type of the XtParadigmSeisDataAttributeInfo
	 * @return String: Data type of the XtParadigmSeisDataAttributeInfo
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * Gets the count of the XtParadigmSeisDataAttributeInfo
	 * @return int: Count of the XtParadigmSeisDataAttributeInfo
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Gets the step of the XtParadigmSeisDataAttributeInfo
	 * @return int: Step of the XtParadigmSeisDataAttributeInfo
	 */
	public int getStep() {
		return step;
	}

	/**
	 * Gets the survey name of the XtParadigmSeisDataAttributeInfo
	 * @return String: Survey name of the XtParadigmSeisDataAttributeInfo
	 */
	public String getSurveyName() {
		return surveyName;
	}

	/**
	 * Gets the starting point of the XtParadigmSeisDataAttributeInfo
	 * @return int: Starting point of the XtParadigmSeisDataAttributeInfo
	 */
	public int getStart() {
		return start;
	}

	/**
	 * Gets the length of the XtParadigmSeisDataAttributeInfo
	 * @return int: Length of the XtParadigmSeisDataAttributeInfo
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Gets the flags of the XtParadigmSeisDataAttributeInfo
	 * @return int: Flags of the XtParadigmSeisDataAttributeInfo
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Gets the attribute name of the XtParadigmSeisDataAttributeInfo's underlying data
	 * @return String: Attribute name of the XtParadigmSeisDataAttributeInfo's underlying data
	 */
	public String getAttributeName() {
		return attributeName;
	}
	
	@Override
	public String toString() {
		String surveyName = attributeInfo.getSurveyName();
		int[] flipLocal = EchoJobConfig.getFlowState();
		String attName = attributeInfo.getAttributeName();
		String retVal = surveyName + " " + attName;
		if(RefractionContext.getCurrent() == null)
		{
			flipLocal = new int[2];
			EchoJobConfig.setFlowState(flipLocal);
		}
		return retVal;
	}
}
