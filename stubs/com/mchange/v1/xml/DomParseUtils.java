package com.mchange.v1.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Stand-in for the outside package com.mchange.v1.xml: the DOM helpers the configuration reader calls.
public final class DomParseUtils
{
    // the direct child elements of parent with that tag name, in document order; deeper ones are not included
    public static NodeList immediateChildElementsByTagName( Element parent, String tagName )
    {
	final List<Node> out = new ArrayList<>();
	for ( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
	{
	    if ( n instanceof Element && tagName.equals( ( (Element) n ).getTagName() ) )
		out.add( n );
	}
	return new NodeList()
	{
	    public Node item( int i )
	    { return i >= 0 && i < out.size() ? out.get( i ) : null; }

	    public int getLength()
	    { return out.size(); }
	};
    }

    public static String allText( Element e, boolean trim )
    {
	String text = e.getTextContent();
	return trim ? text.trim() : text;
    }

    private DomParseUtils()
    {}
}
