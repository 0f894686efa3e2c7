// Stand-in for DocuShare's JDOM helper: hands on to JDOM's parser and XPath.
package com.xerox.docushare.util;

import java.io.IOException;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class JDOMUtil {

	public static Document jdomParse(String xmlStr) throws IOException {
		try {
			return new SAXBuilder().build(new StringReader(xmlStr));
		} catch (JDOMException e) {
			throw new IOException(e);
		}
	}

	public static Element selectElement(Element element, XPath path) throws JDOMException {
		Object node = path.selectSingleNode(element);
		return node instanceof Element ? (Element) node : null;
	}
}
