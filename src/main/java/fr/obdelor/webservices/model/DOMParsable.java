package fr.obdelor.webservices.model;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is used by objects to be parsable with a Document Object Model Parser.
 */
public interface DOMParsable {

    /**
     * Parses DOM node that match the object.
     * @param object the node to parse.
     */
    void parse(Node object);

    /**
     * Parses the input document.
     * @param in the input document.
     */
    NodeList parse(InputStream in) throws ParserConfigurationException, SAXException, IOException;
}
