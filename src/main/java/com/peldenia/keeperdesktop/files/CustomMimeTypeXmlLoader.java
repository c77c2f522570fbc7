/*
 * Reads a mime-type definition XML from the classpath and flattens it into a map from file
 * extension to mime type. Each mime-type element's type attribute is paired with the extension
 * taken from every glob pattern nested inside it. A missing resource and any parse or
 * configuration error are logged rather than thrown, and the caller then gets whatever was
 * collected, an empty map when parsing fails.
 */
package com.peldenia.keeperdesktop.files;

import com.peldenia.keeperdesktop.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads <code>custom-mimetypes.xml</code> from the classpath and creates map
 * structure that stores extension to mime mapping.
 * 
 */
public class CustomMimeTypeXmlLoader {

	/**
	 * Resolved through the thread's context class loader, so it is looked up as a resource path,
	 * not a file system path.
	 */
	private static final String CUSTOM_MIMETYPES_XML = "org/apache/tika/mime/custom-mimetypes.xml";

	public static Map<String, String> loadXml() {
		// Returned on every caught failure as well, so callers get this map rather than null.
		Map<String, String> mimeTypeMappings = new HashMap<String, String>();

		InputStream stream = null;
		try {
			ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
			stream = contextClassLoader.getResourceAsStream(CUSTOM_MIMETYPES_XML);
			if (stream == null) {
				Logger.log(CustomMimeTypeXmlLoader.class, CUSTOM_MIMETYPES_XML, " not found in the classpath");
			} else {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// setFeature can throw ParserConfigurationException, which the catch below logs,
				// leaving the map empty.
				factory.setNamespaceAware(true);
				// external entities are never needed for the mime type definitions
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db = factory.newDocumentBuilder();
				Document document = db.parse(stream);
				if (document != null) {
					// Matches every mime-type element at any depth, in document order.
					NodeList nodes = document.getElementsByTagName("mime-type");
					int nodeCount = nodes.getLength();
					for (int i = 0; i < nodeCount; i++) {
						Node mimeTypeNode = nodes.item(i);
						if (mimeTypeNode.getNodeType() == Node.ELEMENT_NODE) {
							Element mimeTypeElement = (Element) mimeTypeNode;
							String type = mimeTypeElement.getAttribute("type");
							NodeList globNodes = mimeTypeElement.getElementsByTagName("glob");
							if (globNodes != null) {
								int globNodeCount = globNodes.getLength();
								for (int j = 0; j < globNodeCount; j++) {
									Node globNode = globNodes.item(j);
									if (globNode.getNodeType() == Node.ELEMENT_NODE) {
										Element globElement = (Element) globNode;
										String pattern = globElement.getAttribute("pattern");
										// A later glob with the same extension replaces the
										// earlier mapping, so the last one in document order wins.
										String extension = FileUtils.getFileExtension(pattern);
										Logger.log(CustomMimeTypeXmlLoader.class, "Adding mapping '", extension, "', type '", type, "'");
										mimeTypeMappings.put(extension, type);
									}
								}
							}
						}
					}
				}
			}
		} catch (SAXException e) {
			Logger.log(CustomMimeTypeXmlLoader.class, e);
		} catch (IOException e) {
			Logger.log(CustomMimeTypeXmlLoader.class, e);
		} catch (ParserConfigurationException e) {
			Logger.log(CustomMimeTypeXmlLoader.class, e);
		} finally {
			// Closing here covers both the success path and every caught failure.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Logger.log(CustomMimeTypeXmlLoader.class, e);
				}
			}
		}

		return mimeTypeMappings;
	}

}
