/*
 * Parses an xml file into a DOM Document with the JDK's own JAXP parser. Whitespace between
 * elements is dropped where the file's DTD declares element content, so that a caller can walk
 * from an element straight to its first child element.
 */
package restorer;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * <p>Builds a document from an xml file</p>
 * 
 */
public class XML_DocumentBuilder 
{
    /**
     * parses the xml file at the given path and returns its document
     * 
     * @param strPath
     */
    public Document getDocument(String strPath) throws Exception
    {
        //ignore element content whitespace, as declared by the file's dtd
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setIgnoringElementContentWhitespace(true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(new File(strPath));
    }
}
